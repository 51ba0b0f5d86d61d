// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package dev.solvatia.stubs.bukkit;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks run at the tick they are due, on the primary thread or, for asynchronous ones, on a pool.
 * A task scheduled during a tick runs at the next tick at the earliest.
 */
final class Scheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final Map<Integer, Task> live = new ConcurrentHashMap<>();
    private final Queue<Task> pending = new ConcurrentLinkedQueue<>();
    /** Touched only by the primary thread. */
    private final PriorityQueue<Task> due = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Craft Scheduler Thread - " + threads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable body;
        final long period;
        final boolean async;
        long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long delay, long period, boolean async) {
            this.id = ids.incrementAndGet();
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.async = async;
            this.nextRun = currentTick + Math.max(0, delay);
        }

        void run() {
            try {
                body.run();
            } catch (Throwable e) {
                owner.getLogger().log(Level.WARNING, String.format("Task #%s for %s generated an exception",
                        id, owner.getDescription().getFullName()), e);
            }
        }

        @Override public int getTaskId() { return id; }

        @Override public Plugin getOwner() { return owner; }

        @Override public boolean isCancelled() { return cancelled; }

        @Override public void cancel() {
            cancelled = true;
            live.remove(id);
        }
    }

    private Task schedule(Plugin plugin, Runnable body, long delay, long period, boolean async) {
        // A null plugin or task gives NullPointerException in this stub, while a real Bukkit
        // server rejects it with IllegalArgumentException.
        Objects.requireNonNull(plugin, "Plugin cannot be null");
        Objects.requireNonNull(body, "Task cannot be null");
        // A disabled plugin gets IllegalStateException here, while a real Bukkit server throws
        // IllegalPluginAccessException, which is not an IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, body, delay, period, async);
        live.put(task.id, task);
        pending.add(task);
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1, false); }

    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1, false); }

    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period makes the task repeat every tick here, while a real Bukkit server runs
        // it once; both turn a period of 0 into 1.
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1, true); }

    @Override public void cancelTasks(Plugin plugin) {
        live.values().forEach(task -> { if (task.owner.equals(plugin)) task.cancel(); });
    }

    /** Runs what is due at this tick; called by the primary thread once a tick. */
    void heartbeat(long tick) {
        currentTick = tick;
        for (Task task; (task = pending.poll()) != null; ) due.add(task);
        while (!due.isEmpty() && due.peek().nextRun <= tick) {
            Task task = due.poll();
            if (task.cancelled) continue;
            if (task.async) pool.execute(task::run);
            else task.run();
            if (task.period > 0 && !task.cancelled) {
                task.nextRun = tick + task.period;
                pending.add(task);
            } else {
                live.remove(task.id);
            }
        }
    }

    /** Lets running asynchronous tasks finish for a moment, then interrupts them. */
    void shutdown() {
        pool.shutdown();
        try {
            if (!pool.awaitTermination(2, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            pool.shutdownNow();
        }
    }
}
