// Stand-in for the companion plugin DyHomes (stubs/addons): homes and warps kept in memory.
package dev.dyhomes;

import dev.dyhomes.api.Home;
import dev.dyhomes.api.Place;
import dev.dyhomes.api.Warp;
import dev.dyhomes.api.event.DyHomesTeleportEvent;
import dev.dyhomes.api.event.HomePublicChangeEvent;
import dev.dyhomes.api.event.WarpChangeEvent;
import dev.solvatia.stubs.addons.Addon;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.event.Event;

public final class DyHomes extends Addon {
    private static final String USAGE = "dyhomes sethome|setwarp <player> <name> <world> <x> <y> <z>"
            + " | dyhomes delwarp <player> <name> | dyhomes public|private <owner> <home> | dyhomes tp <player> home|warp <name>";
    private final Map<String, Warp> warps = new HashMap<>();
    /** Homes by "owner name" in lower case. */
    private final Map<String, Home> homes = new HashMap<>();

    @Override protected Event apply(String[] a) {
        String command = a.length == 0 ? "" : a[0] + " " + a.length;
        switch (command) {
            case "sethome 7", "setwarp 7" -> {
                Place place = new Place(a[3], Double.parseDouble(a[4]), Double.parseDouble(a[5]), Double.parseDouble(a[6]));
                if (a[0].equals("sethome")) {
                    Home old = homes.get(key(a[1], a[2]));
                    homes.put(key(a[1], a[2]), new Home(a[2], id(a[1]), old != null && old.publicHome(), place));
                    return null;
                }
                Warp warp = new Warp(a[2], place);
                return new WarpChangeEvent(warp, online(a[1]), warps.put(a[2], warp) == null, false);
            }
            case "delwarp 3" -> {
                if (!warps.containsKey(a[2])) throw new IllegalArgumentException("No warp " + a[2] + ".");
                return new WarpChangeEvent(warps.remove(a[2]), online(a[1]), false, true);
            }
            case "public 3", "private 3" -> {
                Home home = homes.get(key(a[1], a[2]));
                if (home == null) throw new IllegalArgumentException(a[1] + " has no home " + a[2] + ".");
                Home changed = new Home(home.name(), home.owner(), a[0].equals("public"), home.location());
                homes.put(key(a[1], a[2]), changed);
                return new HomePublicChangeEvent(changed);
            }
            case "tp 4" -> {
                boolean home = a[2].equals("home");
                Place to = home ? homes.containsKey(key(a[1], a[3])) ? homes.get(key(a[1], a[3])).location() : null
                        : a[2].equals("warp") && warps.containsKey(a[3]) ? warps.get(a[3]).location() : null;
                if (to == null) throw new IllegalArgumentException("No " + a[2] + " " + a[3] + ".");
                return new DyHomesTeleportEvent(online(a[1]), location(to.world(), to.x(), to.y(), to.z()),
                        home ? DyHomesTeleportEvent.Kind.HOME : DyHomesTeleportEvent.Kind.WARP, a[3]);
            }
            default -> throw usage(USAGE);
        }
    }

    private static String key(String owner, String home) {
        return (owner + " " + home).toLowerCase(Locale.ROOT);
    }
}
