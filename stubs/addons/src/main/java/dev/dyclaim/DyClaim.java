// Stand-in for the companion plugin DyClaim (stubs/addons): chunk claims kept in memory.
package dev.dyclaim;

import dev.dyclaim.api.Claim;
import dev.dyclaim.api.event.ClaimCreateEvent;
import dev.dyclaim.api.event.ClaimRemoveEvent;
import dev.dyclaim.api.event.ClaimTransferEvent;
import dev.dyclaim.api.event.ClaimTrustChangeEvent;
import dev.solvatia.stubs.addons.Addon;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.event.Event;

public final class DyClaim extends Addon {
    private static final String USAGE = "dyclaim claim <owner> <world> <chunkX> <chunkZ>"
            + " | dyclaim unclaim <world> <chunkX> <chunkZ> | dyclaim trust|untrust|transfer <world> <chunkX> <chunkZ> <player>";
    /** Claims by "world chunkX chunkZ", and the players trusted on each. */
    private final Map<String, Claim> claims = new HashMap<>();
    private final Map<String, Set<UUID>> trusted = new HashMap<>();

    @Override protected Event apply(String[] a) {
        boolean claim = a.length == 5 && a[0].equals("claim");
        if (!claim && (a.length != 4 || !a[0].equals("unclaim")) && (a.length != 5 || !a[0].matches("trust|untrust|transfer")))
            throw usage(USAGE);
        int at = claim ? 2 : 1;
        String key = a[at] + " " + Integer.parseInt(a[at + 1]) + " " + Integer.parseInt(a[at + 2]);
        Claim found = claims.get(key);
        if (claim) {
            if (found != null) throw new IllegalArgumentException("That chunk is claimed by " + found.getOwnerName() + ".");
            Claim made = new Claim(a[2], Integer.parseInt(a[3]), Integer.parseInt(a[4]), a[1]);
            claims.put(key, made);
            trusted.put(key, new HashSet<>());
            return new ClaimCreateEvent(made);
        }
        if (found == null) throw new IllegalArgumentException("That chunk is not claimed.");
        switch (a[0]) {
            case "unclaim" -> {
                claims.remove(key);
                trusted.remove(key);
                return new ClaimRemoveEvent(found);
            }
            case "transfer" -> {
                Claim moved = new Claim(found.getWorld(), found.getChunkX(), found.getChunkZ(), a[4]);
                claims.put(key, moved);
                return new ClaimTransferEvent(moved, id(found.getOwnerName()), id(a[4]));
            }
            default -> {
                boolean trust = a[0].equals("trust");
                UUID player = id(a[4]);
                if (trust ? !trusted.get(key).add(player) : !trusted.get(key).remove(player))
                    throw new IllegalArgumentException(trust ? a[4] + " is already trusted." : a[4] + " is not trusted.");
                return new ClaimTrustChangeEvent(found, player, trust);
            }
        }
    }
}
