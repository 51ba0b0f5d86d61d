/*
 * Calls the plugin's whois command, StaffNotices and ticket API the way another plugin would, and
 * checks what reaches Discord. BOT sends notices to one channel and sends reports and tickets to
 * #info with the Staff role pinged, and it limits whois to Staff. plugin() looks up the running
 * instance in the plugin manager, so it only works while a server started by StandIns is running.
 * StaffRulesTest reuses ALICE, BOT and plugin().
 */
package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.discord.StaffNotices;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Whois, staff notices and ticket threads, called as another plugin would call them. */
class StaffJobsTest {
    /**
     * ALICE is alice's Discord user id, as the whois answer shows. STAFF is the role that BOT
     * pings and lets use whois.
     */
    static final String ALICE = "1200000000000000102", STAFF = "1200000000000000203";
    /** Notices in #general, reports and tickets in #info with the Staff role pinged, whois for Staff. */
    static final String BOT = "moderation:\n  notice-channel-id: \"1200000000000000301\"\n"
            + "  report-channel-id: \"1200000000000000305\"\n  report-role-id: \"" + STAFF + "\"\n"
            + "tickets:\n  channel-id: \"1200000000000000305\"\n  ping-role-id: \"" + STAFF + "\"\n"
            + "whois:\n  role-ids: [\"" + STAFF + "\"]\n";
    @TempDir Path root;
    private StandIns s;

    @AfterEach void stop() { if (s != null) s.stop(); }

    static SolvaTia plugin() { return (SolvaTia) Bukkit.getPluginManager().getPlugin("SolvaTia"); }

    @Test void whoisAnswersStaffPrivately() {
        s = StandIns.connected(root, BOT, "");
        // Waits until /whois is registered before any slash command uses it.
        s.discord.await(0, "[commands] registered /whois ");
        s.link("Steve", "alice");
        // bob's query is first deferred as ephemeral, and the answer arrives as an edit of that
        // reply, including the link date and whether Steve is online.
        String answer = s.discord("slash bob general whois query=<@" + ALICE + ">", "[edited reply bob");
        assertTrue(answer.contains("**Steve** is linked to alice (ID " + ALICE + ") since <t:"), answer);
        s.discord.await(0, "  Online now");
        assertTrue(s.discord.await(0, "[deferred bob").contains(", ephemeral "));
        // alice gets a direct ephemeral reply rather than a deferred one, and it carries the
        // refusal.
        s.discord("slash alice general whois query=Steve", "[reply alice, ephemeral");
        s.discord.await(0, "You can't use this right now.");
    }

    @Test void staffNoticesReachDiscord() throws Exception {
        s = StandIns.connected(root, BOT, "");
        StaffNotices notices = plugin().staffNotices();
        // cheatCheck returns how the notice went out. Here that is DM only, since BOT does not set
        // channel-notice.
        assertEquals(StaffNotices.Delivery.DM, notices.cheatCheck(ALICE, "Steve", "Mod"));
        s.discord.await(0, "[dm alice ");
        s.discord.await(0, "Mod has called you (Steve) for a cheat check.");
        notices.log("1200000000000000301", "Steve opened a chest", 0x55FF55);
        s.discord.await(0, "Steve opened a chest");
        assertTrue(notices.report("Steve reported Alex"));
        s.discord.await(0, "[sent #info ");
        s.discord.await(0, "<@&" + STAFF + ">");
        s.discord.await(0, "  Steve reported Alex");
        notices.nickname(ALICE, "Steve");
        s.discord.await(0, "[nick alice] Steve");
        // A 600-character ban reason reaches Discord cut down to its first 512 characters.
        notices.ban(ALICE, "x".repeat(600));
        assertEquals("[ban alice] " + "x".repeat(512), s.discord.await(0, "[ban alice]"));
    }

    @Test void ticketOpensTakesPostsAndCloses() throws Exception {
        s = StandIns.connected(root, BOT, "");
        // open returns the new thread's id. With the bot's default rights, the thread is private
        // and not invitable, and it is named after the player.
        String thread = plugin().tickets().open("Steve", "Steve needs help");
        s.discord.await(0, "[thread #info " + thread + " private, not invitable] Ticket - Steve");
        s.discord.await(0, "[sent #info/Ticket - Steve ");
        s.discord.await(0, "<@&" + STAFF + ">");
        assertTrue(plugin().tickets().post(thread, "A second line"));
        s.discord.await(0, "] A second line");
        // Closing posts the given line, then archives and locks the thread.
        plugin().tickets().close(thread, "Ticket closed");
        s.discord.await(0, "Ticket closed");
        s.discord.await(0, "[thread Ticket - Steve " + thread + "] archived locked");
        // Waits until the bot's cache has caught up with the archive, so that post refusing with
        // false is what this step checks.
        StaffRulesTest.awaitArchived(thread);
        assertFalse(plugin().tickets().post(thread, "Too late"));
    }
}
