// Stand-in for the companion plugin DyClaim (stubs/addons): what its claim events share.
package dev.dyclaim.api.event;

import dev.dyclaim.api.Claim;
import org.bukkit.event.Event;

public abstract class ClaimEvent extends Event {
    private final Claim claim;

    protected ClaimEvent(Claim claim) { this.claim = claim; }

    public Claim getClaim() { return claim; }
}
