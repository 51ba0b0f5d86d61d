// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
    int getTaskId();

    Plugin getOwner();

    boolean isCancelled();

    /** The task will not run again; a run in progress finishes. */
    void cancel();
}
