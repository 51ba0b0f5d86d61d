// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package dev.solvatia.stubs.bukkit;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * What the server prepares for a plugin's main class before creating it, handed to the
 * JavaPlugin constructor on the creating thread. It also holds the plugin's enabled state.
 */
public final class PluginSetup {
    private static final ThreadLocal<PluginSetup> PENDING = new ThreadLocal<>();

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private final Class<?> mainClass;
    private volatile boolean enabled;

    PluginSetup(Server server, PluginDescriptionFile description, File dataFolder, Logger logger, Class<?> mainClass) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.mainClass = mainClass;
    }

    /** Creates the main class with this setup. */
    Object create() throws ReflectiveOperationException {
        PENDING.set(this);
        try {
            return mainClass.getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    /** Called by the JavaPlugin constructor. */
    public static PluginSetup claim(Class<?> type) {
        PluginSetup setup = PENDING.get();
        if (setup == null || setup.mainClass != type)
            throw new IllegalStateException("JavaPlugin " + type.getName() + " must be created by the server");
        PENDING.remove();
        return setup;
    }

    public Server server() { return server; }

    public PluginDescriptionFile description() { return description; }

    public File dataFolder() { return dataFolder; }

    public Logger logger() { return logger; }

    public boolean enabled() { return enabled; }

    void enabled(boolean enabled) { this.enabled = enabled; }
}
