/*
 * Tests role sync. A linked player gets the Linked role, gets Staff while in the LuckPerms group
 * vip, and loses Staff when the group is removed, while a role the bot does not manage stays. BOT
 * turns sync on in bot.yml with those two role ids, and STEVE is the id the admin roles commands
 * take. The tests also cover preview, sync all, the token-gated cleanup after an unlink, waiting
 * while LuckPerms is disabled, and a reload that is refused for a role id the bot cannot use.
 */
package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Role sync with the Discord, server and LuckPerms stand-ins; group vip gives Staff, every link Linked. */
class RoleJobsTest {
    /**
     * Every link gets the role listed under linked-role-ids, and groups maps vip to a second role.
     * The class comment names these two roles Linked and Staff.
     */
    static final String BOT = "role-sync:\n  enabled: true\n  linked-role-ids: [\"1200000000000000204\"]\n"
            + "  groups:\n    vip: \"1200000000000000203\"\n";
    /**
     * This is a name-based UUID of "OfflinePlayer:" plus the name, which is how an offline-mode
     * server derives Steve's player id, so it matches the player who joins as Steve.
     */
    static final String STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();
    @TempDir Path root;
    private StandIns s;

    @AfterEach void stop() { if (s != null) s.stop(); }

    /**
     * Searches all Discord output since the start, so it also sees lines written before the
     * current step.
     */
    private boolean discordSaid(String text) { return s.discord.output().stream().anyMatch(l -> l.contains(text)); }

    @Test void linkedPlayerGetsTheGroupRoleAndLosesIt() {
        s = StandIns.connected(root, BOT, "");
        // Admin is given by hand first, so the test can check at the end that sync does not remove
        // it.
        s.discord("role alice +Admin", "[role alice +Admin]");
        s.server("lp user Steve parent add vip", "now inherits vip");
        s.link("Steve", "alice");
        s.discord.await(0, "[role alice +Linked]");
        s.discord.await(0, "[role alice +Staff]");
        s.server("lp user Steve parent remove vip", "no longer inherits vip");
        // An explicit sync of STEVE runs after the group change. Only Staff is then removed, while
        // Admin and Linked stay.
        s.server("solvatia admin roles sync " + STEVE, "The roles of Steve will be synced.");
        s.discord.await(0, "[role alice -Staff]");
        assertFalse(discordSaid("-Admin") || discordSaid("-Linked"));
    }

    @Test void previewChangesNothingAndSyncAllApplies() {
        s = StandIns.connected(root, BOT, "");
        s.link("Steve", "alice");
        s.discord.await(0, "[role alice +Linked]");
        s.server("lp user Steve parent add vip", "now inherits vip");
        // Preview shows Staff to add and "-" for nothing to remove. Status still counts Steve's
        // target as synced, and no +Staff reaches Discord until sync all runs.
        s.server("solvatia admin roles preview " + STEVE, "Sync of Steve would add: Staff; remove: -.");
        s.server("solvatia admin roles status", "Role sync targets: 0 queued, 0 waiting for groups, 0 failed, 1 synced");
        assertFalse(discordSaid("+Staff"));
        s.server("solvatia admin roles sync all", "Syncing the roles of all linked players.");
        s.discord.await(0, "[role alice +Staff]");
    }

    /** The preview counts every link and every target; the cleanup takes roles from unlinked members only. */
    @Test void cleanupAfterUnlinkNeedsItsToken() {
        s = StandIns.connected(root, BOT, "");
        s.link("Alex", "bob");
        s.link("Steve", "alice");
        s.discord.await(0, "[role alice +Linked]");
        // An admin unlink, confirmed, leaves alice with Linked as a member who is no longer
        // linked.
        String unlink = StandIns.find(s.server("solvatia admin unlink " + STEVE + " test", "To unlink"), "confirm (\\S+) within");
        s.server("solvatia confirm " + unlink, "no longer linked");
        // The preview counts two members, bob and alice, and hands out the token that the cleanup
        // needs.
        String token = StandIns.find(s.server("solvatia admin roles cleanup preview", "The cleanup checks 2 members"),
                "confirm (\\S+) within");
        // A token other than the previewed one is refused, and no Linked role is taken.
        s.server("solvatia admin roles cleanup confirm 00000000", "That cleanup token is wrong or expired");
        assertFalse(discordSaid("-Linked"));
        s.server("solvatia admin roles cleanup confirm " + token, "Removing managed roles from unlinked members.");
        s.discord.await(0, "[role alice -Linked]");
        // bob is still linked through Alex, so the cleanup leaves his role alone.
        assertFalse(discordSaid("[role bob -Linked]"));
        // After the cleanup has run, the same token is refused.
        s.server("solvatia admin roles cleanup confirm " + token, "That cleanup token is wrong or expired");
    }

    @Test void waitsWithoutLuckPermsAndRefusesAnUnknownRole() throws Exception {
        s = StandIns.connected(root, BOT, "");
        s.server("disable LuckPerms", "Disabling LuckPerms");
        s.link("Steve", "alice");
        s.server("solvatia admin doctor", "Role synchronization: waiting or setup issue");
        // Polls status up to 50 times, 100 ms apart, until Steve's target shows as waiting.
        for (int i = 0; i < 50 && !s.server("solvatia admin roles status", "Role sync targets").contains("1 waiting"); i++)
            Thread.sleep(100);
        // While LuckPerms is disabled, not even Linked is given. Enabling it lets the waiting
        // target sync.
        assertFalse(discordSaid("+Linked"));
        s.server("enable LuckPerms", "Enabling LuckPerms");
        s.discord.await(0, "[role alice +Linked]");
        Path bot = root.resolve("plugins/SolvaTia/bot.yml");
        // Swaps the vip role id in bot.yml for a different id. The reload rejects role-sync.groups
        // and keeps the previous settings.
        Files.writeString(bot, Files.readString(bot).replace("1200000000000000203", "1200000000000000999"));
        s.server("solvatia admin reload", "Reload failed; the previous settings stay active.");
        assertTrue(s.server.output().stream().anyMatch(l -> l.contains("Invalid setting or message: role-sync.groups")));
    }
}
