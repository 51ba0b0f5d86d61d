package dev.solvatia.boost;

import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;
import dev.solvatia.util.PluginThreads;

import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Runs the boost reward commands of linked members. Member and link changes arrive as signals;
 * one worker thread reconciles the signalled members and retries what is still owed.
 */
public final class BoostBridge {
    /** What the bridge needs from the plugin, its bot and its store. */
    public interface Host {
        Settings settings();
        long botGeneration();
        boolean ready();
        Source link(String discord) throws Exception;
        long linkGeneration();
        long linkGeneration(String discord);
        List<Store.Link> linkedAfter(String cursor, int limit) throws Exception;
        Membership freshMembership(String discord) throws Exception;
        CompletableFuture<Boolean> dispatch(String command, BooleanSupplier guard);
        void warning(String message);
    }

    /** A null link means the member is not linked. */
    public record Source(Store.Link link, long generation) {}

    /** boostedSince is null while the member does not boost. */
    public record Membership(boolean present, boolean bot, Instant boostedSince) {}

    /** Signals held at most; more are dropped until the worker catches up. */
    private static final int SIGNALS = 4096;

    private final Host host;
    private final BoostStore store;
    private final Clock clock;
    private final Set<String> signals = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(
            PluginThreads.factory("SolvaTia-boosts"));
    /** Keeps at most one wake-up waiting in the worker's queue. */
    private final AtomicBoolean queued = new AtomicBoolean();
    private volatile boolean started;
    private volatile boolean closed;

    public BoostBridge(Host host, BoostStore store, Clock clock) {
        this.host = host;
        this.store = store;
        this.clock = clock;
    }

    /**
     * Called under the store lock and on JDA threads, so it only records the id and wakes the
     * worker. Signals are dropped while boost rewards are off.
     */
    public void signal(String discord) {
        if (closed || !host.settings().boostRewards().enabled()) return;
        if (signals.size() < SIGNALS) signals.add(discord);
        wake();
    }

    /** Work is retried every 30 seconds, also for members whose events are not delivered. */
    public void start() {
        if (closed) return;
        started = true;
        try { worker.scheduleWithFixedDelay(this::drain, 0, 30, TimeUnit.SECONDS); }
        catch (RejectedExecutionException ignored) { }
    }

    /** Never blocks: callers hold the bot's monitor, and it is also called after close. */
    public void refresh() { wake(); }

    private void wake() {
        if (!started || closed || !queued.compareAndSet(false, true)) return;
        try { worker.execute(() -> { queued.set(false); drain(); }); }
        catch (RejectedExecutionException e) { queued.set(false); }
    }

    /** Signals wait while the bot is not ready; with boost rewards off they are dropped. */
    private void drain() {
        if (closed) return;
        try {
            if (!host.settings().boostRewards().enabled()) { signals.clear(); return; }
            if (!host.ready()) return;
            for (String discord : List.copyOf(signals)) {
                if (closed) return;
                signals.remove(discord);
                reconcile(discord);
            }
        } catch (Exception e) {
            host.warning(e.toString());
        }
    }

    private void reconcile(String discord) throws Exception {
        throw new UnsupportedOperationException("issue 10");
    }

    public boolean healthy() { return store.healthy(); }

    /** Rewards still owed; a store that cannot be read counts none and reports itself unhealthy. */
    public int pending() {
        try { return store.pending(); }
        catch (SQLException e) { return 0; }
    }

    /**
     * Runs before the plugin stops taking main-thread work, so a reward being dispatched gets up
     * to two seconds to finish.
     */
    public void close() {
        closed = true;
        worker.shutdown();
        try { if (!worker.awaitTermination(2, TimeUnit.SECONDS)) worker.shutdownNow(); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); worker.shutdownNow(); }
    }
}
