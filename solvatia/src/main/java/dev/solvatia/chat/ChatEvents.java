package dev.solvatia.chat;

import dev.solvatia.SolvaTia;
import dev.solvatia.language.ConsoleDiagnostics;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The Bukkit listeners that feed the chat bridge: public chat, joins (first joins apart), quits,
 * deaths and advancements. They listen at MONITOR, after other plugins have changed or cancelled
 * the event, and they never throw into the server.
 */
public final class ChatEvents implements Listener {
    private final SolvaTia plugin;
    /** The chat event in use, or "none" when it could not be registered. */
    private volatile String adapter = "AsyncPlayerChatEvent";

    public ChatEvents(SolvaTia plugin) {
        this.plugin = plugin;
    }

    /** Registers the listeners. Primary thread. */
    public void register() {
        try {
            listen(AsyncPlayerChatEvent.class, this::chat);
        } catch (LinkageError | RuntimeException unavailable) {
            adapter = "none";
            plugin.getLogger().warning(ConsoleDiagnostics.text(plugin, "error-chat-events", Map.of()));
        }
        listen(PlayerJoinEvent.class, this::join);
        listen(PlayerQuitEvent.class, this::quit);
        listen(PlayerDeathEvent.class, this::death);
        listen(PlayerAdvancementDoneEvent.class, this::advancement);
    }

    /**
     * Why game chat does not reach Discord, in the language given, or "" when it does: the chat
     * event could not be registered, or an admin paused that direction.
     */
    public String problem(String language) {
        String key = adapter.equals("none") ? "chat-compatibility-unavailable"
                : plugin.chat() != null && plugin.chat().paused("outbound") ? "chat-outbound-paused" : "";
        return key.isEmpty() ? "" : plugin.messages().get(false, language, key);
    }

    public String adapter() {
        return adapter;
    }

    private <T extends Event> void listen(Class<T> type, Consumer<T> handler) {
        plugin.getServer().getPluginManager().registerEvent(type, this, EventPriority.MONITOR, (listener, event) -> {
            if (!type.isInstance(event)) return;
            try {
                if (plugin.ready() && plugin.chat() != null) handler.accept(type.cast(event));
            } catch (RuntimeException failure) {
                plugin.error(failure);
            }
        }, plugin, false);
    }

    /** Runs on the server's chat thread, often not the primary one. */
    private void chat(AsyncPlayerChatEvent event) {
        ChatBridge chat = plugin.chat();
        Player player = event.getPlayer();
        if (ChatBridge.publicChat(event.isCancelled(), !chat.visible(player), ChatBridge.muted(player),
                ids(event.getRecipients()), ids(plugin.getServer().getOnlinePlayers())))
            chat.minecraft(player, event.getMessage());
    }

    /** A player's first join is announced as first-join when that line is on, else as a join. */
    private void join(PlayerJoinEvent event) {
        ChatBridge chat = plugin.chat();
        Player player = event.getPlayer();
        chat.load(player.getUniqueId());
        boolean first = !player.hasPlayedBefore() && plugin.settings().chat().firstJoin();
        chat.event(first ? "first-join" : "join", player, "");
    }

    private void quit(PlayerQuitEvent event) {
        ChatBridge chat = plugin.chat();
        chat.event("quit", event.getPlayer(), "");
        chat.leave(event.getPlayer().getUniqueId());
    }

    private void death(PlayerDeathEvent event) {
        ChatBridge chat = plugin.chat();
        Player player = event.getEntity();
        String message = event.getDeathMessage();
        if (message == null || message.isBlank() || !chat.publicDeath(player, message)) return;
        chat.event("death", player, message);
    }

    /** Advancements without a display (recipes, hidden roots) are not announced. */
    private void advancement(PlayerAdvancementDoneEvent event) {
        AdvancementDisplay display = event.getAdvancement().getDisplay();
        if (display == null) return;
        plugin.chat().event("advancement", event.getPlayer(), display.getTitle());
    }

    private static Set<UUID> ids(Collection<? extends Player> players) {
        return players.stream().map(Player::getUniqueId).collect(Collectors.toSet());
    }
}
