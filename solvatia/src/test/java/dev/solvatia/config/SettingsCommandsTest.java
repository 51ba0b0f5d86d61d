package dev.solvatia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.stubs.bukkit.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings commands, reload and the upgrade of older setting files. */
class SettingsCommandsTest {
    /**
     * A version-1 config with Turkish language and the old prefix. It also holds a code length of
     * 8 under its shipped comment, a trailing comment on max-attempts, and a community-tools
     * section that the upgraded file no longer has.
     */
    private static final String OLD_CONFIG = """
            config-version: 1
            # auto uses each player's preference/client language; en or tr forces one language.
            lang: tr
            # our own note
            prefix: "&7[&dDyDiscord&7]"
            linking:
              # Random code length (8-16); existing explicit values are preserved on upgrade.
              code-length: 8
              max-attempts: 3 # stricter
            community-tools:
              # old tools note
              enabled: true
            """;

    @TempDir Path root;
    private StandInServer server;

    @AfterEach void stop() { if (server != null) server.stop(); }

    private void start() {
        server = StandInServer.start(root);
        // Waits for the enabled line so no command reaches the plugin before it has started.
        server.await(0, "enabled!");
    }

    /** Runs a console line and waits for its answer. */
    private void run(String line, String answer) {
        // Marking before sending keeps await from matching the same answer left by an earlier
        // command.
        int from = server.mark();
        server.input(line);
        server.await(from, answer);
    }

    private Path file(String name) { return root.resolve("plugins/SolvaTia/" + name); }

    private String read(String name) throws Exception { return Files.readString(file(name)); }

    private void write(String name, String text) throws Exception {
        Files.createDirectories(file(name).getParent());
        Files.writeString(file(name), text);
    }

    @Test void reloadKeepsThePreviousSettingsWhenAFileIsInvalid() throws Exception {
        start();
        run("solvatia admin reload", "Configuration reloaded successfully!");
        // The reply and the log line differ; await from zero finds the log line anywhere in the
        // output.
        server.await(0, "[SolvaTia] Configuration reloaded.");
        // Changes the prefix and sets a code length that the reload refuses, naming
        // linking.code-length. The prefix of the failure answer shows that the whole candidate was
        // dropped.
        write("config.yml", read("config.yml").replace("&9SolvaTia", "&9New").replace("code-length: 6", "code-length: 99"));
        // The prefix of the answer shows that the new prefix was not applied.
        run("solvatia admin reload", "[SolvaTia] Reload failed");
        server.await(0, "linking.code-length");
        write("config.yml", read("config.yml").replace("code-length: 99", "code-length: 6"));
        // With the length restored, an unclosed list appended to bot.yml makes that file
        // unreadable. The error names the file and a line.
        write("bot.yml", read("bot.yml") + "enabled: [false\n");
        run("solvatia admin reload", "Could not read bot.yml (line ");
        server.await(0, "[SolvaTia] Reload failed");
    }

    @Test void inviteIsSavedAndShownAsALink() throws Exception {
        start();
        run("solvatia admin invite https://discord.gg/abcDEF", "Saved.");
        // The invite is stored quoted under an indented invite-url key.
        assertTrue(read("config.yml").contains("  invite-url: \"https://discord.gg/abcDEF\"\n"));
        server.input("join Steve");
        run("as Steve solvatia", "[to Steve] Join our Discord: https://discord.gg/abcDEF [click OPEN_URL https://discord.gg/abcDEF]");
        // setinvite reaches the same value and accepts a discord.com/invite link. A plain http
        // link to another site is refused, and the saved invite stays the previous one.
        run("solvatia setinvite https://discord.com/invite/xyz-12", "Saved.");
        run("solvatia setinvite http://example.com", "Unknown command or invalid value.");
        assertTrue(read("config.yml").contains("invite-url: \"https://discord.com/invite/xyz-12\""));
    }

    @Test void languagesAndPrefixAreSaved() throws Exception {
        start();
        // The colour codes are applied, so the console shows the prefix without them.
        run("solvatia admin prefix &c[My &lServer&c]", "[My Server] Saved.");
        // After the plugin language becomes tr, answers switch to Turkish under the new prefix.
        run("solvatia admin language tr", "[My Server] Kaydedildi.");
        // The bot language lives in bot.yml and does not change the plugin's answer language,
        // which stays Turkish.
        run("solvatia admin bot language en", "Kaydedildi.");
        assertTrue(read("config.yml").contains("lang: tr\n") && read("config.yml").contains("prefix: \"&c[My &lServer&c]\"\n"));
        assertTrue(read("bot.yml").contains("\n  language: en\n"));
        run("solvatia admin language auto", "[My Server] Saved.");
    }

