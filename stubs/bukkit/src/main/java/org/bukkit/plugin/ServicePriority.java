// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
