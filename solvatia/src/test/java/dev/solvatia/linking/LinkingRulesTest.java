/*
 * Checks the linking rules against a real Store in a fresh temporary database for each test. The
 * Clock's instant is the mutable field now, so a test moves time by reassigning it instead of
 * sleeping. Settings give eight-character codes, a 120-second code life, a 30-second issue
 * cooldown and two redeem attempts per 60-second window, and every expected number below follows
 * from these. The helpers fix the arguments the tests do not vary: issue always asks for a code
 * for the same player, and redeem always passes true and an owner check that accepts. Refusals
 * arrive as Linking.Rejected, whose key and values, such as the seconds left, the tests assert.
 */
package dev.solvatia.linking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** The rules linking rests on: expiry, cooldown, attempts, session staleness and token owners. */
class LinkingRulesTest {
    @TempDir Path dir;
    private Instant now = Instant.parse("2026-01-01T00:00:00Z");
    /**
     * withZone returns the same clock, so the zone stays UTC, and instant reads now on every call,
     * so an assignment to now takes effect for Linking at once.
     */
    private final Clock clock = new Clock() {
        @Override public ZoneId getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(ZoneId zone) { return this; }
        @Override public Instant instant() { return now; }
    };
    private final Settings settings = Settings.read(Map.<String, Object>of("linking", Map.of("code-length", 8,
            "code-expiry-seconds", 120, "generation-cooldown-seconds", 30, "max-attempts", 2, "attempt-window-seconds", 60)), Map.of(), null);
    private final UUID steve = UUID.randomUUID();
    /**
     * Confirm tokens are bound to this actor string, and local:CONSOLE in the token test is a
     * different actor.
     */
    private final String actor = "mc:" + steve;
    private Store store;
    private Linking linking;

    @BeforeEach void open() throws Exception {
        store = new Store(dir.resolve("solvatia.db"));
        linking = new Linking(store, clock, new SecureRandom());
    }

    @AfterEach void close() throws Exception { store.close(); }

    private String issue() throws Exception { return linking.issue(steve, "Steve", 1, settings, false).code(); }

    private Store.Link redeem(String code, String discord) throws Exception {
        return linking.redeem(code, discord, "alice", settings, true, c -> true);
    }

    /**
     * Returns the thrown exception so the caller can assert its key and values; any other outcome
     * fails the test.
     */
    private static Linking.Rejected rejected(Executable call) { return assertThrows(Linking.Rejected.class, call); }

    @Test void codesExpireAndANewOneWaitsForTheCooldown() throws Exception {
        String code = issue();
        // Eight characters, from code-length, drawn from a set without I, O, 0 and 1.
        assertTrue(code.matches("[A-HJ-NP-Z2-9]{8}"), code);
        // The lookup ignores surrounding spaces and letter case.
        assertTrue(linking.inspect(" " + code.toLowerCase() + " ").isPresent());
        now = now.plusSeconds(10);
        Linking.Rejected cooldown = rejected(this::issue);
        assertEquals("link-cooldown", cooldown.key);
        // The cooldown is 30 seconds and 10 have passed, so 30 - 10 = 20 remain.
        assertEquals("20", cooldown.values.get("seconds"));
        // At +120 the code is exactly code-expiry-seconds old and is already refused, while the
        // cooldown has long passed, so a new code can be issued.
        now = now.plusSeconds(110);
        assertEquals("invalid-code", rejected(() -> redeem(code, "111")).key);
        assertTrue(linking.inspect(issue()).isPresent());
    }