    @Test void botGuildEnableAndDisable() throws Exception {
        start();
        // A guild ID this short is refused.
        run("solvatia admin bot guild 123", "Unknown command or invalid value.");
        run("solvatia admin bot guild 123456789012345678", "Saved.");
        assertTrue(read("bot.yml").contains("guild-id: \"123456789012345678\"\n"));
        // Enabling is refused while the token is unset, even though a guild is now saved.
        run("solvatia admin bot enable", "Set token and guild-id in bot.yml first");
        // Enabling by hand in the file and reloading is accepted; disable then writes enabled:
        // false back.
        write("bot.yml", read("bot.yml").replace("\nenabled: false", "\nenabled: true"));
        run("solvatia admin reload", "Configuration reloaded.");
        run("solvatia admin bot disable", "Saved.");
        assertTrue(read("bot.yml").contains("\nenabled: false\n"));
    }

    @Test void panelConsoleAndChatChangeOnlyTheirKeys() throws Exception {
        start();
        // Each command below should touch only its own key, so the expected text is rebuilt from
        // this starting copy.
        String before = read("bot.yml");
        run("solvatia admin panel channel 223456789012345678", "Saved.");
        run("solvatia admin panel disable", "Saved.");
        run("solvatia admin panel enable", "Saved.");
        // The same ID already saved as the panel channel is refused for the console channel.
        run("solvatia admin console channel 223456789012345678", "Unknown command or invalid value.");
        run("solvatia admin console channel 323456789012345678", "Saved.");
        // Enabling the relay or its commands needs a connected bot to check the channel.
        run("solvatia admin console enable", "The Discord bot is not available.");
        // Since enabling failed, the relay is still off and disable reports that nothing changed.
        run("solvatia admin console disable", "That setting already has this value.");
        run("solvatia admin console commands disable", "Saved.");
        run("solvatia admin console commands enable", "The Discord bot is not available.");
        run("solvatia admin chat channel 423456789012345678", "Saved.");
        // Replacing the empty channel-ids in file order assumes panel, console and chat appear in
        // that order. The only other change is the console commands flag, now false.
        String expected = before.replaceFirst("channel-id: \"\"", "channel-id: \"223456789012345678\"")
                .replaceFirst("channel-id: \"\"", "channel-id: \"323456789012345678\"")
                .replaceFirst("channel-id: \"\"", "channel-id: \"423456789012345678\"")
                .replace("    enabled: true\n    # Runs console", "    enabled: false\n    # Runs console");
        assertEquals(expected, read("bot.yml"));
    }

    @Test void aChangeKeepsCommentsAndAuditsPolicies() throws Exception {
        start();
        // Adds a standalone comment and a trailing comment, so the rewrite below must keep both.
        write("bot.yml", read("bot.yml").replace("\nenabled: false\n", "\n# my own note\nenabled: false # off for now\n"));
        String before = read("bot.yml");
        run("solvatia admin console channel 323456789012345678", "Saved.");
        // The lazy match replaces only the first empty channel-id after console:, the console
        // section's own key.
        assertEquals(before.replaceFirst("(?s)(console:.*?)channel-id: \"\"", "$1channel-id: \"323456789012345678\""), read("bot.yml"));
        // Setting the value it already has is reported and writes nothing.
        run("solvatia admin console channel 323456789012345678", "That setting already has this value.");
        // Each accepted policy change is appended to logs/audit.log as a tab-separated line, here
        // with the local console as actor.
        assertTrue(read("logs/audit.log").contains("\tlocal:CONSOLE\tpolicy-change\tconsole.channel-id\taccepted\n"));
        // The chat channel may not be the console channel: the candidate fails and nothing is written.
        run("solvatia admin chat channel 323456789012345678", "Unknown command or invalid value.");
        assertEquals(before.replaceFirst("(?s)(console:.*?)channel-id: \"\"", "$1channel-id: \"323456789012345678\""), read("bot.yml"));
    }

    @Test void olderFilesAreUpgradedOnStartAndReload() throws Exception {
        // The old files are written before the first start, so the upgrade runs on start. Round 1
        // writes the old config again and upgrades it through reload.
        write("config.yml", OLD_CONFIG);
        write("bot.yml", "config-version: 1\n# my guild\nguild-id: \"123456789012345678\"\n");
        start();
        for (int round = 0; round < 2; round++) {
            if (round == 1) {
                write("config.yml", OLD_CONFIG);
                // The reload answers in Turkish because the upgraded file keeps lang: tr.
                run("solvatia admin reload", "Ayarlar yeniden yüklendi.");
            }
            String config = read("config.yml");
            // Upgraded text starts with a fixed header and version 2. Comments that stood above a
            // key move below it, in their order, and trailing comments stay on their line.
            assertTrue(config.startsWith("# Setting descriptions follow their settings.\nconfig-version: 2\n"));
            assertTrue(config.contains("lang: tr\n# auto uses each player's preference/client language; en or tr forces one language.\n# our own note\n"));
            assertTrue(config.contains("  max-attempts: 3 # stricter\n  # Wrong codes allowed within the attempt window, 1 to 10.\n"));
            // A key missing from the old file is added with its bundled value and description.
            assertTrue(config.contains("  code-expiry-seconds: 300\n  # Seconds a link code stays valid, 30 to 900.\n"));
            assertTrue(read("bot.yml").contains("# my guild\nguild-id: \"123456789012345678\"\n# Quoted ID of the Discord server the bot works in.\n"));
            assertTrue(read("bot.yml").contains("\n  language: auto\n"));
        }
    }

