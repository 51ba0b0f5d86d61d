// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
