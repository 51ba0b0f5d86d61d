// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Delays and periods are in ticks (20 a second). Scheduling for a disabled plugin throws IllegalStateException. */
public interface BukkitScheduler {
    /** Runs on the primary thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task) throws IllegalArgumentException;

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) throws IllegalArgumentException;

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) throws IllegalArgumentException;

    /** Runs off the primary thread, on the server's pool. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) throws IllegalArgumentException;

    void cancelTasks(Plugin plugin);
}
