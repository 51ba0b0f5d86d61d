// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package dev.solvatia.stubs.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.OfflinePlayer;

/** What the server remembers about a player across sessions. */
final class Profile implements OfflinePlayer {
    private final UUID id;
    volatile String name;
    volatile boolean op;
    /** Per-player permission overrides from the perm command, in the order given. */
    final Map<String, Boolean> overrides = Collections.synchronizedMap(new LinkedHashMap<>());
    volatile int joins;
    volatile long lastPlayed;
    volatile StandInPlayer online;

    Profile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The id an offline-mode server gives this name. */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    Map<String, Boolean> overrides() {
        synchronized (overrides) { return new LinkedHashMap<>(overrides); }
    }

    @Override public String getName() { return name; }

    @Override public UUID getUniqueId() { return id; }

    @Override public boolean isOnline() { return online != null; }

    @Override public boolean hasPlayedBefore() { return joins > 0; }

    @Override public long getLastPlayed() { return lastPlayed; }
}
