package dev.solvatia.reward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.SolvaTia;
import dev.solvatia.storage.Store;
import dev.solvatia.stubs.bukkit.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 11: first-link rewards; links are made through Linking.redeem as Bot's link form does. */
class LinkRewardJobsTest {
    @TempDir Path root;
    private StandInServer server;
    private SolvaTia plugin;

    private void start(boolean rewards) throws Exception {
        Path folder = Files.createDirectories(root.resolve("plugins/SolvaTia"));
        Files.writeString(folder.resolve("config.yml"), "config-version: 2\nlink-rewards:\n  enabled: " + rewards
                + "\n  commands:\n  - say {player} got {uuid}\n");
        server = StandInServer.start(root);
        server.await(0, "enabled!");
        plugin = (SolvaTia) Bukkit.getPluginManager().getPlugin("SolvaTia");
    }

    private void restart(boolean rewards) throws Exception { server.stop(); start(rewards); }

    @AfterEach void stop() { server.stop(); }

    /** Joins the player, takes a code and redeems it with the owner check Bot's codeOwner makes. */
    private Store.Link link(String name, String discord) throws Exception {
        server.input("join " + name);
        int from = server.mark();
        server.input("as " + name + " solvatia link");
        Matcher code = Pattern.compile("code: ([A-Z0-9]+)\\.").matcher(server.await(from, "[to " + name + "] [SolvaTia] Your link code: "));
        assertTrue(code.find());
        return plugin.submit(() -> {
            var pending = plugin.linking().inspect(code.group(1));
            Store.Link saved = plugin.linking().redeem(code.group(1), discord, "alice", plugin.settings(), true,
                    c -> { try { return pending.isPresent() && c.equals(pending.get()) && plugin.sessionValid(c) && plugin.validOwner(c); }
                           catch (Exception e) { return false; } });
            plugin.notifyLinked(saved);
            return saved;
        }).get();
    }

    /**
     * Waits for this link's reward and counts the rewards this server has run. Rewards are handed
     * to the main thread in order, so one wrongly run earlier is counted too.
     */
    private long rewarded(Store.Link link) {
        server.await(0, "INFO]: [Server] " + link.name() + " got " + link.uuid());
        return server.output().stream().filter(line -> line.contains("INFO]: [Server] ")).count();
    }

    @Test void firstLinkRunsTheCommandOnce() throws Exception {
        start(true);
        Store.Link steve = link("Steve", "111");
        server.await(0, "[to Steve] [Server] Steve got " + steve.uuid());
        assertEquals(2, rewarded(link("Alex", "222")));
    }

    /** Alex linked before rewards were on; Alex and Steve's Discord account link again. */
    @Test void relinksAndLinksFromBeforeRunNothing() throws Exception {
        start(false);
        Store.Link alex = link("Alex", "222");
        restart(true);
        Store.Link steve = link("Steve", "111");
        rewarded(steve);
        for (Store.Link old : List.of(alex, steve)) plugin.submit(() -> plugin.store().unlink(old)).get();
        link("Alex", "555");
        link("Bob", "111");
        assertEquals(2, rewarded(link("Carl", "333")));
    }

    @Test void statusAndDoctorShowTheReceiptStore() throws Exception {
        start(true);
        server.input("solvatia admin status");
        server.await(0, "First-link rewards: receipt store available");
        server.stop();
        Path data = root.resolve("plugins/SolvaTia/data");
        for (String file : List.of("rewards.db", "rewards.db-wal", "rewards.db-shm")) Files.deleteIfExists(data.resolve(file));
        Files.createDirectory(data.resolve("rewards.db"));
        start(true);
        server.await(0, "Link reward data could not be opened");
        server.input("solvatia admin doctor");
        server.await(0, "First-link rewards: receipt store unavailable");
    }

    /**
     * A stop between the link and its commands leaves the reward owed: the next start runs it
     * once, while its link still stands, and seeding does not take it back.
     */
    @Test void anOwedRewardRunsOnceAfterARestart() throws Exception {
        start(true);
        server.stop();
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
        start(true);
        rewarded(bob);
        assertEquals(2, rewarded(link("Carl", "555")));
        restart(true);
        assertEquals(1, rewarded(link("Eve", "666")));
    }
}
