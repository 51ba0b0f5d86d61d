package dev.solvatia;

import dev.solvatia.language.ConsoleDiagnostics;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Setup and startup warnings (message keys such as setup-bot-unavailable or startup-failed): each
 * is logged and shown to the online admins, those who hold solvatia.admin.status. Every key warned
 * in this run is shown again to an admin who joins later.
 */
public final class AdminWarnings implements Listener {
    private static final String PERMISSION = "solvatia.admin.status";
    private final SolvaTia plugin;
    private final Set<String> warned = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public AdminWarnings(SolvaTia plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Safe from any thread and never waits (callers may hold locks): the online players are read
     * on the main thread, and message hops there itself.
     */
    public void warn(String key) {
        if (closed) return;
        warned.add(key);
        plugin.getLogger().warning(ConsoleDiagnostics.text(plugin, key, Map.of()));
        plugin.onMain(() -> {
            if (closed) return;
            for (Player p : plugin.getServer().getOnlinePlayers())
                if (p.hasPermission(PERMISSION)) plugin.message(p, key, Map.of());
        });
    }

    @EventHandler public void join(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        if (closed || !p.hasPermission(PERMISSION)) return;
        for (String key : warned) plugin.message(p, key, Map.of());
    }

    public void close() { closed = true; }
}
