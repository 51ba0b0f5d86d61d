/*
 * Checks the Discord account panel that the bot posts to a configured channel. The panel is edited
 * in place, posted again when deleted, found again when its stored record is lost, and refused
 * when the record names another author's message or another guild. posted() starts both sides with
 * the panel channel set, and admin() runs a console command and reads the Discord output that
 * follows it. restartWith() rewrites the panel_state record in solvatia.db between server runs
 * while the same Discord keeps running. The panel's buttons must answer like the matching
 * commands.
 */
package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.storage.Store;

import java.nio.file.Path;
import java.sql.DriverManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The account panel in Discord, with both stand-ins. */
class PanelTest {
    /**
     * GUILD is the guild id that StandIns writes to bot.yml. PANEL and INFO are channel ids, and
     * they show up in the output as #panel and #info.
     */
    static final String GUILD = "1200000000000000001", PANEL = "1200000000000000302", INFO = "1200000000000000305";
    @TempDir Path root;
    private StandIns s;

    /**
     * s stays null until a test connects, so stop checks before shutting down.
     */
    @AfterEach void stop() { if (s != null) s.stop(); }

    /** Connects with the panel channel set and returns the id of the panel the bot posts. */
    private String posted() {
        s = StandIns.connected(root, "panel:\n  channel-id: \"" + PANEL + "\"\n", "");
        // The panel's message id is the run of digits just before the closing bracket of the first
        // "[sent #panel" line.
        return StandIns.find(s.discord.await(0, "[sent #panel "), "#panel (\\d+)\\]");
    }

    /** Runs an admin command, waits for it to be saved and returns the first Discord line since that contains expected. */
    private String admin(String command, String expected) {
        // The mark is taken before the command, so the await cannot match Discord lines from
        // earlier steps.
        int from = s.discord.mark();
        s.server("solvatia admin " + command, "Saved.");
        return s.discord.await(from, expected);
    }

    /** Restarts the server with this panel record in its store, or with none when message is null. */
    private void restartWith(String guild, String message) throws Exception {
        s.server.stop();
        Path db = root.resolve("plugins/SolvaTia/data/solvatia.db");
        // A null message clears the table through JDBC, so the next start has no record at all.
        // Otherwise a Store writes a record with the given guild and message for PANEL and is
        // closed before the server starts again.
        if (message == null) try (var c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
            c.createStatement().execute("DELETE FROM panel_state");
        } else {
            Store store = new Store(db);
            store.panel(new Store.Panel(guild, PANEL, message));
            store.close();
        }
        s.restart(root).server.await(0, "Discord bot connected to Stand-in Realm.");
    }

    @Test void sentRefreshedInPlaceRepostedWhenDeletedAndFoundAgainWhenTheRecordIsLost() throws Exception {
        String first = posted();
        admin("panel refresh", "[edited #panel " + first + "]");
        s.discord("delete " + first, "[delete " + first + "]");
        String second = StandIns.find(admin("panel send", "[sent #panel "), "#panel (\\d+)\\]");
        int from = s.discord.mark();
        // With the record gone, the bot must find the second panel it posted and edit it, rather
        // than post a third.
        restartWith(null, null);
        s.discord.await(from, "[edited #panel " + second + "]");
        admin("panel send", "[edited #panel " + second + "]");
        // There are exactly two posts: the first one and the one after the delete. The refresh,
        // the recovery and the final send all edit.
        assertEquals(2, s.discord.output().stream().filter(l -> l.startsWith("[sent #panel ")).count());
    }

    @Test void panelButtonsAnswerAsTheirCommands() {
        String id = posted();
        s.server.input("join Steve");
        String code = StandIns.find(s.server("as Steve solvatia link", "link code: "), "code: (\\w+)");
        // The panel's dd:panel:link button opens the same link form as /link, so the code shown in
        // the game completes it.
        String form = StandIns.find(s.discord("click alice " + id + " dd:panel:link", "[modal alice"), "(dd:form:\\S+)\\]");
        s.discord("modal alice " + form + " code=" + code, "Your accounts are linked. Minecraft: Steve, Discord: alice");
        s.discord("click alice " + id + " dd:panel:account", "**Minecraft:** Steve");
        s.discord("click alice " + id + " dd:panel:unlink", "Do you really want to unlink your accounts?");
    }

    @Test void disabledInPlaceAndOlderPanelsAnswerMissing() {
        String old = posted();
        // Moving the panel to INFO posts a new one there. From then on, the panel in #panel is an
        // older panel and answers that the panel is not available.
        String id = StandIns.find(admin("panel channel " + INFO, "[sent #info "), "#info (\\d+)\\]");
        s.discord("click bob " + old + " dd:panel:account", "The account panel is not available.");
        // Disabling edits the panel so both buttons are shown disabled. After that, older panels
        // report the panel turned off instead of missing.
        admin("panel disable", "[Link Account: dd:panel:link, disabled] [Unlink: dd:panel:unlink, disabled]");
        s.discord("click bob " + old + " dd:panel:link", "The account panel is turned off.");
        admin("panel enable", "[edited #info " + id + "]");
        // Once re-enabled, the panel in INFO handles bob's unlink click, and he has no link.
        s.discord("click bob " + id + " dd:panel:unlink", "Your Discord account is not linked.");
    }

    @Test void prefixLinkPointsToThePanel() {
        String id = posted();
        // The prefix command does not link anyone. It answers with a message link built from
        // GUILD, PANEL and the panel's id.
        s.discord("say bob general dy!link", "Use the account panel to do this privately: https://discord.com/channels/"
                + GUILD + "/" + PANEL + "/" + id);
    }

    @Test void statusTellsMissingRepairRequiredAndRecorded() throws Exception {
        // No panel channel is set, so nothing is recorded and status reports the panel as missing.
        s = StandIns.connected(root, "", "");
        s.server("solvatia admin status", "Panel: missing");
        // A record holding "pending" in place of a message id makes doctor report that a repair is
        // required.
        restartWith(GUILD, "pending");
        s.server("solvatia admin doctor", "Panel: repair required");
        admin("panel channel " + PANEL, "[sent #panel ");
        s.server("solvatia admin status", "Panel: recorded");
    }

    /** A pending record is repaired from history; records of other authors and guilds are not used. */
    @Test void recordsAreRepairedFromHistoryOrRefused() throws Exception {
        String id = posted();
        int from = s.discord.mark();
        // With "pending" recorded, the bot finds its own panel in the channel history and edits it
        // in place.
        restartWith(GUILD, "pending");
        s.discord.await(from, "[edited #panel " + id + "]");
        // This is a message alice wrote in #panel. Recording it as the panel must fail, and so
        // must a refresh.
        String foreign = StandIns.find(s.discord("say alice panel hello", "[say alice"), " (\\d+)\\] hello");
        restartWith(GUILD, foreign);
        s.server.await(0, "The account panel could not be updated.");
        s.server("solvatia admin panel refresh", "Something went wrong");
        from = s.discord.mark();
        // The record has the bot's real panel id but a guild other than GUILD. The check over the
        // lines since from proves the panel was not edited.
        restartWith("1200000000000000999", id);
        s.server.await(0, "The account panel could not be updated.");
        assertTrue(s.discord.output().subList(from, s.discord.mark()).stream().noneMatch(l -> l.startsWith("[edited #panel ")));
        admin("panel refresh", "[edited #panel " + id + "]");
        // Through all the repairs and refusals, the panel was posted only once.
        assertEquals(1, s.discord.output().stream().filter(l -> l.startsWith("[sent #panel ")).count());
    }
}
