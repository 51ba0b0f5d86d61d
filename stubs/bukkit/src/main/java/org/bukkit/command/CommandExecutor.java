// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit.command;

public interface CommandExecutor {
    /** True when the command was used correctly. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
