/*
 * Keeps one Discord embed showing server state current by editing the message it last posted, and
 * posts a new one when that message is gone. refresh starts or replaces a repeating global timer.
 * Each tick captures a snapshot on the timer's thread and hands the network work to plugin.submit,
 * and an atomic flag keeps publishes from overlapping. offline stops the timer and makes one last
 * attempt, limited in time, to show the card as offline. The channel and message ids of the card
 * are read from the store once and then cached in location.
 */
package dev.solvatia.discord;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.IntegrationSettings;
import dev.solvatia.language.Messages;
import dev.solvatia.lib.jda.api.EmbedBuilder;
import dev.solvatia.lib.jda.api.Permission;
import dev.solvatia.lib.jda.api.entities.MessageEmbed;
import dev.solvatia.lib.jda.api.entities.channel.concrete.TextChannel;
import dev.solvatia.lib.jda.api.exceptions.ErrorResponseException;
import dev.solvatia.lib.jda.api.requests.ErrorResponse;
import dev.solvatia.util.PluginThreads;
import dev.solvatia.util.Tasks;
import dev.solvatia.util.Tps;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Keeps one replaceable server-status card in a configured channel. */
public final class StatusCard {
    /**
     * A negative tps means no reading, and card then leaves out the TPS field.
     */
    public record Snapshot(ServerInfo.Snapshot server, double tps) {}

    private final SolvaTia plugin;
    /**
     * Set while a publish is pending or running. Ticks that find it set are dropped rather than
     * queued.
     */
    private final AtomicBoolean publishing = new AtomicBoolean();
    private Tasks.Task task;
    private int interval;
    /**
     * Null until first loaded from the store. When present, it holds the channel id at index 0 and
     * the message id at index 1. It is volatile so a value written by one publishing thread is
     * seen by the next.
     */
    private volatile Optional<String[]> location;

    public StatusCard(SolvaTia plugin) {
        this.plugin = plugin;
    }

    public synchronized void refresh() {
        IntegrationSettings settings = plugin.settings().integrations();
        if (!settings.statusCard()) {
            cancel();
            return;
        }
        // A running timer whose interval is unchanged is kept, so a settings reload does not reset
        // its schedule.
        if (task != null && interval == settings.statusInterval()) return;
        cancel();
        interval = settings.statusInterval();
        // The interval is in seconds and becomes game ticks at 20 per second, so 30 gives 600. The
        // first run is delayed by 100 of the same unit.
        long ticks = interval * 20L;
        task = plugin.tasks().globalTimer(this::tick, 100L, ticks);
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
        // compareAndSet claims the flag, and only the tick that wins goes on to publish.
        if (!publishing.compareAndSet(false, true)) return;
        // The snapshot is captured before the publish is handed to plugin.submit. A failed
        // capture clears the flag, so later ticks still publish.
        Snapshot snapshot;
        try { snapshot = new Snapshot(ServerInfo.capture(plugin), tps()); }
        catch (RuntimeException e) { publishing.set(false); throw e; }
        plugin.submit(() -> {
            try {
                publish(snapshot, true);
            } finally {
                publishing.set(false);
            }
            return null;
        }).exceptionally(e -> {
            publishing.set(false);
            plugin.error(e);
            return null;
        });
    }

    public void offline() {
        // The timer is cancelled first so no later tick can overwrite the offline card.
        cancel();
        if (plugin.settings() == null || !plugin.settings().integrations().statusCard()
                || plugin.bot() == null || !plugin.bot().usable()) return;
        Snapshot snapshot;
        try {
            // The tps value is -1 because the offline card shows only the state field.
            snapshot = new Snapshot(ServerInfo.capture(plugin), -1d);
        } catch (RuntimeException ignored) {
            return;
        }
        // The card is published on a dedicated single thread, and the call waits at most two
        // seconds. A timeout or failure is logged at info level, and the worker is always shut
        // down.
        var worker = Executors.newSingleThreadExecutor(
                PluginThreads.factory("SolvaTia-status-card"));
        try {
            worker.submit(() -> {
                publish(snapshot, false);
                return null;
            }).get(2, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            plugin.getLogger().info("The status card could not be marked offline before shutdown.");
        } finally {
            worker.shutdownNow();
        }
    }

    /**
     * Checks the bot's permissions, builds the card, and edits the stored message when it sits in
     * the configured channel. Otherwise it sends a new message and records where it went. Any
     * error is thrown to the caller.
     */
    private void publish(Snapshot snapshot, boolean online) throws Exception {
        String channelId = plugin.settings().integrations().statusChannel();
        TextChannel channel = plugin.bot().channel(channelId);
        if (!channel.getGuild().getSelfMember().hasPermission(channel,
                Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND, Permission.MESSAGE_EMBED_LINKS)) {
            throw new IllegalStateException("Status card channel permissions unavailable");
        }

        MessageEmbed card = card(plugin.messages(), plugin.bot().activeLanguage(), snapshot, online, Instant.now());
        Optional<String[]> stored = location;
        if (stored == null) {
            location = stored = plugin.store().statusCard();
        }
        // A stored card in a different channel, for example after the configured channel changed,
        // is ignored and a new card is posted.
        if (stored.isPresent() && stored.get()[0].equals(channelId)) {
            try {
                plugin.bot().await(channel.editMessageById(stored.get()[1], PanelView.update(Cards.of(card)))
                        .setAllowedMentions(List.of()));
                return;
            } catch (ErrorResponseException missing) {
                // Only a deleted message falls through to reposting. Other Discord errors
                // propagate.
                if (missing.getErrorResponse() != ErrorResponse.UNKNOWN_MESSAGE) throw missing;
            }
        }
        String id = plugin.bot().await(channel.sendMessage(PanelView.create(Cards.of(card)))
                .setAllowedMentions(List.of())).getId();
        // The id is saved to the store and to the cache so the next publish edits this message.
        plugin.store().statusCard(channelId, id);
        location = Optional.of(new String[] {channelId, id});
    }

    /**
     * The card is green when online and red when offline. An offline card carries only the title
     * and the state field.
     */
    public static MessageEmbed card(Messages messages, String lang, Snapshot snapshot,
            boolean online, Instant now) {
        var server = snapshot.server();
        EmbedBuilder card = new EmbedBuilder()
                .setColor(online ? 0x55AA55 : 0xFF5555)
                .setTimestamp(now)
                .setTitle(messages.render(true, lang, "server-info-title",
                        Map.of("server_name", server.serverName())))
                .addField(messages.get(true, lang, "status-card-state"),
                        messages.get(true, lang, online
                                ? "status-card-online" : "status-card-offline"), true);
        if (online) {
            card.addField(messages.get(true, lang, "server-info-players"),
                            server.online() + "/" + server.maximum(), true)
                    .addField(messages.get(true, lang, "server-info-version"),
                            Messages.safeDiscord(server.version()), true);
            if (snapshot.tps() >= 0) {
                card.addField(messages.get(true, lang, "status-card-tps"),
                        String.format(Locale.ROOT, "%.1f", Math.min(20d, snapshot.tps())), true);
            }
        }
        return card.build();
    }

    private double tps() {
        return Tps.current(plugin.getServer());
    }
}
