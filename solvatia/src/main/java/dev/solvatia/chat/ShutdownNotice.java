package dev.solvatia.chat;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.bukkit.Server;

/** The "server stopping" notice sent while the plugin is disabled. */
public final class ShutdownNotice {
    private ShutdownNotice() {}

    /**
     * True when the whole server is stopping, as a server that has isStopping() reports it. A
     * server without it is taken to be stopping, since a plugin is rarely disabled otherwise.
     */
    public static boolean stopping(Server server) {
        try {
            Object value = server.getClass().getMethod("isStopping").invoke(server);
            return !(value instanceof Boolean stopping) || stopping;
        } catch (ReflectiveOperationException | RuntimeException unknown) {
            return true;
        }
    }

    /**
     * Starts the notice and waits for it at most budgetMillis. True only when it completed
     * normally in time; one still running then is cancelled. Never throws.
     */
    public static boolean send(boolean stopping, boolean ready, Supplier<? extends CompletableFuture<?>> notice,
                               long budgetMillis) {
        if (!stopping || !ready) return false;
        CompletableFuture<?> future = null;
        try {
            future = notice.get();
            future.get(budgetMillis, TimeUnit.MILLISECONDS);
            return true;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException | TimeoutException | RuntimeException failed) {
            return false;
        } finally {
            if (future != null && !future.isDone()) future.cancel(true);
        }
    }
}
