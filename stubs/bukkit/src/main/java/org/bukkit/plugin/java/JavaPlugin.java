// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit.plugin.java;

import dev.solvatia.stubs.bukkit.PluginSetup;
import java.io.File;
import java.util.Locale;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A plugin's main class. Only the server can create one: the constructor takes the server,
 * description, data folder and logger the server prepared for this class.
 */
public abstract class JavaPlugin implements Plugin {
    private final PluginSetup setup;

    public JavaPlugin() { this.setup = PluginSetup.claim(getClass()); }

    @Override public void onEnable() {}

    @Override public void onDisable() {}

    @Override public final String getName() { return setup.description().getName(); }

    @Override public final boolean isEnabled() { return setup.enabled(); }

    @Override public final Server getServer() { return setup.server(); }

    @Override public final PluginDescriptionFile getDescription() { return setup.description(); }

    @Override public final File getDataFolder() { return setup.dataFolder(); }

    @Override public final Logger getLogger() { return setup.logger(); }

    /** The command from this plugin's plugin.yml with this name or alias, or null. */
    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(Locale.ROOT);
        PluginCommand command = getServer().getPluginCommand(alias);
        if (command == null || command.getPlugin() != this)
            command = getServer().getPluginCommand(getName().toLowerCase(Locale.ROOT) + ":" + alias);
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override public String toString() { return getDescription().getFullName(); }
}
