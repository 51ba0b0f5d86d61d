// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package dev.solvatia.stubs.bukkit;

import net.md_5.bungee.api.chat.BaseComponent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;

/** The console: it has every permission, and what it receives is logged. */
final class Console implements ConsoleCommandSender {
    private static final Logger LOG = LogManager.getLogger("Minecraft");

    private final Spigot spigot = new Spigot() {
        @Override public void sendMessage(BaseComponent component) { Console.this.sendMessage(component.toPlainText()); }

        @Override public void sendMessage(BaseComponent... components) {
            Console.this.sendMessage(BaseComponent.toPlainText(components));
        }
    };

    @Override public void sendMessage(String message) {
        if (message != null) ChatColor.stripColor(message).lines().forEach(LOG::info);
    }

    @Override public String getName() { return "CONSOLE"; }

    @Override public boolean hasPermission(String name) { return true; }

    @Override public Spigot spigot() { return spigot; }
}
