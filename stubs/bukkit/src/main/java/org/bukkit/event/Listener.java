// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods receive events. */
public interface Listener {
}
