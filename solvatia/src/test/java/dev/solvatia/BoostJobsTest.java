/*
 * Each test starts the server and the Discord side through StandIns with BOOSTS as bot.yml
 * content, links players to Discord members, switches boosts on and off from the Discord side,
 * then counts the say lines the server logs to prove how many times start and end commands ran.
 * The field s holds the running pair so that stop() shuts it down after each test, and tests that
 * restart assign the new pair to s so that the latest one is the one stopped.
 */
package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.solvatia.boost.BoostStore;
import dev.solvatia.storage.Store;
import dev.solvatia.stubs.bukkit.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Boost rewards of linked members, with both stand-ins. */
class BoostJobsTest {
    /**
     * The commands list runs when a linked member starts boosting and end-commands when that ends,
     * with {player} and {uuid} filled in; said() looks for the "[Server] " text these say commands
     * produce.
     */
    static final String BOOSTS = "boost-rewards:\n  enabled: true\n  commands:\n  - \"say {player} boosts\"\n"
            + "  - \"say thanks {player} {uuid}\"\n  end-commands:\n  - \"say {player} stopped\"\n";
    static final String OWNER = "1200000000000000101", ALICE = "1200000000000000102";
    @TempDir Path root;
    private StandIns s;

    @AfterEach void stop() { if (s != null) s.stop(); }

    /** Lines this server's say command logged with this text since it started. */
    private long said(String text) {
        // Only the current server's output is searched, so after s.restart a count of 0 means the
        // new server did not run that command again.
        return s.server.output().stream().filter(l -> l.contains("INFO]: [Server] " + text)).count();
    }

    /** Types a Discord line and waits for the server to say the text. */
    private void expect(String line, String text) {
        // The mark is taken before the input, so await skips earlier lines with the same text and
        // the wait ends only on a new run.
        int from = s.server.mark();
        s.discord.input(line);
        s.server.await(from, "INFO]: [Server] " + text);
    }

    private Store.Link link(String player, String discord) throws Exception {
        SolvaTia plugin = (SolvaTia) Bukkit.getPluginManager().getPlugin("SolvaTia");
        // The link goes through plugin.submit and get() blocks for its result, so the stored link
        // exists before the test goes on.
        return plugin.submit(() -> plugin.store().link(UUID.randomUUID(), discord, player, Instant.now())).get();
    }

    @Test void aLinkedBoosterIsRewardedOnceAcrossRestarts() {
        s = StandIns.connected(root, BOOSTS, "");
        s.link("Steve", "alice");
        expect("boost alice on", "Steve boosts");
        // The trailing space matches the space that the command puts between {player} and {uuid}.
        s.server.await(0, "INFO]: [Server] thanks Steve ");
        s = s.restart(root);
        s.server.await(0, "Discord bot connected to Stand-in Realm.");
        expect("boost alice off", "Steve stopped");
        assertEquals(List.of(0L, 0L), List.of(said("Steve boosts"), said("thanks Steve")));
    }

    @Test void theEndOfTheBoostOrOfTheLinkRunsTheEndCommandsOnce() {
        s = StandIns.connected(root, BOOSTS, "");
        s.link("Steve", "alice");
        expect("boost alice on", "Steve boosts");
        expect("boost alice off", "Steve stopped");
        expect("boost alice on", "Steve boosts");
        // The unlink answer carries the token in "confirm <word>"; confirming with it ends the
        // link, so the end commands run while the boost is still on, which makes two runs of each
        // command.
        String token = StandIns.find(s.server("as Steve solvatia unlink", "To unlink"), "confirm (\\w+)");
        int from = s.server.mark();
        s.server.input("as Steve solvatia confirm " + token);
        s.server.await(from, "INFO]: [Server] Steve stopped");
        assertEquals(List.of(2L, 2L), List.of(said("Steve boosts"), said("Steve stopped")));
    }

    @Test void aMemberWhoBoostedBeforeLinkingIsRewardedOnLink() {
        s = StandIns.connected(root, BOOSTS, "");
        // Waiting for the echo makes sure the boost is known before the link is made.
        s.discord("boost alice on", "[boost alice on]");
        int from = s.server.mark();
        s.link("Steve", "alice");
        s.server.await(from, "INFO]: [Server] Steve boosts");
    }

