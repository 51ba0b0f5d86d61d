package dev.solvatia.util;

import org.bukkit.plugin.Plugin;

/** Repeating timers on the server's main (global) thread. */
public final class Tasks {
    public interface Task {
        void cancel();
    }

    private final Plugin plugin;

    public Tasks(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Runs task on the main thread every periodTicks ticks, after delayTicks ticks. */
    public Task globalTimer(Runnable task, long delayTicks, long periodTicks) {
        return plugin.getServer().getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks)::cancel;
    }
}
