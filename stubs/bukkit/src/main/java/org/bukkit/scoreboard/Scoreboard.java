// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit.scoreboard;

public interface Scoreboard {
    /** The team holding this entry, or null. */
    Team getEntryTeam(String entry);
}