    @Test void statusShowsTheRewardsAndAnUnreadableStore() throws Exception {
        s = StandIns.connected(root, BOOSTS, "");
        s.server("solvatia admin status", "Boost rewards: available | Pending: 0");
        s.server.stop();
        Path data = root.resolve("plugins/SolvaTia/data");
        // The database and its -wal and -shm files are removed and a directory takes the
        // database's name, so the next start cannot open the receipt store.
        for (String file : List.of("boosts.db", "boosts.db-wal", "boosts.db-shm")) Files.deleteIfExists(data.resolve(file));
        Files.createDirectory(data.resolve("boosts.db"));
        s = s.restart(root);
        s.server.await(0, "Boost reward data could not be opened");
        s.server("solvatia admin status", "Boost rewards: receipt store unavailable | Pending: 0");
    }

    /**
     * Dan's boost was rewarded and his link is gone: his end commands are owed, counted while the
     * bot is off, run once when it connects, and not again after a restart.
     */
    @Test void owedCommandsWaitForTheBotAndRunOnce() throws Exception {
        Path data = Files.createDirectories(root.resolve("plugins/SolvaTia/data"));
        // The try block closes this BoostStore before the server opens the same file.
        try (BoostStore receipts = new BoostStore(data.resolve("boosts.db"))) {
            receipts.record(OWNER, new Store.Link(UUID.randomUUID(), OWNER, "Dan", Instant.now(), "v1"), true, 0);
            receipts.done(receipts.owed(OWNER).get(0), 0);
            receipts.record(OWNER, null, false, 0);
        }
        // With enabled false the bot stays offline, so the owed end command can only be counted
        // here, as Pending: 1 in the status.
        Files.writeString(data.resolveSibling("bot.yml"), "enabled: false\n" + BOOSTS);
        StandInServer off = StandInServer.start(root);
        try {
            off.await(0, "enabled!");
            off.input("solvatia admin status");
            off.await(0, "Boost rewards: available | Pending: 1");
        } finally {
            off.stop();
        }
        s = StandIns.connected(root, BOOSTS, "");
        s.server.await(0, "INFO]: [Server] Dan stopped");
        s = s.restart(root);
        s.server.await(0, "Discord bot connected to Stand-in Realm.");
        s.server("solvatia admin status", "Pending: 0");
        assertEquals(0, said("Dan stopped"));
    }
    
    /**
     * Without the Server Members intent no member event arrives: the link's own check finds the
     * boost, and only the periodic check can find its end.
     */
    @Test void withoutMemberEventsThePeriodicCheckFindsTheEnd() throws Exception {
        // The seed edit turns the flag to true, so the Discord side refuses the privileged
        // intents.
        s = StandIns.start(root, seed -> seed.replace("\"refuse-privileged-intents\": false", "\"refuse-privileged-intents\": true"), BOOSTS, "");
        s.server.await(0, "Discord bot connected to Stand-in Realm.");
        s.server("solvatia admin status", "boost changes use periodic checks");
        s.discord("boost alice on", "[boost alice on]");
        link("Steve", ALICE);
        s.server.await(0, "INFO]: [Server] Steve boosts");
        s.discord("boost alice off", "[boost alice off]");
        // The loop polls every 500 ms for at most 80 rounds, about 40 seconds, for the periodic
        // check; the assert then needs exactly one run.
        for (int i = 0; i < 80 && said("Steve stopped") == 0; i++) Thread.sleep(500);
        assertEquals(1, said("Steve stopped"));
    }

    /** The bot's own account is linked and boosts; alice's link moves from Steve to Alex while she boosts. */
    @Test void botsAreNeverRewardedAndEachLinkHasItsOwnReceipt() throws Exception {
        s = StandIns.connected(root, BOOSTS, "");
        s.discord("boost SolvaTia on", "[boost SolvaTia on]");
        link("Robo", "1200000000000000100");
        Store.Link steve = link("Steve", ALICE);
        expect("boost alice on", "Steve boosts");
        SolvaTia plugin = (SolvaTia) Bukkit.getPluginManager().getPlugin("SolvaTia");
        int from = s.server.mark();
        // Steve is unlinked straight through the store while alice still boosts, and alice is then
        // linked to Alex, so both awaits below use the same mark.
        plugin.submit(() -> plugin.store().unlink(steve)).get();
        link("Alex", ALICE);
        s.server.await(from, "INFO]: [Server] Steve stopped");
        s.server.await(from, "INFO]: [Server] Alex boosts");
        // No logged line names Robo, so neither command ran for that link.
        assertEquals(0, said("Robo"));
    }
}
