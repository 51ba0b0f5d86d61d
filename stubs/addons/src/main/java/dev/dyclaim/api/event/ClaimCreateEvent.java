// Stand-in for the companion plugin DyClaim (stubs/addons): a chunk was claimed.
package dev.dyclaim.api.event;

import dev.dyclaim.api.Claim;
import org.bukkit.event.HandlerList;

public final class ClaimCreateEvent extends ClaimEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public ClaimCreateEvent(Claim claim) { super(claim); }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
