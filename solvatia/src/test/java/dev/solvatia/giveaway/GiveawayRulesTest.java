/*
 * Tests the giveaway store on a SQLite file in a temporary folder, and the service that runs on
 * that store. Store tests move giveaways through their states with explicit millisecond times,
 * then reopen the file to confirm the data persisted. One test fills entries with plain JDBC to
 * reach the entry cap. The service test swaps Discord for an anonymous GiveawayHost whose
 * membership, linking and roles follow fixed rules, and records each winner list the host is asked
 * to show.
 */
package dev.solvatia.giveaway;

import static dev.solvatia.giveaway.GiveawayStore.validate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.config.GiveawaySettings;
import dev.solvatia.giveaway.GiveawayService.EntryResult;
import dev.solvatia.giveaway.GiveawayService.LeaveResult;
import dev.solvatia.giveaway.GiveawayStore.Entry;
import dev.solvatia.giveaway.GiveawayStore.Winner;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Clock;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** The rules of the giveaway store, and of the service over a host without Discord. */
class GiveawayRulesTest {
    @TempDir Path dir;

    /**
     * Accepted bounds are 10 seconds to 30 × 86400 seconds, 1 to 20 winners, and a non-blank prize
     * of at most 200 characters. Each case one step past a bound throws.
     */
    @Test void prizeDurationAndWinnerCountsAreBounded() {
        validate(10, 1, "x");
        validate(30L * 86400, 20, "x".repeat(200));
        for (Executable bad : List.<Executable>of(() -> validate(9, 1, "x"), () -> validate(30L * 86400 + 1, 1, "x"),
                () -> validate(60, 0, "x"), () -> validate(60, 21, "x"), () -> validate(60, 1, " "), () -> validate(60, 1, "x".repeat(201))))
            assertThrows(IllegalArgumentException.class, bad);
    }

    @Test void statesOnlyMoveForwardAndOutlastARestart() throws Exception {
        GiveawayStore.Giveaway g, cancelled;
        try (GiveawayStore store = new GiveawayStore(dir.resolve("g.db"))) {
            // Created at 1000 ms with a 60 s duration, so it ends at 1000 + 60 × 1000 = 61000 ms.
            // A new giveaway is a DRAFT, and a draft refuses entries.
            g = store.create("g", "c", 60, 2, "Prize", true, Set.of("r1", "r2"), 1000);
            assertTrue(g.id().matches("[0-9a-f]{32}") && g.state().equals("DRAFT") && g.endsAt() == 61_000);
            assertEquals(Entry.CLOSED, store.enter(g.id(), "a", 2000));
            // Activation with a message ID succeeds once; a second activation is refused.
            assertTrue(store.activate(g.id(), "m"));
            assertFalse(store.activate(g.id(), "m2"));
            assertTrue(store.end(g.id(), 5000));
            // The draw commits once. Another draw, a cancel or a second end after drawing all
            // return false.
            assertTrue(store.commitDraw(g.id(), List.of(new Winner("a", "A"))));
            assertFalse(store.commitDraw(g.id(), List.of(new Winner("b", "B"))));
            assertFalse(store.cancel(g.id()) || store.end(g.id(), 6000));
            // A draft can be cancelled directly, and a cancelled giveaway can no longer be
            // activated.
            cancelled = store.create("g", "c", 60, 1, "Cake", false, Set.of(), 1000);
            assertTrue(store.cancel(cancelled.id()));
            assertFalse(store.activate(cancelled.id(), "m"));
            // Both giveaways are pending until announced marks the drawn one, after which only the
            // cancelled one remains.
            assertEquals(2, store.pending("g", "c", "").size());
            assertTrue(store.announced(g.id()));
            assertEquals(List.of(cancelled.id()), store.pending("g", "c", "").stream().map(GiveawayStore.Giveaway::id).toList());
        }
        try (GiveawayStore store = new GiveawayStore(dir.resolve("g.db"))) {
            // Reopening the file shows that state, message, end time, winner count, roles and the
            // announced flag all persisted.
            assertEquals(new GiveawayStore.Giveaway(g.id(), "g", "c", "m", "DRAWN", "Prize", 2, 5000, true, Set.of("r1", "r2"), true),
                    store.find(g.id()).orElseThrow());
            assertEquals(List.of(new Winner("a", "A")), store.winners(g.id()));
            assertEquals("CANCELLED", store.find(cancelled.id()).orElseThrow().state());
        }
    }

