package dev.solvatia.reward;

import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;
import dev.solvatia.util.PluginThreads;

import java.sql.SQLException;
import java.time.Clock;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Runs the first-link reward commands. Nothing starts or refreshes it, so settings are read at
 * each link.
 */
public final class LinkRewardService {
    /** What the service needs from the plugin. */
    public interface Host {
        Settings settings();
        /** The link store, for first-link eligibility and link snapshots. */
        Store links();
        void onMain(Runnable action);
        /** Runs a console command; main thread only. */
        void dispatch(String command);
        void error(Throwable failure);
    }

    private final Host host;
    private final LinkRewardStore store;
    private final Clock clock;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(PluginThreads.factory("SolvaTia-rewards"));
    private volatile boolean closed;

    public LinkRewardService(Host host, LinkRewardStore store, Clock clock) {
        this.host = host;
        this.store = store;
        this.clock = clock;
        // Rewards still owed when the server last stopped are paid now; nothing else starts it.
        drain().exceptionally(e -> { host.error(e); return null; });
    }

    /**
     * With rewards on, an eligible link's reward is recorded as owed at once on the caller's
     * thread, also while closing, so a stop before its commands run leaves it to the next start.
     * Every owed reward is then tried again.
     */
    public CompletableFuture<Void> afterLinked(Store.Link link) {
        if (!host.settings().linkRewards().enabled()) return CompletableFuture.completedFuture(null);
        try { if (host.links().firstRewardEligible(link)) store.owe(link, clock.millis()); }
        catch (SQLException e) { return CompletableFuture.failedFuture(e); }
        return drain();
    }

    private CompletableFuture<Void> drain() {
        if (closed) return CompletableFuture.completedFuture(null);
        try { return CompletableFuture.runAsync(this::deliver, worker); }
        catch (RejectedExecutionException e) { return CompletableFuture.failedFuture(e); }
    }

    /**
     * Hands each owed reward whose link row is still the one rewarded to the main thread. A reward
     * whose link was removed first stays owed and is never paid, as a relink gets a new version.
     */
    private void deliver() {
        if (!host.settings().linkRewards().enabled()) return;
        try {
            for (var owed : store.pending().entrySet()) {
                Store.LinkSnapshot snapshot = host.links().rewardSnapshot(owed.getValue());
                Optional<Store.Link> link = snapshot.link().filter(l -> l.version().equals(owed.getKey()));
                if (link.isPresent()) host.onMain(() -> run(link.get(), snapshot.generation()));
            }
        } catch (SQLException e) { throw new CompletionException(e); }
    }

    /**
     * Runs only while the link is unchanged since it was read and its reward is still owed. The
     * receipt turns delivered in the same main-thread task, just before the commands run, so a
     * stop falls before both or after both and a second hand-off finds nothing owed.
     */
    private void run(Store.Link link, long generation) {
        try {
            if (host.links().rewardGeneration(link.discord()) != generation
                    || !store.deliver(link.version(), clock.millis())) return;
        } catch (SQLException e) { host.error(e); return; }
        for (String command : host.settings().linkRewards().commands()) {
            try { host.dispatch(command.replace("{player}", link.name()).replace("{uuid}", link.uuid().toString())); }
            catch (RuntimeException e) { host.error(e); }
        }
    }

    public boolean healthy() { return store.healthy(); }

    /** Rewards not yet run stay owed to the next start. */
    public void close() {
        closed = true;
        worker.shutdown();
        try { if (!worker.awaitTermination(2, TimeUnit.SECONDS)) worker.shutdownNow(); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); worker.shutdownNow(); }
    }
}
