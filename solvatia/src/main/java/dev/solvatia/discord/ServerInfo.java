/*
 * Captures server facts on the main thread and renders the `/server` card. Both capture methods
 * refuse to run off the primary thread, copy the online players, and count only visible players.
 * Visibility comes from the plugin's ChatBridge when there is one, and from the local visible()
 * check otherwise. The four-argument render builds the base card and then appends administrator
 * fields.
 */
package dev.solvatia.discord;

import dev.solvatia.SolvaTia;
import dev.solvatia.chat.ChatBridge;
import dev.solvatia.config.CommunitySettings;
import dev.solvatia.language.Messages;
import dev.solvatia.lib.jda.api.EmbedBuilder;
import dev.solvatia.lib.jda.api.entities.MessageEmbed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/** Builds the `/server` information card. */
public final class ServerInfo {
    private ServerInfo() {
    }

    /** Public server information. */
    public record Snapshot(String serverName, String version, int online, int maximum) {
    }

    /** Captures server information on the main server thread. */
    public static Snapshot capture(SolvaTia plugin) {
        Server server = plugin.getServer();
        // Player lists and visibility are read from live server state, so a call from any other
        // thread fails fast instead of reading it.
        if (!server.isPrimaryThread()) {
            throw new IllegalStateException("Server information requires the main thread");
        }
        // The copy gives the loop a fixed list, which is also the viewer list passed to visible().
        List<Player> players = new ArrayList<>(server.getOnlinePlayers());
        ChatBridge chat = plugin.chat();
        int online = 0;
        for (Player player : players) {
            if (chat != null ? chat.visible(player) : visible(player, players)) {
                online++;
            }
        }
        // Keeps only the text before the first hyphen of the Bukkit version. A version with no
        // hyphen is kept whole.
        String version = server.getBukkitVersion().split("-", 2)[0];
        return new Snapshot(plugin.settings().serverName(), version, online, server.getMaxPlayers());
    }

    /** Visible player names and online count. */
    public record PlayersSnapshot(List<String> names, int online) {
        public PlayersSnapshot {
            // List.copyOf makes the names immutable and rejects null entries.
            names = List.copyOf(names);
        }
    }

    /** Captures a visibility-filtered, sorted player list on the main thread. */
    public static PlayersSnapshot capturePlayers(SolvaTia plugin) {
        Server server = plugin.getServer();
        if (!server.isPrimaryThread()) {
            throw new IllegalStateException("Player information requires the main thread");
        }
        List<Player> players = new ArrayList<>(server.getOnlinePlayers());
        ChatBridge chat = plugin.chat();
        List<String> names = new ArrayList<>();
        int online = 0;
        for (Player player : players) {
            if (chat != null ? chat.visible(player) : visible(player, players)) {
                online++;
                // Names stop at 100 while counting continues, so the embed can report the rest as
                // "more". Each name is cut to 16 characters.
                if (names.size() < 100) {
                    String name = player.getName();
                    names.add(name.length() > 16 ? name.substring(0, 16) : name);
                }
            }
        }
        // Sorting happens after the cap, so the 100 kept names are the first in server order, not
        // the first alphabetically.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return new PlayersSnapshot(names, online);
    }

    /** Adds administrator-authored fields to the `/server` card. */
    public static MessageEmbed render(Messages messages, String language, Snapshot snapshot, CommunitySettings settings) {
        // The copy constructor keeps the title and the players and version fields, and
        // administrator fields are appended after them.
        EmbedBuilder builder = new EmbedBuilder(render(messages, language, snapshot));
        for (CommunitySettings.Field field : settings.fields()) {
            builder.addField(Messages.safeDiscord(field.name()), Messages.safeDiscord(field.value()), false);
        }
        return builder.build();
    }

    /**
     * A player counts as visible only when ChatBridge does not hide them and every other online
     * player can see them. A player hidden from even one viewer is left out.
     */
    private static boolean visible(Player player, List<Player> players) {
        if (ChatBridge.hidden(player)) {
            return false;
        }
        for (Player viewer : players) {
            if (!viewer.getUniqueId().equals(player.getUniqueId()) && !viewer.canSee(player)) {
                return false;
            }
        }
        return true;
    }

    /** Renders the server information card from a snapshot. */
    public static MessageEmbed render(Messages messages, String language, Snapshot snapshot) {
        // The version is escaped, while the player count is plain digits and the server name goes
        // only through the template.
        return new EmbedBuilder()
                .setColor(0x5865F2)
                .setTitle(messages.render(true, language, "server-info-title", Map.of("server_name", snapshot.serverName())))
                .addField(messages.get(true, language, "server-info-players"),
                        snapshot.online() + "/" + snapshot.maximum(), true)
                .addField(messages.get(true, language, "server-info-version"),
                        Messages.safeDiscord(snapshot.version()), true)
                .build();
    }
}
