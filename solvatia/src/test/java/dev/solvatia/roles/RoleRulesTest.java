/*
 * Drives RoleEngine against a real Store in which Discord user 101 is the only linked member. A
 * GroupProvider answers from the groups field, and a transport keeps member roles in the members
 * map and counts each change call. After start the engine works on its own threads, so every field
 * it reads through these hooks is volatile or concurrent, and the tests poll with await instead of
 * asserting at once. Time moves only through now, which the clock reads. Role 10 goes to linked
 * members, groups map to 20 and 21, and 30 and 40 are outside the configuration.
 */
package dev.solvatia.roles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules role sync rests on: desired roles, managed-only changes, retry and due times, cleanup. */
class RoleRulesTest {
    @TempDir Path dir;
    /**
     * Volatile because the engine's threads read it through the clock while the test moves it.
     */
    private volatile Instant now = Instant.parse("2026-01-01T00:00:00Z");
    private final Clock clock = new Clock() {
        @Override public ZoneId getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(ZoneId zone) { return this; }
        @Override public Instant instant() { return now; }
    };
    // Linked role 10; group VIP gives 20 and mod 21; 30 is nobody's to manage.
    private final Settings settings = Settings.read(Map.of(), Map.of("guild-id", "1200000000000000001", "role-sync",
            Map.of("enabled", true, "linked-role-ids", List.of("1200000000000000010"),
                    "groups", Map.of("VIP", "1200000000000000020", "mod", "1200000000000000021"))), null);
    /**
     * A member missing here is one the transport cannot find. Each set must be mutable, since
     * change edits it in place.
     */
    private final Map<String, Set<String>> members = new ConcurrentHashMap<>();
    /**
     * Group names as the provider reports them; null makes it answer unknown.
     */
    private volatile Set<String> groups = Set.of("vip", "default");
    private volatile boolean failing;
    /**
     * Counts every change call, failing ones included.
     */
    private volatile int changes;
    private final UUID steve = UUID.randomUUID();
    private Store store;
    private RoleEngine engine;

    @BeforeEach void open() throws Exception {
        store = new Store(dir.resolve("solvatia.db"));
        store.link(steve, "101", "Steve", now);
        GroupProvider provider = new GroupProvider() {
            @Override public boolean available() { return true; }
            @Override public Result groups(UUID uuid, Map<String, String> context) {
                return groups == null ? Result.unknown("provider-failed") : Result.known(groups);
            }
        };
        engine = new RoleEngine(store, () -> settings, provider, new RoleEngine.Transport() {
            @Override public boolean ready() { return true; }
            @Override public boolean memberEvents() { return true; }
            @Override public Optional<Set<String>> roles(String discord) { return Optional.ofNullable(members.get(discord)); }
            @Override public void change(String discord, Set<String> add, Set<String> remove) {
                changes++;
                // The engine reports this failure by the exception's simple class name, not by its
                // message, as failedChangesAreRetriedOnceDue shows.
                if (failing) throw new IllegalStateException("403");
                // Adds are applied before removes.
                members.get(discord).addAll(add);
                members.get(discord).removeAll(remove);
            }
            // Accepts every role id.
            @Override public void validate(String role) { }
        }, clock, e -> { });
    }

    @AfterEach void close() throws Exception {
        // The engine uses the store, so it is closed first.
        engine.close();
        store.close();
    }

    /**
     * Makes a mutable set of full ids, for example "10" becomes 1200000000000000010, the linked
     * role.
     */
    private static Set<String> ids(String... suffixes) {
        Set<String> ids = new HashSet<>();
        for (String s : suffixes) ids.add("12000000000000000" + s);
        return ids;
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, then asserts once more, so a timeout
     * fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    @Test void plansLinkedAndMappedRolesAndTakesOnlyManagedOnes() throws Exception {
        members.put("101", ids("21", "30"));
        members.put("102", ids("10", "30", "40"));
        // For 101 with groups vip and default, the linked 10 and VIP's 20 are missing, mod's 21 is
        // held without the group, and default maps to nothing.
        RoleEngine.Plan steve = engine.plan("101", false, Set.of());
        // Group names match in any case; mod's role goes, the unmanaged 30 stays.
        assertEquals(ids("10", "20"), steve.add());
        assertEquals(ids("21"), steve.remove());
        // An unlinked member keeps its roles until a cleanup, which also takes the roles it names.
        assertEquals("ABSENT", engine.plan("102", false, Set.of()).status());
        // With cleanup, the managed 10 and the named 40 go, and 30 stays.
        assertEquals(ids("10", "40"), engine.plan("102", true, ids("40")).remove());
        // A member the transport cannot find stays ABSENT even with cleanup.
        assertEquals("ABSENT", engine.plan("103", true, Set.of()).status());
        groups = null;
        // Unknown groups give PENDING with the provider's reason and an empty plan, so no mapped
        // role is taken away.
        RoleEngine.Plan unknown = engine.plan("101", false, Set.of());
        assertEquals(List.of("PENDING", "provider-failed", Set.of(), Set.of()),
                List.of(unknown.status(), unknown.reason(), unknown.add(), unknown.remove()));
    }

    @Test void failedChangesAreRetriedOnceDue() throws Exception {
        // Mutable, because change edits the set.
        members.put("101", new HashSet<>());
        failing = true;
        engine.start();
        engine.enqueueMember("101");
        // The first change fails and the member is stored as FAILED; count gives -1 on a read
        // error, which never matches.
        await(() -> count("FAILED") == 1);
        failing = false;
        engine.refresh();
        // Gives the engine time to act: a refresh before the retry is due must not call change
        // again, so the count stays 1.
        Thread.sleep(300);
        assertEquals(1, changes);
        assertEquals("IllegalStateException", engine.failure());
        // Moving the clock by RETRY makes the failed member due.
        now = now.plus(RoleEngine.RETRY);
        engine.refresh();
        await(() -> count("SUCCESS") == 1);
        assertEquals(ids("10", "20"), members.get("101"));
        // A success clears the reported failure.
        assertEquals("", engine.failure());
    }

    @Test void cleanupTakesRolesFromUnlinkedMembersThenForgetsThem() throws Exception {
        members.put("101", ids("10", "20"));
        members.put("102", ids("10", "20", "30"));
        // Puts the unlinked 102 in the guild's role queue.
        store.roleQueue("1200000000000000001", "102", now, false, 0);
        // Records role 40 in the guild's role history, which the cleanup empties.
        store.roleRemember("1200000000000000001", ids("40"));
        engine.start();
        assertTrue(engine.sweep(true, engine.cleanupRoles()));
        await(() -> { try { return store.roleSweep("1200000000000000001").isEmpty(); } catch (Exception e) { return false; } });
        // 102 loses the managed 10 and 20 and keeps the unmanaged 30; it never held 40.
        assertEquals(ids("30"), members.get("102"));
        // The linked 101 already held its right roles and is left as it was.
        assertEquals(ids("10", "20"), members.get("101"));
        assertEquals(Set.of(), store.roleHistory("1200000000000000001"));
    }

    /**
     * Gives -1 when the store cannot be read, so await keeps polling.
     */
    private long count(String status) {
        try { return store.roleCounts("1200000000000000001", 0).getOrDefault(status, 0L); }
        catch (Exception e) { return -1; }
    }
}
