// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit.event;

/** Every concrete event also has a static getHandlerList(). */
public abstract class Event {
    private final boolean async;

    public Event() { this(false); }

    /** An asynchronous event is called off the primary thread. */
    public Event(boolean isAsync) { this.async = isAsync; }

    public String getEventName() { return getClass().getSimpleName(); }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() { return async; }
}
