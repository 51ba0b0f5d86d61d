/*
 * Tests giveaways from both sides: admin commands on the server start, list, end and cancel them,
 * and members enter and leave through the buttons on the card posted in #general. start returns
 * the giveaway id and the card's message id for later clicks and edits. click sleeps 2 s before
 * every click to stay within the per-user limit. Entry depends on a linked account and, where
 * configured, an allowed role.
 */
package dev.solvatia;

import dev.solvatia.stubs.bukkit.StandInServer;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin giveaway commands and the giveaway buttons with both stand-ins. */
class GiveawayJobsTest {
    /**
     * Tests append more keys indented under giveaways:, so this fragment must end inside that
     * block.
     */
    static final String GIVEAWAYS = "giveaways:\n  enabled: true\n  channel-id: \"1200000000000000301\"\n";
    @TempDir Path root;
    private StandIns s;

    @AfterEach void stop() { if (s != null) s.stop(); }

    /** Starts a giveaway and returns its id and the id of its card. */
    private String[] start(String args) {
        int from = s.discord.mark();
        // A giveaway id is 32 word characters, exactly as the reply prints it.
        String id = StandIns.find(s.server("solvatia admin giveaway start " + args, " started."), "Giveaway (\\w{32}) started");
        return new String[] {id, StandIns.find(s.discord.await(from, "[sent #general"), "general (\\d+)\\]")};
    }

    /** The user clicks the button and gets the reply line; a user's clicks are admitted 2 seconds apart. */
    private String click(String user, String message, String button, String expected) throws InterruptedException {
        // Sleeping before every click, not only before repeated ones, keeps each user's clicks at
        // least 2 s apart.
        Thread.sleep(2000);
        return s.discord("click " + user + " " + message + " " + button, expected);
    }

    @Test void startPostsACardAndABadNumberAnswersUsage() {
        s = StandIns.connected(root, GIVEAWAYS, "");
        // A duration that is not a number is answered with the usage error, and no card is posted.
        s.server("solvatia admin giveaway start x 1 Cake", "Unknown command or invalid value.");
        String[] g = start("60 2 Diamond sword");
        s.discord.await(0, "**Prize:** Diamond sword");
        s.discord.await(0, "**Winners:** 2");
        // The enter button carries the bare id, and the leave button carries it after leave:.
        s.discord.await(0, "[Enter: dd:giveaway:" + g[0] + "] [Leave: dd:giveaway:leave:" + g[0] + "]");
    }

    @Test void eligibleMembersEnterAndLeave() throws InterruptedException {
        s = StandIns.connected(root, GIVEAWAYS + "  allowed-role-ids: [\"1200000000000000203\"]\n", "");
        s.link("Steve", "alice");
        s.link("Alex", "bob");
        s.discord.input("join carol");
        s.discord.input("role carol +Staff");
        String[] g = start("300 1 Cake");
        String enter = "dd:giveaway:" + g[0];
        // bob, linked and holding the allowed role, enters; alice is linked but lacks the role;
        // carol holds the role but has no linked account.
        click("bob", g[1], enter, "You entered the giveaway.");
        click("alice", g[1], enter, "You can't take part in this giveaway.");
        click("carol", g[1], enter, "You can't take part in this giveaway.");
        click("bob", g[1], enter, "You have already entered this giveaway.");
        // Leaving asks first; the confirm token on that reply is 32 word characters.
        String confirm = click("bob", g[1], "dd:giveaway:leave:" + g[0], "Do you want to leave this giveaway?");
        String token = StandIns.find(s.discord.await(0, "dd:giveaway:confirm:"), "confirm:(\\w{32})");
        click("bob", StandIns.find(confirm, "bob (\\d+)\\]"), "dd:giveaway:confirm:" + token, "You left the giveaway.");
    }

    @Test void listEndAndCancel() throws InterruptedException {
        s = StandIns.connected(root, GIVEAWAYS, "");
        s.link("Steve", "alice");
        String[] apple = start("300 1 Apple"), pear = start("300 1 Pear");
        click("alice", apple[1], "dd:giveaway:" + apple[0], "You entered the giveaway.");
        s.server("solvatia admin giveaway list", apple[0] + " | Apple | 1 winner(s) | ends in ");
        s.server.await(0, pear[0] + " | Pear | 1 winner(s)");
        int from = s.discord.mark();
        // Ending draws at once: alice, the only entrant, wins, and the card's buttons are
        // disabled.
        s.server("solvatia admin giveaway end " + apple[0], "ended; its card shows the winners.");
        s.discord.await(from, "[edited #general " + apple[1]);
        s.discord.await(from, "**Winners:** alice");
        s.discord.await(from, "[Enter: dd:giveaway:" + apple[0] + ", disabled]");
        s.server("solvatia admin giveaway cancel " + pear[0], "Giveaway " + pear[0] + " was cancelled.");
        s.discord.await(from, "This giveaway was cancelled.");
        s.discord.await(from, "[Leave: dd:giveaway:leave:" + pear[0] + ", disabled]");
        // Once cancelled, a giveaway is no longer open, so it can neither be ended nor be listed.
        s.server("solvatia admin giveaway end " + pear[0], "No open giveaway has the id " + pear[0]);
        s.server("solvatia admin giveaway list", "No giveaways are open.");
    }

    @Test void drawsWhenTimeRunsOutAlsoAfterARestart() throws InterruptedException {
        s = StandIns.connected(root, GIVEAWAYS, "");
        String[] g = start("10 1 Apple");
        // The server stops well before the 10 s run out; the draw must happen once a new server
        // starts on the same root.
        s.server.stop();
        Thread.sleep(10_000);
        int from = s.discord.mark();
        StandInServer again = StandInServer.start(root);
        try {
            s.discord.await(from, "[edited #general " + g[1]);
            // Nobody entered, so the card reports no valid entries instead of winners.
            s.discord.await(from, "**Winners:** no valid entries");
        } finally {
            again.stop();
        }
    }
}
