package dev.solvatia.roles;

import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;
import dev.solvatia.util.PluginThreads;

import java.sql.SQLException;
import java.time.Clock;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Keeps the managed Discord roles of linked members in line with their groups. Targets are queued
 * in the store; one worker thread takes the due ones.
 */
public final class RoleEngine {
    /** Reaches members' roles in the guild. */
    public interface Transport {
        /** True while the bot is connected to the guild the settings name. */
        boolean ready();
    }

    private final Store store;
    private final Supplier<Settings> settings;
    private final Transport transport;
    private final Clock clock;
    private final Consumer<Throwable> errors;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(
            PluginThreads.factory("SolvaTia-roles"));
    /** Keeps at most one wake-up waiting in the worker's queue. */
    private final AtomicBoolean queued = new AtomicBoolean();
    private volatile GroupProvider provider;
    private volatile String failure = "";
    private volatile boolean started;
    private volatile boolean closed;

    public RoleEngine(Store store, Supplier<Settings> settings, GroupProvider provider, Transport transport,
                      Clock clock, Consumer<Throwable> errors) {
        this.store = store;
        this.settings = settings;
        this.provider = provider;
        this.transport = transport;
        this.clock = clock;
        this.errors = errors;
    }

    /**
     * Refuses settings the engine cannot apply. Role sync that is off needs nothing, and while the
     * bot is not connected the roles cannot be checked against the guild.
     */
    public void validateSettings(Settings next) throws Exception {
        if (!next.roleSync().enabled() || !transport.ready()) return;
        throw new UnsupportedOperationException("issue 9");
    }

    /** Due targets are taken every 5 seconds, and at once after refresh or a queued target. */
    public void start() {
        if (closed) return;
        started = true;
        try { worker.scheduleWithFixedDelay(this::work, 0, 5, TimeUnit.SECONDS); }
        catch (RejectedExecutionException ignored) { }
    }

    /** Never blocks: callers may hold the bot's monitor, and it is also called after close. */
    public void refresh() {
        if (!started || closed || !queued.compareAndSet(false, true)) return;
        try { worker.execute(() -> { queued.set(false); work(); }); }
        catch (RejectedExecutionException e) { queued.set(false); }
    }

    /** Called on the primary thread, so the store is only read on the worker. */
    public void enqueue(UUID uuid) {
        later(() -> { Optional<Store.Link> link = store.byUuid(uuid); if (link.isPresent()) queue(link.get().discord()); return null; });
    }

    public void enqueueMember(String discord) {
        later(() -> { queue(discord); return null; });
    }

    public void requestSweep() {
        if (settings.get().roleSync().enabled()) throw new UnsupportedOperationException("issue 9");
    }

    public void provider(GroupProvider next) {
        provider = next;
        refresh();
    }

    /** Empty while role sync can run; otherwise why it waits or failed last. */
    public String failure() {
        return provider.available() ? failure : "provider-unavailable";
    }

    private void queue(String discord) throws SQLException {
        Settings s = settings.get();
        if (!s.roleSync().enabled() || s.guild().isEmpty()) return;
        store.roleQueue(s.guild(), discord, clock.instant(), false, 0);
        refresh();
    }

    private void later(Callable<Void> task) {
        if (closed) return;
        try {
            worker.execute(() -> {
                try { task.call(); } catch (Exception e) { errors.accept(e); }
            });
        } catch (RejectedExecutionException ignored) { }
    }

    /**
     * With role sync off only cleanup targets are taken. Nothing is taken while the bot is not
     * ready, so queued targets wait for it.
     */
    private void work() {
        if (closed) return;
        try {
            Settings s = settings.get();
            if (!transport.ready()) return;
            Optional<Store.RoleTarget> next = store.roleNext(clock.instant(), s.roleSync().enabled(), s.guild());
            if (next.isPresent()) apply(next.get());
            failure = "";
        } catch (Exception e) {
            failure = e.getClass().getSimpleName();
            errors.accept(e);
        }
    }

    private void apply(Store.RoleTarget target) throws Exception {
        throw new UnsupportedOperationException("issue 9");
    }

    /** Runs after the plugin stopped taking io and main-thread work; a step under way gets 2 seconds. */
    public void close() {
        closed = true;
        worker.shutdownNow();
        try { worker.awaitTermination(2, TimeUnit.SECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
