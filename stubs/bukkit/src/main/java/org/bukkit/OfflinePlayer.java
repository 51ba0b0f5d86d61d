// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    /** The last known name, or null when the server never saw this player. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();

    /** Milliseconds since the epoch when the player was last seen, or 0. */
    long getLastPlayed();
}
