// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String permission;

    protected Command(String name) { this.name = name; }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** By default the names of online players that start with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        List<String> names = new ArrayList<>();
        // Bukkit rejects null arguments and returns an immutable empty list here; this stub checks
        // nothing and returns a mutable one.
        if (args.length == 0) return names;
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        Player viewer = sender instanceof Player p ? p : null;
        for (Player player : Bukkit.getServer().getOnlinePlayers()) {
            if ((viewer == null || viewer.canSee(player)) && player.getName().toLowerCase(Locale.ROOT).startsWith(last))
                names.add(player.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    public String getName() { return name; }

    public List<String> getAliases() { return aliases; }

    public Command setAliases(List<String> aliases) {
        this.aliases = aliases;
        return this;
    }

    public String getPermission() { return permission; }

    public void setPermission(String permission) { this.permission = permission; }

    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (target.hasPermission(p)) return true;
        return false;
    }

    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        // Bukkit sends a command's own permission message instead when one is set; this stub has
        // none.
        target.sendMessage(ChatColor.RED + "I'm sorry, but you do not have permission to perform this command."
                + " Please contact the server administrators if you believe that this is in error.");
        return false;
    }
}
