// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    /** The completions for the last argument, or null for the server's default (player names). */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