    @Test void wrongCodesCountPerDiscordUserWithinTheWindow() throws Exception {
        String code = issue();
        // First failed attempt for Discord user 111, at +0.
        assertEquals("invalid-code", rejected(() -> redeem("AAAAAAAA", "111")).key);
        now = now.plusSeconds(30);
        assertEquals("invalid-code", rejected(() -> redeem("AAAAAAAA", "111")).key);
        // Two failures inside the 60-second window reach max-attempts, so even the right code is
        // refused before it is checked; the +0 failure leaves the window at +60, 30 seconds from
        // now.
        Linking.Rejected limited = rejected(() -> redeem(code, "111"));
        assertEquals("link-attempts", limited.key);
        assertEquals("30", limited.values.get("seconds"));
        // At +60 only the +30 failure still counts, and the code, 60 seconds old, is still live.
        // The refused attempt at +30 is not counted, or two attempts at +30 would block this
        // redeem.
        now = now.plusSeconds(30);
        assertEquals("Steve", redeem(code, "111").name());
    }

    @Test void leavingInvalidatingOrALostOwnerMakeCodesStale() throws Exception {
        String code = issue();
        linking.invalidate();
        assertTrue(linking.inspect(code).isEmpty());
        // invalidate also clears the cooldown: this issue comes at the same instant and succeeds.
        String next = issue();
        linking.leave(steve);
        assertTrue(linking.inspect(next).isEmpty());
        // leave drops the code but keeps the cooldown that issuing next started.
        assertEquals("link-cooldown", rejected(this::issue).key);
        now = now.plusSeconds(30);
        String last = issue();
        // With false where the helper passes true, the code is refused as invalid.
        assertEquals("invalid-code", rejected(() -> linking.redeem(last, "111", "alice", settings, false, c -> true)).key);
        // The owner check runs last, inside the write: failing it stores nothing and uses the code up.
        assertEquals("invalid-code", rejected(() -> linking.redeem(last, "111", "alice", settings, true, c -> false)).key);
        assertTrue(store.byUuid(steve).isEmpty());
        assertTrue(linking.inspect(last).isEmpty());
    }

    @Test void tokensServeOnlyTheirActorWhileLiveAndTheLinkUnchanged() throws Exception {
        Store.Link link = store.link(steve, "111", "Steve", now);
        // A token is bound to its actor, the exact link and the permission named here; the token
        // made the same way below is gone 30 seconds later.
        String token = linking.confirm(actor, link, "solvatia.unlink", "", 30);
        // 24 letters and digits.
        assertTrue(token.matches("[A-Za-z0-9]{24}"), token);
        // Another actor can neither see nor use the token.
        assertTrue(linking.pending(token, "local:CONSOLE").isEmpty());
        assertFalse(linking.remove(token, "local:CONSOLE", p -> true, c -> {}));
        // Refused by the permission check; after these two refusals the token no longer shows even
        // for its own actor.
        assertFalse(linking.remove(token, actor, p -> false, c -> {}));
        assertTrue(linking.pending(token, actor).isEmpty());
        String late = linking.confirm(actor, link, "solvatia.unlink", "", 30);
        now = now.plusSeconds(30);
        // A token is already dead at exactly 30 seconds old.
        assertTrue(linking.pending(late, actor).isEmpty());
        String audited = linking.confirm(actor, link, "solvatia.unlink", "", 30);
        // An exception from the last callback comes out of remove, and the link survives it, since
        // store.unlink below still finds it.
        assertThrows(CompletionException.class, () -> linking.remove(audited, actor, p -> true,
                c -> { throw new CompletionException(new IllegalStateException()); }));
        String stale = linking.confirm(actor, link, "solvatia.unlink", "", 30);
        assertTrue(store.unlink(link));
        // The link is made again with the same values and instant, yet the token made for the
        // removed one stays refused, so a token belongs to the exact link and not to its values.
        Store.Link again = store.link(steve, "111", "Steve", now);
        assertFalse(linking.remove(stale, actor, p -> true, c -> {}));
        // The predicate grants only the permission named at confirm, and that is enough for remove
        // to succeed and delete the link.
        assertTrue(linking.remove(linking.confirm(actor, again, "solvatia.unlink", "", 30), actor, "solvatia.unlink"::equals, c -> {}));
        assertTrue(store.byUuid(steve).isEmpty());
    }
}
