package dev.solvatia.chat;

import dev.solvatia.SolvaTia;

import java.util.UUID;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** A player's rank text for chat lines: their LuckPerms prefix while LuckPerms runs, else none. */
public final class Ranks {
    private final SolvaTia plugin;

    public Ranks(SolvaTia plugin) {
        this.plugin = plugin;
    }

    /** Any thread. Empty when LuckPerms is absent, has no prefix for the player, or fails. */
    public String rank(Player player) {
        if (!luckPermsEnabled()) return "";
        try {
            return LuckPermsPrefix.of(player.getUniqueId());
        } catch (LinkageError | RuntimeException unavailable) {
            return "";
        }
    }

    private boolean luckPermsEnabled() {
        for (Plugin other : plugin.getServer().getPluginManager().getPlugins())
            if (other.getName().equalsIgnoreCase("LuckPerms") && other.isEnabled()) return true;
        return false;
    }

    /**
     * Loaded only once LuckPerms is known to run, so a server without it never loads the
     * LuckPerms classes.
     */
    private static final class LuckPermsPrefix {
        static String of(UUID uuid) {
            User user = LuckPermsProvider.get().getUserManager().getUser(uuid);
            String prefix = user == null ? null : user.getCachedData().getMetaData().getPrefix();
            return prefix == null ? "" : prefix;
        }
    }
}
