package dev.solvatia.boost;

import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;
import dev.solvatia.util.PluginThreads;

import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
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
        long rewardGeneration(String discord);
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
    private static final int MAX_SIGNALS = 4096;

    private final Host host;
    private final BoostStore store;
    private final Clock clock;
    private final Set<String> signals = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(
            PluginThreads.factory("SolvaTia-boosts"));
    /** Keeps at most one wake-up waiting in the worker's queue. */
    private final AtomicBoolean queued = new AtomicBoolean();
    private volatile boolean started;
    /** Set by each tick and refresh; the worker then sweeps once. */
    private volatile boolean sweep;
    /** The uuid after which the next page of links starts; only the worker uses it. */
    private String cursor = "";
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
        queue(discord);
        wake();
    }

    /**
     * Every 30 seconds a sweep retries what is owed and checks the next page of links, so boosts
     * are noticed also when member events are not delivered.
     */
    public void start() {
        if (closed) return;
        started = true;
        try { worker.scheduleWithFixedDelay(() -> { sweep = true; drain(); }, 0, 30, TimeUnit.SECONDS); }
        catch (RejectedExecutionException ignored) { }
    }

    /**
     * Never blocks: callers hold the bot's monitor, and it is also called after close. The bot
     * calls it when it connects or resumes, when events may have been missed, so a sweep follows.
     */
    public void refresh() { sweep = true; wake(); }

    private void wake() {
        if (!started || closed || !queued.compareAndSet(false, true)) return;
        try { worker.execute(() -> { queued.set(false); drain(); }); }
        catch (RejectedExecutionException e) { queued.set(false); }
    }

    private void queue(String discord) {
        if (signals.size() < MAX_SIGNALS) signals.add(discord);
    }

    /**
     * Signals wait while the bot is not ready; with boost rewards off they are dropped. A member
     * whose check fails is queued again and the others still run.
     */
    private void drain() {
        if (closed) return;
        try {
            if (!host.settings().boostRewards().enabled()) { signals.clear(); return; }
            if (!host.ready()) return;
            if (sweep) {
                sweep = false;
                // Members with open receipts are checked on every sweep: a link removed or a boost
                // ended while no signal could arrive is found there.
                store.openMembers().forEach(this::queue);
                List<Store.Link> page = host.linkedAfter(cursor, 100);
                page.forEach(link -> queue(link.discord()));
                cursor = page.size() < 100 ? "" : page.get(page.size() - 1).uuid().toString();
            }
            Exception failure = null;
            for (String discord : List.copyOf(signals)) {
                if (closed || !host.ready()) return;
                signals.remove(discord);
                try { reconcile(discord); }
                catch (Exception e) { queue(discord); failure = e; }
            }
            if (failure != null) throw failure;
        } catch (Exception e) {
            host.warning(e.toString());
        }
    }

    /**
     * Records what the member's boost and link owe, then runs the owed commands. Nothing is
     * recorded when the link moved while Discord was asked: that change signalled the member again.
     * Bots are never rewarded.
     */
    private void reconcile(String discord) throws Exception {
        Source source = host.link(discord);
        Membership member = host.freshMembership(discord);
        if (host.rewardGeneration(discord) != source.generation()) return;
        boolean boosting = source.link() != null && member.present() && !member.bot() && member.boostedSince() != null;
        store.record(discord, source.link(), boosting, clock.millis());
        for (BoostStore.Receipt receipt : store.owed(discord)) run(receipt, source.generation());
    }

    /**
     * The first command's guard marks the receipt done on the main thread just before it runs,
     * and only while the link is unchanged, so a stop falls before all of the commands or after
     * the mark and none runs twice. The other commands run only if that mark was made. A receipt
     * left unmarked stays owed and is tried again.
     */
    private void run(BoostStore.Receipt receipt, long generation) throws Exception {
        var settings = host.settings().boostRewards();
        List<String> commands = receipt.start() ? settings.commands() : settings.endCommands();
        if (commands.isEmpty()) { store.done(receipt, clock.millis()); return; }
        AtomicBoolean marked = new AtomicBoolean();
        List<CompletableFuture<Boolean>> runs = new ArrayList<>();
        for (int i = 0; i < commands.size(); i++) {
            boolean first = i == 0;
            runs.add(host.dispatch(commands.get(i).replace("{player}", receipt.name()).replace("{uuid}", receipt.uuid()), () -> {
                if (first) marked.set(mark(receipt, generation));
                return marked.get();
            }));
        }
        for (CompletableFuture<Boolean> run : runs) {
            try { run.get(); }
            catch (ExecutionException ignored) { }
        }
        if (!marked.get()) host.warning("Boost reward still owed");
    }

    private boolean mark(BoostStore.Receipt receipt, long generation) {
        try { return host.rewardGeneration(receipt.discord()) == generation && store.done(receipt, clock.millis()); }
        catch (SQLException e) { return false; }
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
