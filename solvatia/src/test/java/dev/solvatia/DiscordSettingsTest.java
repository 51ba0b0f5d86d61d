/*
 * Covers bot commands whose effects are saved: switching the bot off and on, creating a missing
 * invite and writing it to config.yml, and checking a console channel before it is stored. Each
 * test starts StandIns with a bot.yml fragment and pairs a server command with its expected reply.
 */
package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bot's jobs that save settings (through Configuration), with both stand-ins. */
class DiscordSettingsTest {
    @TempDir Path root;
    private StandIns s;

    @AfterEach void stop() { if (s != null) s.stop(); }

    @Test void botCommandsActOnTheConnection() {
        s = StandIns.connected(root, "", "");
        // Disabling stops the bot, and the status reports it as disabled rather than failed.
        s.server("solvatia admin bot disable", "Saved.");
        s.server("solvatia admin status", "Bot: disabled");
        int from = s.server.mark();
        s.server("solvatia admin bot enable", "Saved.");
        s.server.await(from, "Discord bot connected to Stand-in Realm.");
        s.server("solvatia admin status", "Bot: connected");
    }

    @Test void missingInviteIsCreatedSavedAndShown() throws Exception {
        s = StandIns.connected(root, "", "");
        String url = StandIns.find(s.discord.await(0, "[invite] created "), "(https://discord.gg/\\w+) in #general");
        s.server("solvatia", url);
        // The created URL is written into config.yml, not just held in memory.
        assertTrue(Files.readString(root.resolve("plugins/SolvaTia/config.yml")).contains(url));
    }

    @Test void consoleChannelIsCheckedBeforeItIsSaved() {
        s = StandIns.connected(root, "console:\n  enabled: true\n  channel-id: \"1200000000000000305\"\n" + StandIns.CONSOLE_ROLES, "");
        s.server("solvatia admin console channel " + StandIns.CONSOLE, "Saved.");
        // A channel the bot cannot see is refused, and nothing is saved.
        s.server("solvatia admin console channel 1200000000000000399", "The bot cannot see that channel.");
        // Every member sees #general, and Staff sees #console once it is no console role.
        s.server("solvatia admin console channel 1200000000000000301", "Others can see that channel.");
        s.server("solvatia admin console role remove 1200000000000000203", "Others can see that channel.");
    }
}
