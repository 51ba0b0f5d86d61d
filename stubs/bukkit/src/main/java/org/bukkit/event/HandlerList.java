// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event class, ordered by priority. */
public class HandlerList {
    private static final List<HandlerList> allLists = new ArrayList<>();

    private final EnumMap<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);
    private volatile RegisteredListener[] handlers;

    public HandlerList() {
        for (EventPriority priority : EventPriority.values()) slots.put(priority, new ArrayList<>());
        synchronized (allLists) { allLists.add(this); }
    }

    public synchronized void register(RegisteredListener listener) {
        // Unlike Bukkit, which throws IllegalStateException for a listener already registered,
        // this stub adds the duplicate, so it runs twice.
        slots.get(listener.getPriority()).add(listener);
        handlers = null;
    }

    public synchronized void unregister(Plugin plugin) {
        for (List<RegisteredListener> list : slots.values()) list.removeIf(l -> l.getPlugin().equals(plugin));
        handlers = null;
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (allLists) { for (HandlerList list : allLists) list.unregister(plugin); }
    }

    public synchronized void unregister(Listener listener) {
        for (List<RegisteredListener> list : slots.values()) list.removeIf(l -> l.getListener() == listener);
        handlers = null;
    }

    public static void unregisterAll(Listener listener) {
        synchronized (allLists) { for (HandlerList list : allLists) list.unregister(listener); }
    }

    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] baked = handlers;
        if (baked != null) return baked;
        synchronized (this) {
            List<RegisteredListener> all = new ArrayList<>();
            for (List<RegisteredListener> list : slots.values()) all.addAll(list);
            handlers = all.toArray(new RegisteredListener[0]);
            return handlers;
        }
    }
}
