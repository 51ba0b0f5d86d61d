package dev.solvatia.linking;

import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Holds the link codes and unlink confirmations in memory; the links themselves are in the Store.
 * Calls come from the io worker, except invalidate, which any thread may call and which never
 * waits.
 */
public final class Linking {
    /** Code letters leave out 0, O, 1 and I, which are easily mistyped. */
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /** Tokens go into button ids and a clickable command, so they are letters and digits only. */
    private static final String TOKEN_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int TOKEN_LENGTH = 24;

    /** A code issued to a player in one session. generation ties it to the invalidate count. */
    public record Code(String code, UUID uuid, String name, long session, Instant expires, long generation) {
    }

    /** The issued code and the seconds it stays valid. */
    public record Issued(String code, int seconds) {
    }

    /** An unlink waiting for confirmation by the actor that asked for it. */
    public record Confirmation(String token, String actor, Store.Link target, String permission,
                               String reason, Instant expires, long generation) {
    }

    /** A refusal shown to the user: a message key and its placeholder values. */
    public static final class Rejected extends Exception {
        public final String key;
        public final Map<String, String> values;

        public Rejected(String key) {
            this(key, Map.of());
        }

        public Rejected(String key, Map<String, String> values) {
            super(key);
            this.key = key;
            this.values = Map.copyOf(values);
        }
    }

    private final Store store;
    private final Clock clock;
    private final SecureRandom random;
    /** Bumped by invalidate; codes and confirmations from an older value are dead. */
    private final AtomicLong generation = new AtomicLong();
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    /** When each player may ask for the next code. */
    private final Map<UUID, Instant> nextIssue = new ConcurrentHashMap<>();
    /** For each Discord user, when each of their recent wrong tries leaves the attempt window. */
    private final Map<String, Deque<Instant>> failures = new ConcurrentHashMap<>();
    private final Map<String, Confirmation> confirmations = new ConcurrentHashMap<>();

    public Linking(Store store, Clock clock, SecureRandom random) {
        this.store = store;
        this.clock = clock;
        this.random = random;
    }

    /**
     * Issues a new code for the player's session, replacing any older one. botUsable is not
     * consulted: a code issued while the bot is offline can be redeemed once it connects.
     */
    public Issued issue(UUID uuid, String playerName, long session, Settings settings, boolean botUsable)
            throws Rejected, SQLException {
        if (!settings.linking()) throw new Rejected("linking-disabled");
        Optional<Store.Link> linked = store.byUuid(uuid);
        if (linked.isPresent()) throw new Rejected("already-linked", Map.of("name", linked.get().name()));
        Instant now = clock.instant();
        Instant next = nextIssue.get(uuid);
        if (next != null && now.isBefore(next))
            throw new Rejected("link-cooldown", Map.of("seconds", Long.toString(secondsUntil(now, next))));
        String value;
        do value = random(CODE_ALPHABET, settings.codeLength()); while (codes.containsKey(value));
        codes.values().removeIf(code -> code.uuid().equals(uuid));
        codes.put(value, new Code(value, uuid, playerName, session,
                now.plusSeconds(settings.codeExpiry()), generation.get()));
        nextIssue.put(uuid, now.plusSeconds(settings.cooldown()));
        return new Issued(value, settings.codeExpiry());
    }

    /** Finds a live code without using it up. Case and surrounding spaces are ignored. */
    public Optional<Code> inspect(String code) {
        return Optional.ofNullable(codes.get(normal(code))).filter(this::live);
    }

    /**
     * Uses up the code and stores the link. Wrong codes count against the Discord user's attempts
     * in the window; once settings.attempts() are used, every try is refused until the oldest
     * leaves the window. valid is checked last, inside the store's transaction, so a change in
     * between rejects the link.
     */
    public Store.Link redeem(String code, String discordId, String discordName, Settings settings,
                             boolean sessionAlive, Predicate<Code> valid) throws Rejected, SQLException {
        if (!settings.linking()) throw new Rejected("linking-disabled");
        Instant now = clock.instant();
        Deque<Instant> tries = failures.computeIfAbsent(discordId, id -> new ConcurrentLinkedDeque<>());
        tries.removeIf(until -> !now.isBefore(until));
        if (tries.size() >= settings.attempts()) {
            Instant first = tries.stream().min(Instant::compareTo).orElse(now);
            throw new Rejected("link-attempts", Map.of("seconds", Long.toString(secondsUntil(now, first))));
        }
        Code found = inspect(code).orElse(null);
        if (found == null) {
            tries.addLast(now.plusSeconds(settings.attemptWindow()));
            throw new Rejected("invalid-code");
        }
        if (!sessionAlive) throw new Rejected("invalid-code");
        Optional<Store.Link> own = store.byDiscord(discordId);
        if (own.isPresent()) throw new Rejected("already-linked", Map.of("name", own.get().name()));
        Optional<Store.Link> taken = store.byUuid(found.uuid());
        if (taken.isPresent()) {
            codes.remove(found.code(), found);
            throw new Rejected("already-linked", Map.of("name", taken.get().name()));
        }
        // The code is used up before the write, so it links at most once whatever the outcome.
        if (!codes.remove(found.code(), found)) throw new Rejected("invalid-code");
        try {
            Store.Link link = store.link(found.uuid(), discordId, found.name(), discordName, now,
                    () -> live(found) && valid.test(found));
            failures.remove(discordId);
            return link;
        } catch (Store.Revoked revoked) {
            throw new Rejected("invalid-code");
        }
    }

