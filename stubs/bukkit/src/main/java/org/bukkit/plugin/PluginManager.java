// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every {@link org.bukkit.event.EventHandler} method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
            Plugin plugin, boolean ignoreCancelled);

    void callEvent(Event event) throws IllegalStateException;

    Plugin[] getPlugins();

    /** The plugin with this name, or null. */
    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);
}
