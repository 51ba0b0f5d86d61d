package dev.solvatia.discord;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.IntegrationSettings;
import dev.solvatia.language.Messages;
import dev.solvatia.lib.jda.api.EmbedBuilder;
import dev.solvatia.lib.jda.api.Permission;
import dev.solvatia.lib.jda.api.entities.Message;
import dev.solvatia.lib.jda.api.entities.MessageEmbed;
import dev.solvatia.lib.jda.api.entities.channel.concrete.TextChannel;
import dev.solvatia.lib.jda.api.exceptions.ErrorResponseException;
import dev.solvatia.lib.jda.api.requests.ErrorResponse;
import dev.solvatia.util.Tasks;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps one status message per channel, edited in place on a timer and marked offline at shutdown.
 */
public final class StatusCard {
    /**
     * A negative tps means it was unavailable, and the field is then left off the card.
     */
    public record Snapshot(ServerInfo.Snapshot server, double tps) { }

    private final SolvaTia plugin;
    private final AtomicBoolean publishing = new AtomicBoolean();
    private Tasks.Task task;
    private int interval;

    public StatusCard(SolvaTia plugin) {
        this.plugin = plugin;
    }

    /**
     * The timer is only restarted when the interval changes. The interval is in seconds times 20,
     * so 30 gives 600, and the first run is after 100.
     */
    public synchronized void refresh() {
        IntegrationSettings settings = plugin.settings().integrations();
        if (!settings.statusCard()) {
            cancel();
            return;
        }
        if (task != null && interval == settings.statusInterval())
            return;
        cancel();
        interval = settings.statusInterval();
        long delay = settings.statusInterval() * 20L;
        task = plugin.tasks().globalTimer(this::tick, 100L, delay);
    }

    public synchronized void cancel() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void tick() {
        if (!plugin.ready() || !plugin.settings().integrations().statusCard()
                || plugin.bot() == null || !plugin.bot().usable()) return;
        // Skips the tick while the previous publish is still running. The flag is cleared in
        // finally and again if the task fails.
        if (!publishing.compareAndSet(false, true)) return;
        // The server state is captured here; only publishing runs on the worker.
        Snapshot snapshot = new Snapshot(ServerInfo.capture(plugin), tps());
        plugin.submit(() -> {
            try {
                publish(snapshot, true);
            } finally {
                publishing.set(false);
            }
            return null;
        }).exceptionally(failure -> {
            publishing.set(false);
            plugin.error(failure);
            return null;
        });
    }

    /**
     * Cancels the timer first so no tick races the offline update. Waits at most 2 seconds, so
     * shutdown is never held longer.
     */
    public void offline() {
        cancel();
        if (plugin.settings() == null || !plugin.settings().integrations().statusCard()
                || plugin.bot() == null || !plugin.bot().usable())
            return;
        Snapshot snapshot;
        try {
            // Server state is captured on the calling thread; only publishing runs on the worker below.
            snapshot = new Snapshot(ServerInfo.capture(plugin), -1.0D);
        } catch (RuntimeException ignored) {
            return;
        }
        java.util.concurrent.ExecutorService executor =
                java.util.concurrent.Executors.newSingleThreadExecutor(
                        dev.solvatia.util.PluginThreads.factory("SolvaTia-status-card"));
        try {
            executor.submit(() -> {
                publish(snapshot, false);
                return null;
            }).get(2L, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception closed) {
            plugin.getLogger().info("The status card could not be marked offline before shutdown.");
        } finally {
            // shutdownNow interrupts a publish that is still running after the timeout.
            executor.shutdownNow();
        }
    }

    /**
     * Throws when permissions are missing so callers log it. The stored message is edited only if
     * it is in the current channel.
     */
    private void publish(Snapshot snapshot, boolean online) throws Exception {
        String channelId = plugin.settings().integrations().statusChannel();
        TextChannel channel = plugin.bot().channel(channelId);
        dev.solvatia.lib.jda.api.entities.Member self = channel.getGuild().getSelfMember();
        if (!self.hasPermission(channel, Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND,
                Permission.MESSAGE_EMBED_LINKS))
            throw new IllegalStateException("Status card channel permissions unavailable");

        MessageEmbed embed = card(plugin.messages(), plugin.bot().activeLanguage(), snapshot, online, Instant.now());
        // The stored array holds the channel id at index 0 and the message id at index 1.
        Optional<String[]> stored = plugin.store().statusCard();
        if (stored.isPresent() && stored.get()[0].equals(channelId)) {
            try {
                plugin.bot().await(channel.editMessageById(stored.get()[1], PanelView.update(Cards.of(embed)))
                        .setAllowedMentions(List.of()));
                return;
            } catch (ErrorResponseException missing) {
                // A deleted message falls through to sending a new one whose id replaces the
                // stored pair. Other errors propagate.
                if (missing.getErrorResponse() != ErrorResponse.UNKNOWN_MESSAGE) throw missing;
            }
        }
        Message sent = plugin.bot().await(channel.sendMessage(PanelView.create(Cards.of(embed)))
                .setAllowedMentions(List.of()));
        plugin.store().statusCard(channelId, sent.getId());
    }

    /**
     * An offline card shows only the state. TPS is clamped to 20 and formatted with Locale.ROOT,
     * so 20.37 becomes "20.0" with a dot.
     */
    public static MessageEmbed card(Messages messages, String language, Snapshot snapshot, boolean online, Instant now) {
        ServerInfo.Snapshot serverInfo = snapshot.server();
        EmbedBuilder builder = new EmbedBuilder()
                .setColor(online ? 0x55AA55 : 0xFF5555)
                .setTimestamp(now)
                .setTitle(messages.render(true, language, "server-info-title",
                        Map.of("server_name", serverInfo.serverName())))
                .addField(messages.get(true, language, "status-card-state"),
                        messages.get(true, language, online ? "status-card-online" : "status-card-offline"), true);
        if (online) {
            builder.addField(messages.get(true, language, "server-info-players"),
                    serverInfo.online() + "/" + serverInfo.maximum(), true)
                    .addField(messages.get(true, language, "server-info-version"),
                            Messages.safeDiscord(serverInfo.version()), true);
            if (snapshot.tps() >= 0.0D)
                builder.addField(messages.get(true, language, "status-card-tps"),
                        String.format(java.util.Locale.ROOT, "%.1f", Math.min(20.0D, snapshot.tps())), true);
        }
        return builder.build();
    }

    /**
     * Uses the first element of getTPS() when the server has it. Returns -1 when the method is
     * absent, fails or returns an empty array.
     */
    private double tps() {
        try {
            Object value = plugin.getServer().getClass().getMethod("getTPS").invoke(plugin.getServer());
            return value instanceof double[] array && array.length > 0 ? array[0] : -1.0D;
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return -1.0D;
        }
    }
}
