// Stand-in for the companion plugin DyHomes (stubs/addons): a warp was created, moved or deleted.
package dev.dyhomes.api.event;

import dev.dyhomes.api.Warp;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class WarpChangeEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Warp warp;
    private final CommandSender sender;
    private final boolean created;
    private final boolean deleted;

    public WarpChangeEvent(Warp warp, CommandSender sender, boolean created, boolean deleted) {
        this.warp = warp;
        this.sender = sender;
        this.created = created;
        this.deleted = deleted;
    }

    public Warp getWarp() { return warp; }

    public CommandSender getSender() { return sender; }

    public boolean isCreated() { return created; }

    public boolean isDeleted() { return deleted; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