    @Test void upgradeRulesOnWrittenText() throws Exception {
        // The bundled config.yml is read from the classpath as the template for the merge.
        String bundled = new String(Configuration.class.getClassLoader().getResourceAsStream("config.yml").readAllBytes());
        String merged = SchemaUpgrade.merge(OLD_CONFIG, bundled, true);
        // Only the shipped length 8, marked by its old comment, becomes 6; the old prefix becomes
        // the new one; the removed section leaves its comment at the end.
        assertTrue(merged.contains("  code-length: 6\n") && merged.contains("prefix: \"&7[&9SolvaTia&7]\"\n"));
        assertTrue(merged.endsWith("# old tools note\n") && !merged.contains("community-tools"));
        // Changing the comment so it no longer matches the shipped one turns the 8 into an
        // explicit value, which the merge keeps.
        String explicit = SchemaUpgrade.merge(OLD_CONFIG.replace("  # Random code", "  # Random"), bundled, true);
        assertTrue(explicit.contains("  code-length: 8\n"));
        // A file version newer than the bundled one is refused.
        assertThrows(IllegalArgumentException.class,
                () -> SchemaUpgrade.merge("config-version: 3\n", bundled, true));
    }

    @Test void commentCommandMovesDescriptionsBelow() throws Exception {
        Path file = root.resolve("old.yml");
        // Comments above keys, a nested map, and a block scalar whose content looks like a
        // comment.
        Files.writeString(file, "# The name.\nname: Lobby\nlimits:\n  # Most players.\n  max: 20\n  note: |\n    # kept text\n");
        YamlComments.main(new String[] {file.toString()});
        // Each comment moves below its key, and keys without one get a generated "Text shown for"
        // line. The block scalar's content is left untouched.
        String expected = "# Setting descriptions follow their settings.\nname: Lobby\n# The name.\nlimits:\n"
                + "# Text shown for limits.\n  max: 20\n  # Most players.\n  note: |\n    # kept text\n  # Text shown for note.\n";
        assertEquals(expected, Files.readString(file));
        // A second run leaves the already converted file as it is.
        YamlComments.main(new String[] {file.toString()});
        assertEquals(expected, Files.readString(file));
    }

    @Test void aRejectedChangeLeavesFileAndSettingsAndInvitesNeedTheGuild() throws Exception {
        // Configuration here works directly on the temporary root, without a server.
        Configuration configuration = new Configuration(root);
        configuration.load();
        Configuration.Snapshot loaded = configuration.active();
        String bot = Files.readString(root.resolve("bot.yml"));
        // A candidate check that throws rejects the change: the active snapshot remains the same
        // object and bot.yml keeps its text.
        assertThrows(IllegalStateException.class, () -> configuration.change("bot.yml", "guild-id",
                "123456789012345678", candidate -> { throw new IllegalStateException(); }));
        assertSame(loaded, configuration.active());
        assertEquals(bot, Files.readString(root.resolve("bot.yml")));
        configuration.change("bot.yml", "guild-id", "123456789012345678", candidate -> { });
        // An invite for a guild other than the configured one is not stored.
        configuration.inviteIfMissing("223456789012345678", "https://discord.gg/other", candidate -> { });
        assertEquals("", configuration.active().settings().invite());
        // For the configured guild, with no invite set, the invite is stored and written to
        // config.yml.
        configuration.inviteIfMissing("123456789012345678", "https://discord.gg/made", candidate -> { });
        assertEquals("https://discord.gg/made", configuration.active().settings().invite());
        assertTrue(Files.readString(root.resolve("config.yml")).contains("invite-url: \"https://discord.gg/made\""));
        // A list's description stays below it, once, when a later change rewrites the file.
        configuration.change("bot.yml", "console.commands.allowed-role-ids", List.of("1200000000000000203"), candidate -> { });
        configuration.change("bot.yml", "chat.channel-id", "1200000000000000304", candidate -> { });
        // Splitting on the description text gives two parts only if it occurs exactly once.
        assertEquals(2, Files.readString(root.resolve("bot.yml")).split("Trusted Discord role IDs").length);
        // A missing section is added with the key.
        Files.writeString(root.resolve("bot.yml"), "config-version: 2\n");
        configuration.change("bot.yml", "chat.channel-id", "423456789012345678", candidate -> { });
        // Reads the file back directly to confirm that the nested key was written.
        assertEquals("423456789012345678", Settings.get(Configuration.read(root.resolve("bot.yml")), "chat.channel-id", null));
    }
}
