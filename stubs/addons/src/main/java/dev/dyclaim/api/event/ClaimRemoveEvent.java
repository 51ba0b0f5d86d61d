// Stand-in for the companion plugin DyClaim (stubs/addons): a claim was removed.
package dev.dyclaim.api.event;

import dev.dyclaim.api.Claim;
import org.bukkit.event.HandlerList;

public final class ClaimRemoveEvent extends ClaimEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public ClaimRemoveEvent(Claim claim) { super(claim); }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
