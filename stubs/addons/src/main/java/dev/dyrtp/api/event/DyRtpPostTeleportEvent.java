// Stand-in for the companion plugin DyRTP (stubs/addons): a random teleport was completed.
package dev.dyrtp.api.event;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class DyRtpPostTeleportEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final Location location;

    public DyRtpPostTeleportEvent(Player player, Location location) {
        this.player = player;
        this.location = location;
    }

    public Player getPlayer() { return player; }

    public Location getLocation() { return location; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
