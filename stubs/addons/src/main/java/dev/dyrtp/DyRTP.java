// Stand-in for the companion plugin DyRTP (stubs/addons): random teleports.
package dev.dyrtp;

import dev.dyrtp.api.event.DyRtpPostTeleportEvent;
import dev.solvatia.stubs.addons.Addon;
import java.util.concurrent.ThreadLocalRandom;
import org.bukkit.event.Event;

public final class DyRTP extends Addon {
    /** Blocks from the centre of the world that a random teleport may reach. */
    private static final int RADIUS = 5000;

    @Override protected Event apply(String[] a) {
        if (a.length != 2) throw usage("dyrtp <player> <world>");
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // The stand-in has no terrain, so every landing is at sea level.
        return new DyRtpPostTeleportEvent(online(a[0]), location(a[1],
                random.nextInt(-RADIUS, RADIUS + 1) + 0.5, 63, random.nextInt(-RADIUS, RADIUS + 1) + 0.5));
    }
}
