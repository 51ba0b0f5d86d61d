// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit;

import java.util.UUID;
import org.bukkit.plugin.PluginManager;

/** Static access to the running server. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** Installs the running server; the stand-in clears it with null when it stops. */
    public static void setServer(Server server) {
        if (server != null && Bukkit.server != null) throw new UnsupportedOperationException("Cannot redefine singleton Server");
        Bukkit.server = server;
    }

    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
}
