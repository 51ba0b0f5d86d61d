package dev.solvatia;

import dev.solvatia.stubs.bukkit.StandInServer;
import dev.solvatia.stubs.discord.StandInDiscord;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Both stand-ins in this JVM: Discord on the port of SOLVATIA_DISCORD_URL (surefire sets it, and
 * the plugin reads it once per JVM) and the server, whose bot.yml holds the seed's token and guild.
 */
final class StandIns {
    static final String CONSOLE = "1200000000000000303";
    /** bot.yml's console roles: Staff, who can see #console, so the bot takes it as private. */
    static final String CONSOLE_ROLES = "  commands:\n    allowed-role-ids: [\"1200000000000000203\"]\n";
    final StandInDiscord discord;
    StandInServer server;

    private StandIns(StandInDiscord discord, StandInServer server) {
        this.discord = discord;
        this.server = server;
    }

    /** bot is added to bot.yml and config, unless empty, written as config.yml; the plugin fills in the rest. */
    static StandIns start(Path root, UnaryOperator<String> seed, String bot, String config) {
        try {
            Path edited = root.resolve("seed.json");
            Files.writeString(edited, seed.apply(Files.readString(Path.of("../stubs/discord/seed.json"))));
            StandInDiscord discord = StandInDiscord.start(URI.create(System.getenv("SOLVATIA_DISCORD_URL")).getPort(), edited);
            Path folder = Files.createDirectories(root.resolve("plugins/SolvaTia"));
            Files.writeString(folder.resolve("bot.yml"), "enabled: true\ntoken: \"stand-in-bot-token\"\n"
                    + "guild-id: \"1200000000000000001\"\n" + bot);
            if (!config.isEmpty()) Files.writeString(folder.resolve("config.yml"), config);
            try {
                return new StandIns(discord, StandInServer.start(root));
            } catch (RuntimeException | Error e) {
                discord.stop();
                throw e;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Started with the seed as it ships, and waits for the bot to be connected and, without an
     * invite in config, for the invite it creates to be saved: saving it replaces the settings,
     * and the bot drops replies that were begun under the settings before.
     */
    static StandIns connected(Path root, String bot, String config) {
        StandIns both = start(root, seed -> seed, bot, config);
        try {
            both.server.await(0, "Discord bot connected to Stand-in Realm.");
            SolvaTia plugin = (SolvaTia) Bukkit.getPluginManager().getPlugin("SolvaTia");
            for (int i = 0; i < 100 && !config.contains("invite-url") && plugin.settings().invite().isEmpty(); i++)
                Thread.sleep(100);
        } catch (InterruptedException e) {
            both.stop();
            throw new AssertionError(e);
        } catch (AssertionError e) {
            both.stop();
            throw e;
        }
        return both;
    }

    /** Types a Discord line and returns the first Discord output line from then on that contains expected. */
    String discord(String line, String expected) {
        int from = discord.mark();
        discord.input(line);
        return discord.await(from, expected);
    }

    /** Types a server line and returns the first server output line from then on that contains expected. */
    String server(String line, String expected) {
        int from = server.mark();
        server.input(line);
        return server.await(from, expected);
    }

    /** Runs the ticks at once with the stand-in server's tick sprint and returns when they have run. */
    void sprint(int ticks) {
        server("tick sprint " + ticks, "Sprint completed");
    }

    /** The first group of the pattern in the line. */
    static String find(String line, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(line);
        if (!m.find()) throw new AssertionError("No " + pattern + " in " + line);
        return m.group(1);
    }

    /** The player joins and links to the Discord user through /link and its form. */
    void link(String player, String user) {
        server.input("join " + player);
        String code = find(server("as " + player + " solvatia link", "link code: "), "code: (\\w+)");
        String form = find(discord("slash " + user + " general link", "[modal " + user), "(dd:form:\\S+)\\]");
        discord("modal " + user + " " + form + " code=" + code, "Your accounts are linked.");
    }

    /** Stops the server if it runs and starts it again over the same data, with the same Discord stand-in. */
    StandIns restart(Path root) {
        server.stop();
        server = StandInServer.start(root);
        return this;
    }

    void stop() {
        try {
            server.stop();
        } finally {
            discord.stop();
        }
    }
}
