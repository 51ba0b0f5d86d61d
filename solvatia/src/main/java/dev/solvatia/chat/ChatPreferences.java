package dev.solvatia.chat;

import dev.solvatia.storage.Store;
import dev.solvatia.util.PluginThreads;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Each player's chat choices, in their own SQLite file. The file is opened, read and written on
 * one worker thread; the main thread reads the cache through peek and never waits. A player
 * without a row sees Discord chat.
 */
public final class ChatPreferences implements AutoCloseable {
    /** inbound: Discord chat is shown to the player in game. */
    public record Preference(boolean inbound) {
    }

    private final Path file;
    private final Map<UUID, Preference> cache = new ConcurrentHashMap<>();
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor(PluginThreads.factory("SolvaTia-chat-preferences"));
    /** Touched only on the worker, and by close once the worker has stopped. */
    private Connection db;

    public ChatPreferences(Path file) {
        this.file = file;
    }

    /** The player's choices, from the cache or read on the worker. */
    public CompletableFuture<Preference> get(UUID uuid) {
        Preference cached = cache.get(uuid);
        if (cached != null) return CompletableFuture.completedFuture(cached);
        return run(() -> {
            Preference read = read(uuid);
            cache.put(uuid, read);
            return read;
        });
    }

    /** Stores one choice; "inbound" is the only key, another fails with IllegalArgumentException. */
    public CompletableFuture<Preference> set(UUID uuid, String key, boolean enabled) {
        if (!key.equals("inbound")) return CompletableFuture.failedFuture(new IllegalArgumentException(key));
        return run(() -> {
            Preference after = new Preference(enabled);
            try (PreparedStatement s = db().prepareStatement("""
                    INSERT INTO chat_preferences VALUES(?,?)
                    ON CONFLICT(uuid) DO UPDATE SET inbound=excluded.inbound""")) {
                s.setString(1, uuid.toString());
                s.setInt(2, enabled ? 1 : 0);
                s.executeUpdate();
            }
            cache.put(uuid, after);
            return after;
        });
    }

    /** The cached choices, or null while they are not loaded. */
    public Preference peek(UUID uuid) {
        return cache.get(uuid);
    }

    public void leave(UUID uuid) {
        cache.remove(uuid);
    }

    /** Lets queued writes finish for up to 2 seconds, then closes the file. */
    @Override public void close() {
        worker.shutdown();
        try {
            if (!worker.awaitTermination(2, TimeUnit.SECONDS)) worker.shutdownNow();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            worker.shutdownNow();
        }
        try {
            if (db != null) db.close();
        } catch (SQLException ignored) {
            // Nothing is left to write.
        }
    }

    private Preference read(UUID uuid) throws Exception {
        try (PreparedStatement s = db().prepareStatement("SELECT inbound FROM chat_preferences WHERE uuid=?")) {
            s.setString(1, uuid.toString());
            try (var r = s.executeQuery()) {
                return r.next() ? new Preference(r.getInt(1) == 1) : new Preference(true);
            }
        }
    }

    private Connection db() throws Exception {
        if (db == null) db = Store.open(file, """
                CREATE TABLE IF NOT EXISTS chat_preferences(uuid TEXT PRIMARY KEY,
                inbound INTEGER NOT NULL)""");
        return db;
    }

    private <T> CompletableFuture<T> run(Callable<T> action) {
        CompletableFuture<T> result = new CompletableFuture<>();
        try {
            worker.execute(() -> {
                try { result.complete(action.call()); } catch (Throwable e) { result.completeExceptionally(e); }
            });
        } catch (RejectedExecutionException closed) {
            result.completeExceptionally(closed);
        }
        return result;
    }
}
