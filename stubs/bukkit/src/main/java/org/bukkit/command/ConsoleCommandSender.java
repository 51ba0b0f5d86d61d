// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