    /**
     * Creates an unlink confirmation bound to actor and returns its token. An actor has at most
     * one: a new request replaces the older one.
     */
    public String confirm(String actor, Store.Link target, String permission, String reason, int timeoutSeconds) {
        Instant now = clock.instant();
        confirmations.values().removeIf(c -> c.actor().equals(actor) || !now.isBefore(c.expires()));
        String token;
        do token = random(TOKEN_ALPHABET, TOKEN_LENGTH); while (confirmations.containsKey(token));
        confirmations.put(token, new Confirmation(token, actor, target, permission, reason,
                now.plusSeconds(timeoutSeconds), generation.get()));
        return token;
    }

    /** Finds a live confirmation without using it up; only its own actor finds it. */
    public Optional<Confirmation> pending(String token, String actor) {
        return Optional.ofNullable(confirmations.get(token))
                .filter(c -> c.actor().equals(actor) && live(c));
    }

    /**
     * Uses up the token and removes the link. False when the token is not the actor's or not
     * live, when permitted refuses the confirmation's permission, or when the link changed since
     * the confirmation was made. beforeRemove runs just before the removal; if it throws, the
     * link stays.
     */
    public boolean remove(String token, String actor, Predicate<String> permitted,
                          Consumer<Confirmation> beforeRemove) throws SQLException {
        Confirmation confirmation = pending(token, actor).orElse(null);
        if (confirmation == null || !confirmations.remove(token, confirmation)) return false;
        if (!permitted.test(confirmation.permission())) return false;
        Optional<Store.Link> current = store.byUuid(confirmation.target().uuid());
        if (current.isEmpty() || !current.get().version().equals(confirmation.target().version())) return false;
        beforeRemove.accept(confirmation);
        return store.unlink(confirmation.target());
    }

    public void cancel(String actor) {
        confirmations.values().removeIf(c -> c.actor().equals(actor));
    }

    /** Drops a departed player's codes and confirmations; their cooldown stays. */
    public void leave(UUID uuid) {
        codes.values().removeIf(code -> code.uuid().equals(uuid));
        cancel("mc:" + uuid);
    }

    /** Purges what has expired. */
    public void cleanup() {
        Instant now = clock.instant();
        codes.values().removeIf(code -> !live(code));
        confirmations.values().removeIf(c -> !live(c));
        nextIssue.values().removeIf(until -> !now.isBefore(until));
        failures.values().removeIf(tries -> {
            tries.removeIf(until -> !now.isBefore(until));
            return tries.isEmpty();
        });
    }

    /**
     * Kills every outstanding code and confirmation, and lifts the cooldowns so that players can
     * ask for a new code at once. Attempt counts stay.
     */
    public void invalidate() {
        generation.incrementAndGet();
        codes.clear();
        confirmations.clear();
        nextIssue.clear();
    }

    private boolean live(Code code) {
        return code.generation() == generation.get() && clock.instant().isBefore(code.expires());
    }

    private boolean live(Confirmation confirmation) {
        return confirmation.generation() == generation.get() && clock.instant().isBefore(confirmation.expires());
    }

    private static String normal(String code) {
        return code == null ? "" : code.strip().toUpperCase(Locale.ROOT);
    }

    /** Whole seconds, rounded up, and at least 1. */
    private static long secondsUntil(Instant now, Instant until) {
        return Math.max(1L, (Duration.between(now, until).toMillis() + 999L) / 1000L);
    }

    private String random(String alphabet, int length) {
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) out.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return out.toString();
    }
}
