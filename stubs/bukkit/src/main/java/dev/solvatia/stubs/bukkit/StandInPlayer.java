// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package dev.solvatia.stubs.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.scoreboard.Scoreboard;

/** One session of a player; a new one is made at each join. */
final class StandInPlayer implements Player {
    private final StandInServer server;
    final Profile profile;
    private final String locale;
    private final boolean playedBefore;
    volatile boolean online = true;
    private final Spigot spigot = new Spigot() {
        @Override public void sendMessage(BaseComponent component) { sendMessage(new BaseComponent[] {component}); }

        @Override public void sendMessage(BaseComponent... components) {
            StringBuilder text = new StringBuilder();
            List<ClickEvent> clicks = new ArrayList<>();
            for (BaseComponent component : components) {
                text.append(component.toPlainText());
                clicks(component, clicks);
            }
            // With no client to click them, each distinct click action is printed after the plain
            // text as [click ACTION value].
            for (ClickEvent click : clicks)
                text.append(" [click ").append(click.getAction()).append(' ').append(click.getValue()).append(']');
            receive(text.toString());
        }
    };

    StandInPlayer(StandInServer server, Profile profile, String locale, boolean playedBefore) {
        this.server = server;
        this.profile = profile;
        this.locale = locale;
        this.playedBefore = playedBefore;
    }

    private void receive(String text) {
        if (!online || text == null) return;
        String plain = ChatColor.stripColor(text);
        StringBuilder lines = new StringBuilder();
        for (String line : plain.isEmpty() ? List.of("") : plain.lines().toList())
            lines.append("[to ").append(getName()).append("] ").append(line).append('\n');
        server.output.print(lines.toString());
    }

    @Override public void sendMessage(String message) { receive(message); }

    @Override public String getName() { return profile.name; }

    @Override public UUID getUniqueId() { return profile.getUniqueId(); }

    @Override public boolean isOnline() { return online; }

    @Override public boolean hasPlayedBefore() { return playedBefore; }

    @Override public long getLastPlayed() { return profile.lastPlayed; }

    @Override public boolean hasPermission(String name) { return server.permissions().has(name, profile.op, profile.overrides()); }

    @Override public String getLocale() { return locale; }

    /**
     * Every player is visible here, while a real server returns false for a player hidden from
     * this one.
     */
    @Override public boolean canSee(Player player) { return true; }

    /**
     * Always null here, even after a die line, while a real player reports the player who killed
     * them.
     */
    @Override public Player getKiller() { return null; }

    @Override public Scoreboard getScoreboard() { return server.scoreboard; }

    @Override public List<MetadataValue> getMetadata(String metadataKey) {
        Boolean value = metadata.get(metadataKey);
        return value == null ? List.of() : List.of((MetadataValue) () -> value);
    }

    @Override public Spigot spigot() { return spigot; }

    @Override public String toString() { return "StandInPlayer{name=" + getName() + "}"; }

    /** Metadata other plugins would set, such as vanished or muted; set by the meta input line. */
    final Map<String, Boolean> metadata = new ConcurrentHashMap<>();

    /** Each distinct click of the component and its extras, in order. */
    private static void clicks(BaseComponent component, List<ClickEvent> found) {
        if (component.getClickEvent() != null && !found.contains(component.getClickEvent())) found.add(component.getClickEvent());
        if (component.getExtra() != null) for (BaseComponent extra : component.getExtra()) clicks(extra, found);
    }
}
