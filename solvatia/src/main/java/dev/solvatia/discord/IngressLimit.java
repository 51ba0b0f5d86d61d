package dev.solvatia.discord;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Admits at most limit requests per key within any window of the given seconds. Only admitted
 * requests count, so callers make their other checks first. At most 4096 keys are tracked; while
 * that many are active, new keys are refused. Safe from any thread.
 */
public final class IngressLimit {
    private static final int MAX_KEYS = 4096;
    private final Clock clock;
    private final int limit;
    private final Duration window;
    private final Map<String, Deque<Instant>> admitted = new HashMap<>();

    /** One request per key every 2 seconds, so a quick repeat is refused. */
    public IngressLimit(Clock clock) {
        this(clock, 1, 2);
    }

    public IngressLimit(Clock clock, int limit, int seconds) {
        this.clock = clock;
        this.limit = limit;
        this.window = Duration.ofSeconds(seconds);
    }

    public synchronized boolean admit(String key) {
        Instant now = clock.instant();
        Deque<Instant> times = admitted.get(key);
        if (times == null) {
            if (admitted.size() >= MAX_KEYS) {
                admitted.values().removeIf(old -> prune(old, now).isEmpty());
                if (admitted.size() >= MAX_KEYS) return false;
            }
            times = new ArrayDeque<>();
            admitted.put(key, times);
        }
        if (prune(times, now).size() >= limit) return false;
        times.addLast(now);
        return true;
    }

    public synchronized void clear() {
        admitted.clear();
    }

    private Deque<Instant> prune(Deque<Instant> times, Instant now) {
        while (!times.isEmpty() && !now.isBefore(times.peekFirst().plus(window))) times.removeFirst();
        return times;
    }
}
