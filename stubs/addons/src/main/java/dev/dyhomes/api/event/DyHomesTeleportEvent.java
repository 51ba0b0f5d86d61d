// Stand-in for the companion plugin DyHomes (stubs/addons): a player teleported to a home or warp.
package dev.dyhomes.api.event;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class DyHomesTeleportEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    public enum Kind { HOME, WARP }

    private final Player player;
    private final Location destination;
    private final Kind kind;
    private final String name;

    public DyHomesTeleportEvent(Player player, Location destination, Kind kind, String name) {
        this.player = player;
        this.destination = destination;
        this.kind = kind;
        this.name = name;
    }

    public Player getPlayer() { return player; }

    public Location getDestination() { return destination; }

    public Kind getKind() { return kind; }

    public String getName() { return name; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
