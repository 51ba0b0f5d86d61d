// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit.entity;

import java.util.List;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.scoreboard.Scoreboard;

/** An online player. Members of the real API's super-interfaces are declared here where used. */
public interface Player extends OfflinePlayer, CommandSender {
    /** The client's locale, such as en_us or tr_tr. */
    String getLocale();

    boolean canSee(Player player);

    /** The player who killed this one last, or null. */
    Player getKiller();

    Scoreboard getScoreboard();

    List<MetadataValue> getMetadata(String metadataKey);

    @Override Spigot spigot();

    class Spigot extends CommandSender.Spigot {
    }
}
