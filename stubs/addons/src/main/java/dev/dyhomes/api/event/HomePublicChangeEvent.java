// Stand-in for the companion plugin DyHomes (stubs/addons): a home was made public or private.
package dev.dyhomes.api.event;

import dev.dyhomes.api.Home;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class HomePublicChangeEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Home home;

    /** The home as it is after the change. */
    public HomePublicChangeEvent(Home home) { this.home = home; }

    public Home getHome() { return home; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
