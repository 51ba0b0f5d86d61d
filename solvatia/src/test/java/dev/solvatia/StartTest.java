package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.stubs.bukkit.StandInServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin starts on the stand-in server and answers its basic commands. */
class StartTest {
    /**
     * JUnit supplies a fresh directory per test, so each test gets its own plugins folder and
     * settings files.
     */
    @TempDir Path root;
    private StandInServer server;

    /**
     * Blocks until a line with the plugin prefix followed by its name appears, so commands sent
     * afterwards do not race the plugin's start.
     */
    private StandInServer start() {
        server = StandInServer.start(root);
        server.await(0, "[SolvaTia] SolvaTia ");
        return server;
    }

    /**
     * A test that stops the server itself clears the field first, so the server is not stopped
     * twice.
     */
    @AfterEach void stop() { if (server != null) server.stop(); }

    /** Holds the primary thread for 4 s once SolvaTia is enabled, as a server still starting does. */
    public static final class Busy extends JavaPlugin implements Listener {
        /**
         * Registering itself as a listener is what makes the enable handler below run.
         */
        @Override public void onEnable() { getServer().getPluginManager().registerEvents(this, this); }

        /**
         * Sleeping inside the event keeps the primary thread busy right after SolvaTia is enabled;
         * the test then still expects the enabled line and both settings files.
         */
        @EventHandler public void enabled(PluginEnableEvent event) throws InterruptedException {
            if (event.getPlugin().getName().equals("SolvaTia")) Thread.sleep(4000);
        }
    }

    @Test void startsWritesSettingsAndStops() throws Exception {
        try (var jar = new JarOutputStream(Files.newOutputStream(Files.createDirectories(root.resolve("plugins")).resolve("Busy.jar")))) {
            jar.putNextEntry(new JarEntry("plugin.yml"));
            jar.write("name: Busy\nversion: 1\nmain: dev.solvatia.StartTest$Busy\n".getBytes(StandardCharsets.UTF_8));
        }
        start().await(0, "enabled!");
        Path folder = root.resolve("plugins/SolvaTia");
        assertTrue(Files.isRegularFile(folder.resolve("config.yml")));
        assertTrue(Files.isRegularFile(folder.resolve("bot.yml")));
        // Marking before the stop lets the await below match only the disable line that this stop
        // prints.
        int from = server.mark();
        server.stop();
        server.await(from, "SolvaTia disabled!");
        // Cleared so the AfterEach hook does not stop an already stopped server.
        server = null;
    }

    @Test void inviteAndHelpFollowTheSender() {
        // With no invite set, the bare command from the console answers that none exists.
        start().input("solvatia");
        server.await(0, "No Discord invite is set.");
        int from = server.mark();
        server.input("discord help");
        server.await(from, "/solvatia admin reload - ");
        // join adds a player and "as <name>" runs the line as that player, whose answers carry the
        // "[to <name>]" tag.
        server.input("join Steve");
        from = server.mark();
        server.input("as Steve solvatia help");
        server.await(from, "[to Steve] /solvatia link - ");
        server.await(from, "[to Steve] /solvatia language <en|tr|auto>");
        // The lines between the two marks are Steve's help; Steve is not an operator here, so none
        // of them mention admin.
        assertTrue(server.output().subList(from, server.mark()).stream().noneMatch(l -> l.contains("admin")));
        // The console may not use player commands, so they are not listed for it.
        assertTrue(server.output().stream().noneMatch(l -> l.contains("/solvatia link -") && !l.startsWith("[to ")));
    }

    @Test void languageTurnsHelpTurkish() {
        start().input("join Steve");
        server.input("as Steve solvatia language tr");
        server.await(0, "[to Steve] [SolvaTia] Language set to Turkish.");
        int from = server.mark();
        server.input("as Steve solvatia yardım");
        server.await(from, "[to Steve] /solvatia eşle - ");
        from = server.mark();
        // An unknown language code is refused, and the refusal is already in Turkish.
        server.input("as Steve solvatia language xx");
        server.await(from, "[to Steve] [SolvaTia] Bilinmeyen komut");
    }

    @Test void statusAndDoctorPrintTheirLines() {
        start().await(0, "enabled!");
        server.input("solvatia admin status");
        server.await(0, "Bot: disabled | Data: healthy");
        int from = server.mark();
        server.input("solvatia admin doctor");
        // doctor prints one Missing line per absent bot.yml key.
        server.await(from, "Missing: bot.yml token");
        server.await(from, "Missing: bot.yml guild-id");
    }

    @Test void permissionsAndPlayerOnlyCommands() {
        start().await(0, "enabled!");
        server.input("join Steve");
        // Admin commands are refused to a player who is not an operator.
        server.input("as Steve solvatia admin status");
        server.await(0, "[to Steve] [SolvaTia] You don't have permission");
        server.input("solvatia link");
        server.await(0, "Only players can use this command.");
        server.input("op Steve");
        int from = server.mark();
        // Once opped, the same player reaches the status line through the dyda label.
        server.input("as Steve dyda status");
        server.await(from, "[to Steve] [SolvaTia] SolvaTia ");
    }

    @Test void tabCompletionOffersAdminToOperatorsOnly() {
        start().await(0, "enabled!");
        server.input("join Steve");
        server.input("join Alex");
        server.input("op Steve");
        server.input("tab Steve solvatia ad");
        server.await(0, "[tab Steve] admin");
        server.input("tab Alex solvatia ad");
        // Alex is not an operator, so his completion line holds nothing after the tag.
        assertTrue(server.output().contains("[tab Alex] "));
    }

    @Test void brokenSettingsAnswerTheFixedText() throws Exception {
        Path folder = Files.createDirectories(root.resolve("plugins/SolvaTia"));
        // The unclosed bracket makes config.yml unreadable YAML.
        Files.writeString(folder.resolve("config.yml"), "lang: [auto\n");
        server = StandInServer.start(root);
        server.await(0, "Could not read config.yml");
        server.await(0, "SolvaTia could not start.");
        int from = server.mark();
        // The command still answers after the failed start, with the fixed text that points to the
        // log.
        server.input("solvatia");
        server.await(from, "SolvaTia could not start. Check the startup error in the server log.");
    }
}
