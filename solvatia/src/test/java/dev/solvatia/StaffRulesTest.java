/*
 * Checks the edge rules of whois, cheat-check delivery and ticket threads, reusing StaffJobsTest's
 * BOT, ALICE and plugin(). whois takes a name in any case, an online player with no link, or a
 * name nobody has, and it shows when an offline player was last seen. A cheat check falls back to
 * the notice channel when the DM is refused. Ticket threads turn public and are only archived when
 * the bot lacks the thread rights. awaitArchived is shared with StaffJobsTest.
 */
package dev.solvatia;

import static dev.solvatia.StaffJobsTest.ALICE;
import static dev.solvatia.StaffJobsTest.BOT;
import static dev.solvatia.StaffJobsTest.plugin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.discord.StaffNotices;
import dev.solvatia.lib.jda.api.Permission;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of whois queries, notice delivery and ticket threads. */
class StaffRulesTest {
    @TempDir Path root;
    private StandIns s;

    @AfterEach void stop() { if (s != null) s.stop(); }

    /** Waits until the bot has seen the thread archived (JDA then drops it from its cache). */
    static void awaitArchived(String thread) throws InterruptedException {
        // Polls up to 50 times, 100 ms apart. It returns as soon as the cached thread is gone or
        // archived, and otherwise returns after the last try without throwing.
        for (int i = 0; i < 50; i++) {
            var cached = plugin().bot().client().getThreadChannelById(thread);
            if (cached == null || cached.isArchived()) return;
            Thread.sleep(100);
        }
    }

    @Test void whoisTakesANameOrAnOnlinePlayer() {
        s = StandIns.connected(root, BOT, "");
        s.link("Steve", "alice");
        s.server.input("join Alex");
        // Each asker may ask once every 2 seconds, so each form has its own Staff member.
        for (String user : new String[] {"carol", "dave", "erin"}) {
            s.discord.input("join " + user);
            s.discord("role " + user + " +Staff", "[role " + user);
        }
        // STEVE in capitals still finds Steve's link.
        s.discord("slash bob general whois query=STEVE", "**Steve** is linked to alice");
        s.discord("slash carol general whois query=Alex", "**Alex** has no linked Discord account.");
        s.discord("slash dave general whois query=Nobody", "No player or linked account found for Nobody.");
        // Once Steve has quit, the next answer shows when he was last seen.
        s.server.input("quit Steve");
        s.discord("slash erin general whois query=Steve", "**Steve** is linked to alice");
        s.discord.await(0, "  Last seen <t:");
    }

    @Test void cheatCheckFallsBackToTheNoticeChannel() {
        // channel-notice: true makes a cheat check go both by DM and to the notice channel, so
        // BOTH is returned.
        s = StandIns.connected(root, BOT.replace("moderation:\n", "moderation:\n  channel-notice: true\n"), "");
        StaffNotices notices = plugin().staffNotices();
        assertEquals(StaffNotices.Delivery.BOTH, notices.cheatCheck(ALICE, "Steve", "Mod"));
        s.discord.await(0, "[sent #general ");
        // Once alice has left, the DM POST gets a 403. The notice then goes to the channel only,
        // mentioning her, and CHANNEL is returned.
        s.discord("leave alice", "[leave alice]");
        int from = s.discord.mark();
        assertEquals(StaffNotices.Delivery.CHANNEL, notices.cheatCheck(ALICE, "Steve", "Mod"));
        s.discord.await(from, "[rest] 403 POST /channels/");
        assertTrue(s.discord.await(from, "[sent #general ").contains("<@" + ALICE + "> Mod has called you (Steve)"));
    }

    @Test void ticketsArePublicWithoutThePrivateThreadRight() throws Exception {
        s = StandIns.connected(root, BOT, "");
        // The bot's role without Create Private Threads and Manage Threads.
        s.discord("permissions SolvaTia " + (396076608581L - (1L << 36) - (1L << 34)), "[permissions SolvaTia");
        // Polls up to 50 times, 100 ms apart, until the bot's own member no longer has Manage
        // Threads, so open sees the changed rights.
        for (int i = 0; i < 50 && plugin().bot().guild().getSelfMember().hasPermission(Permission.MANAGE_THREADS); i++) Thread.sleep(100);
        String thread = plugin().tickets().open("Steve", "Steve needs help");
        // Without Create Private Threads, the ticket thread is opened as a public thread.
        s.discord.await(0, "[thread #info " + thread + " public] Ticket - Steve");
        plugin().tickets().close(thread, "Ticket closed");
        // Without Manage Threads the thread is archived but not locked.
        assertTrue(s.discord.await(0, "[thread Ticket - Steve " + thread + "]").endsWith("] archived"));
    }
}
