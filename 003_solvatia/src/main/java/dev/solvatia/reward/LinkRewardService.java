package dev.solvatia.reward;

import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;
import dev.solvatia.util.PluginThreads;

import java.time.Clock;
import java.util.concurrent.CompletableFuture;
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
    }

    /** With rewards off, or once closed, a link completes at once with nothing to run. */
    public CompletableFuture<Void> afterLinked(Store.Link link) {
        if (closed || !host.settings().linkRewards().enabled()) return CompletableFuture.completedFuture(null);
        try { return CompletableFuture.runAsync(() -> deliver(link), worker); }
        catch (RejectedExecutionException e) { return CompletableFuture.failedFuture(e); }
    }

    private void deliver(Store.Link link) {
        throw new UnsupportedOperationException("issue 11");
    }

    public boolean healthy() { return store.healthy(); }

    /** Runs before the plugin stops taking main-thread work, so a reward under way may finish. */
    public void close() {
        closed = true;
        worker.shutdown();
        try { if (!worker.awaitTermination(2, TimeUnit.SECONDS)) worker.shutdownNow(); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); worker.shutdownNow(); }
    }
}
