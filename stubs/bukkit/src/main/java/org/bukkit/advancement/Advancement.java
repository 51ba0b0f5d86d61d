// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit.advancement;

public interface Advancement {
    /** How the advancement is shown, or null for hidden ones such as recipes. */
    AdvancementDisplay getDisplay();
}
