// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Collection<? extends Player> getOnlinePlayers();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    /** The plugin command with this name or alias, or null. */
    PluginCommand getPluginCommand(String name);

    /** The online player with this id, or null. */
    Player getPlayer(UUID id);

    /** The online player with exactly this name (ignoring case), or null. */
    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    boolean isPrimaryThread();

    String getBukkitVersion();

    int getMaxPlayers();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();
}
