// Stand-in for the companion plugin DyClaim (stubs/addons): a claim got a new owner.
package dev.dyclaim.api.event;

import dev.dyclaim.api.Claim;
import java.util.UUID;
import org.bukkit.event.HandlerList;

public final class ClaimTransferEvent extends ClaimEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID previousOwner;
    private final UUID newOwner;

    public ClaimTransferEvent(Claim claim, UUID previousOwner, UUID newOwner) {
        super(claim);
        this.previousOwner = previousOwner;
        this.newOwner = newOwner;
    }

    public UUID getPreviousOwner() { return previousOwner; }

    public UUID getNewOwner() { return newOwner; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