    @Test void entriesAreUniqueLimitedAndLeftOnlyWhileOpen() throws Exception {
        Path file = dir.resolve("g.db");
        try (GiveawayStore store = new GiveawayStore(file)) {
            String id = store.create("g", "c", 60, 1, "Prize", true, Set.of(), 1000).id();
            // Entries are accepted only after activation.
            store.activate(id, "m");
            assertEquals(Entry.JOINED, store.enter(id, "a", 2000));
            assertEquals(Entry.ALREADY, store.enter(id, "a", 3000));
            // Leaving succeeds once, a repeat returns false, and the member may join again.
            assertTrue(store.leave(id, "a", 4000));
            assertFalse(store.leave(id, "a", 4000));
            assertEquals(Entry.JOINED, store.enter(id, "a", 5000));
            // Inserts MAX_ENTRIES − 1 more users over JDBC in one transaction, so together with a
            // the giveaway holds exactly MAX_ENTRIES entries.
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file);
                 PreparedStatement s = db.prepareStatement("INSERT INTO giveaway_entries VALUES(?,?,0)")) {
                db.setAutoCommit(false);
                for (int i = 1; i < GiveawayStore.MAX_ENTRIES; i++) {
                    s.setString(1, id);
                    s.setString(2, "u" + i);
                    s.addBatch();
                }
                s.executeBatch();
                db.commit();
            }
            // A full giveaway refuses new members but still answers ALREADY for a member who is
            // inside.
            assertEquals(Entry.FULL, store.enter(id, "z", 6000));
            assertEquals(Entry.ALREADY, store.enter(id, "a", 6000));
            // At 61000 ms, the end time, both entering and leaving are refused.
            assertEquals(Entry.CLOSED, store.enter(id, "z", 61_000));
            assertFalse(store.leave(id, "a", 61_000));
        }
    }

    @Test void onlyEligibleMembersEnterLeaveTokensBindTheirActorAndTheDrawRechecks() throws Exception {
        // "x" is not linked, "gone" left the guild, "bot" is a bot and "d" lacks the role.
        Map<String, Set<String>> roles = new HashMap<>(Map.of("d", Set.of()));
        GiveawayHost.Context context = new GiveawayHost.Context(true, 1, "g", new GiveawaySettings(true, "c", true, Set.of("r")));
        GiveawayStore store = new GiveawayStore(dir.resolve("g.db"));
        List<List<Winner>> shown = new java.util.concurrent.CopyOnWriteArrayList<>();
        GiveawayService service = new GiveawayService(store, new GiveawayHost() {
            @Override public Object presentationVersion() { return 1; }
            @Override public Context context() { return context; }
            @Override public Member member(String guild, String actor) {
                // Only gone is not a member and only bot is a bot. The display name is the
                // upper-cased ID, so winner b appears as B.
                return new Member(!actor.equals("gone"), actor.equals("bot"), actor.toUpperCase(), roles.getOrDefault(actor, Set.of("r")));
            }
            @Override public boolean linked(String actor) { return !actor.equals("x"); }
            @Override public String publish(GiveawayStore.Giveaway g, BooleanSupplier current) { return "m"; }
            @Override public void update(GiveawayStore.Giveaway g, List<Winner> winners, BooleanSupplier current) { shown.add(winners); }
            @Override public void warning() {}
        }, Clock.systemUTC(), new SecureRandom());
        try {
            // Each service call returns a future, and get waits for its result.
            String id = service.start(60, 2, "Prize").get();
            for (String actor : List.of("a", "b", "c"))
                assertEquals(EntryResult.JOINED, service.enter(id, "g", "c", "m", actor, 1).get());
            for (String actor : List.of("x", "gone", "bot", "d"))
                assertEquals(EntryResult.INELIGIBLE, service.enter(id, "g", "c", "m", actor, 1).get());
            // A second request issues a new token and makes the first expire. A token works only
            // for the actor who requested it, and only once.
            String first = service.requestLeave(id, "g", "c", "m", "a", 1).get().token();
            String second = service.requestLeave(id, "g", "c", "m", "a", 1).get().token();
            assertEquals(LeaveResult.EXPIRED, service.finishLeave(first, "g", "c", "a", 1, true).get());
            assertEquals(LeaveResult.UNAVAILABLE, service.finishLeave(second, "g", "c", "b", 1, true).get());
            assertEquals(LeaveResult.LEFT, service.finishLeave(second, "g", "c", "a", 1, true).get());
            assertEquals(LeaveResult.EXPIRED, service.finishLeave(second, "g", "c", "a", 1, true).get());
            // Stripping c's role before the end lets the draw's recheck drop c. With a gone, only
            // b is left for the two winner slots.
            roles.put("c", Set.of());
            assertTrue(service.end(id).get());
            // After poll completes, both the store and the host have the single winner.
            service.poll().get();
            assertEquals(List.of(new Winner("b", "B")), store.winners(id));
            assertEquals(List.of(List.of(new Winner("b", "B"))), shown);
        } finally {
            // Closing in finally releases the service even when an assertion fails.
            service.close();
        }
    }
}
