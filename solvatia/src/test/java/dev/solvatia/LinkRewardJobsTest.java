package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.reward.LinkRewardStore;
import dev.solvatia.storage.Store;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** First-link rewards; links are made through the Discord stand-in's link form. */
class LinkRewardJobsTest {
    @TempDir Path root;
    private StandIns s;
    private SolvaTia plugin;

    /** With an invite set, the bot's start does not rewrite the settings. */
    private static String config(boolean rewards) {
        return "config-version: 2\ndiscord:\n  invite-url: \"https://discord.gg/abcdef\"\nlink-rewards:\n  enabled: " + rewards
                + "\n  commands:\n  - say {player} got {uuid}\n";
    }

    private void start(boolean rewards) {
        s = StandIns.connected(root, "", config(rewards));
        plugin = (SolvaTia) Bukkit.getPluginManager().getPlugin("SolvaTia");
    }

    /** Starts the server again, with the Discord stand-in as it is, and waits for the bot. */
    private void restart(boolean rewards) throws Exception {
        s.server.stop();
        Files.writeString(root.resolve("plugins/SolvaTia/config.yml"), config(rewards));
        s.restart(root).server.await(0, "Discord bot connected to Stand-in Realm.");
        plugin = (SolvaTia) Bukkit.getPluginManager().getPlugin("SolvaTia");
    }

    @AfterEach void stop() { s.stop(); }

    /** Links the player to the Discord user through the link form and returns the stored link. */
    private Store.Link link(String name, String user) throws Exception {
        s.link(name, user);
        UUID uuid = Bukkit.getServer().getPlayerExact(name).getUniqueId();
        return plugin.submit(() -> plugin.store().byUuid(uuid).orElseThrow()).get();
    }

    /**
     * Waits for this link's reward and counts the rewards this server has run. Rewards are handed
     * to the main thread in order, so one wrongly run earlier is counted too.
     */
    private long rewarded(Store.Link link) {
        s.server.await(0, "INFO]: [Server] " + link.name() + " got " + link.uuid());
        return s.server.output().stream().filter(line -> line.contains("INFO]: [Server] ")).count();
    }

    @Test void firstLinkRunsTheCommandOnce() throws Exception {
        start(true);
        Store.Link steve = link("Steve", "alice");
        s.server.await(0, "[to Steve] [Server] Steve got " + steve.uuid());
        assertEquals(2, rewarded(link("Alex", "bob")));
    }

    /** Alex linked before rewards were on; Alex and Steve's Discord account link again; carol is new. */
    @Test void relinksAndLinksFromBeforeRunNothing() throws Exception {
        start(false);
        Store.Link alex = link("Alex", "bob");
        restart(true);
        Store.Link steve = link("Steve", "alice");
        rewarded(steve);
        for (Store.Link old : List.of(alex, steve)) plugin.submit(() -> plugin.store().unlink(old)).get();
        link("Alex", "owner");
        Thread.sleep(2000); // the bot admits a user's /link once every 2 seconds
        link("Bob", "alice");
        s.discord("join carol", "[join carol");
        assertEquals(2, rewarded(link("Carl", "carol")));
    }

    @Test void statusAndDoctorShowTheReceiptStore() throws Exception {
        start(true);
        s.server("solvatia admin status", "First-link rewards: receipt store available");
        s.server.stop();
        Path data = root.resolve("plugins/SolvaTia/data");
        for (String file : List.of("rewards.db", "rewards.db-wal", "rewards.db-shm")) Files.deleteIfExists(data.resolve(file));
        Files.createDirectory(data.resolve("rewards.db"));
        restart(true);
        s.server.await(0, "Link reward data could not be opened");
        s.server("solvatia admin doctor", "First-link rewards: receipt store unavailable");
    }

    /**
     * A stop between the link and its commands leaves the reward owed: the next start runs it
     * once, while its link still stands, and seeding does not take it back.
     */
    @Test void anOwedRewardRunsOnceAfterARestart() throws Exception {
        start(true);
        s.server.stop();
        Path data = root.resolve("plugins/SolvaTia/data");
        Store.Link bob;
        try (Store links = new Store(data.resolve("solvatia.db"));
             LinkRewardStore receipts = new LinkRewardStore(data.resolve("rewards.db"))) {
            bob = links.link(UUID.randomUUID(), "333", "Bob", Instant.now());
            Store.Link dan = links.link(UUID.randomUUID(), "444", "Dan", Instant.now());
            assertTrue(links.firstRewardEligible(bob));
            receipts.owe(bob, 0);
            receipts.owe(dan, 0);
            links.unlink(dan);
        }
        restart(true);
        rewarded(bob);
        assertEquals(2, rewarded(link("Carl", "alice")));
        restart(true);
        assertEquals(1, rewarded(link("Eve", "bob")));
    }
}
