// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();

    boolean isEnabled();

    Server getServer();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    Logger getLogger();

    void onEnable();

    void onDisable();
}
