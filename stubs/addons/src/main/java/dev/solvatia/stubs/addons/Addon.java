// Stand-in for the companion plugins DyClaim, DyHomes and DyRTP (stubs/addons): their shared part.
package dev.solvatia.stubs.addons;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A companion plugin with one command, named after the plugin, whose subcommands change its state
 * and fire its events.
 */
public abstract class Addon extends JavaPlugin implements CommandExecutor {
    @Override public void onEnable() {
        getCommand(getName().toLowerCase(Locale.ROOT)).setExecutor(this);
    }

    /**
     * Applies the subcommand and returns the event it fires, or null for none. Wrong arguments
     * throw IllegalArgumentException with the text to show.
     */
    protected abstract Event apply(String[] args);

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            Event event = apply(args);
            if (event != null) getServer().getPluginManager().callEvent(event);
            sender.sendMessage(event == null ? "Done." : "Fired " + event.getEventName() + ".");
        } catch (IllegalArgumentException e) {
            sender.sendMessage(e.getMessage());
        }
        return true;
    }

    protected Player online(String name) {
        Player player = getServer().getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online.");
        return player;
    }

    /** The online player's id, or the id an offline-mode server gives the name. */
    protected UUID id(String name) {
        Player player = getServer().getPlayerExact(name);
        return player != null ? player.getUniqueId()
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    protected static Location location(String world, double x, double y, double z) {
        return new Location(() -> world, x, y, z);
    }

    protected static IllegalArgumentException usage(String usage) {
        return new IllegalArgumentException("Usage: " + usage);
    }
}
