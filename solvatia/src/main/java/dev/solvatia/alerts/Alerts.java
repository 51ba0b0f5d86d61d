/*
 * Samples server TPS, heap use and online player count on a repeating timer, turns sustained or
 * newly reached conditions into alert records, and posts them as cards to a configured Discord
 * channel. refresh starts or stops the timer to match the alerts setting. Each tick builds a
 * Reading and passes it to check, which keeps breach counters, the player milestone baseline and
 * per-kind send times under the object's lock. Due alerts go through plugin.submit to post.
 * Disabling through refresh also clears that state, while close only cancels the timer.
 */
package dev.solvatia.alerts;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.FeatureSettings;
import dev.solvatia.discord.Cards;
import dev.solvatia.lib.jda.api.Permission;
import dev.solvatia.lib.jda.api.utils.messages.MessageCreateBuilder;
import dev.solvatia.util.Tasks;
import dev.solvatia.util.Tps;

import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Alerts {

    /**
     * Number of consecutive breaching checks needed before a TPS or memory alert can fire.
     */
    static final int SUSTAINED = 2;

    public enum Kind {
        TPS,
        MEMORY,
        PLAYERS
    }

    public record Reading(double tps, long usedBytes, long maxBytes, int players) {}

    public record Alert(Kind kind, String key, Map<String, String> values, int color) {}

    private final SolvaTia plugin;
    /**
     * Last send time per kind, read by ready for the cooldown and written only for alerts that
     * check returns.
     */
    private final Map<Kind, Instant> sent = new EnumMap<>(Kind.class);
    private Tasks.Task task;
    private int tpsBreaches;
    private int memoryBreaches;
    private int milestone;
    /**
     * False until the first check after construction or reset, so that reading sets the milestone
     * baseline without raising an alert.
     */
    private boolean primed;

    public Alerts(SolvaTia plugin) {
        this.plugin = plugin;
    }

    public synchronized void refresh() {
        var wanted = plugin.settings().features().alerts().enabled();

        if (wanted && this.task == null) {
            this.task = plugin.tasks().globalTimer(this::tick, 600L, 600L);
        } else if (!wanted && this.task != null) {
            this.task.cancel();
            this.task = null;
            // Clearing state makes a later re-enable start with fresh counters, baseline and
            // cooldowns.
            reset();
        }
    }

    public synchronized void close() {
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }
    }

    private void tick() {
        if (!plugin.ready() || plugin.bot() == null || !plugin.bot().usable()) {
            return;
        }
        // Settings are read on every tick, so changed thresholds apply without restarting the
        // timer.
        var settings = plugin.settings().features().alerts();

        if (!settings.enabled()) {
            return;
        }
        var runtime = Runtime.getRuntime();
        var reading = new Reading(
                Tps.current(plugin.getServer()),
                runtime.totalMemory() - runtime.freeMemory(),
                runtime.maxMemory(),
                plugin.getServer().getOnlinePlayers().size());

        // Each alert is submitted separately, and a failure is passed to plugin.error without
        // affecting the others.
        for (var alert : check(reading, settings, plugin.clock().instant())) {
            plugin.submit(() -> {
                post(settings, alert);
                return null;
            }).exceptionally(error -> {
                plugin.error(error);
                return null;
            });
        }
    }

    synchronized void reset() {
        this.primed = false;
        this.tpsBreaches = 0;
        this.memoryBreaches = 0;
        this.milestone = 0;
        this.sent.clear();
    }

    /**
     * Evaluates one reading, returning the alerts that are due. Per-kind cooldowns
     * are consumed here so a condition that stays bad cannot flood the channel.
     */
    public synchronized List<Alert> check(Reading reading, FeatureSettings.Alerts settings, Instant now) {
        var due = new ArrayList<Alert>();

        // A negative TPS never counts, and a lowTps of 0 disables the check. With lowTps 15,
        // readings 14.2 then 13.9 bring the counter to 2 and alert, while a reading of 16 resets
        // it to 0.
        var lowTps =
                settings.lowTps() > 0 && reading.tps() >= 0 && reading.tps() < settings.lowTps();
        this.tpsBreaches = lowTps ? this.tpsBreaches + 1 : 0;

        if (this.tpsBreaches >= SUSTAINED && ready(Kind.TPS, settings, now)) {
            due.add(new Alert(
                    Kind.TPS,
                    "alert-low-tps",
                    Map.of(
                            "tps", String.format(Locale.ROOT, "%.1f", reading.tps()),
                            "threshold", Integer.toString(settings.lowTps())),
                    0xFFAA00));
        }

        // Integer division truncates: 3 GiB used of 4 GiB gives 75.
        var percent = reading.maxBytes() > 0 ? (int) (reading.usedBytes() * 100 / reading.maxBytes()) : 0;
        var highMemory =
                settings.memoryPercent() > 0 && reading.maxBytes() > 0 && percent >= settings.memoryPercent();
        this.memoryBreaches = highMemory ? this.memoryBreaches + 1 : 0;

        if (this.memoryBreaches >= SUSTAINED && ready(Kind.MEMORY, settings, now)) {
            due.add(new Alert(
                    Kind.MEMORY,
                    "alert-memory",
                    Map.of(
                            "percent", Integer.toString(percent),
                            "used", Long.toString(reading.usedBytes() >> 20),
                            "max", Long.toString(reading.maxBytes() >> 20)),
                    0xFF5555));
        }

        // Keeps the last listed milestone the count reaches, which is the highest only if the list
        // ascends, or 0 if none is reached.
        var reached = 0;
        for (var candidate : settings.milestones()) {
            if (reading.players() >= candidate) {
                reached = candidate;
            }
        }

        if (!this.primed) {
            this.primed = true;
            this.milestone = reached;
        }

        // A drop lowers the baseline silently so a later climb can alert again. With milestones 10
        // and 20, a baseline of 10 and 25 players, reached is 20 and alerts. During a cooldown the
        // baseline stays put, so the alert can fire later.
        if (reached < this.milestone) {
            this.milestone = reached;
        } else if (reached > this.milestone && ready(Kind.PLAYERS, settings, now)) {
            this.milestone = reached;
            due.add(new Alert(
                    Kind.PLAYERS,
                    "alert-players",
                    Map.of("count", Integer.toString(reading.players()), "milestone", Integer.toString(reached)),
                    0x55AA55));
        }

        for (var alert : due) {
            sent.put(alert.kind(), now);
        }
        return due;
    }

    private boolean ready(Kind kind, FeatureSettings.Alerts settings, Instant now) {
        var previous = sent.get(kind);
        // Ready from exactly cooldown minutes after the last send. A cooldown of 0 is always
        // ready.
        return previous == null || !now.isBefore(previous.plusSeconds(settings.cooldownMinutes() * 60L));
    }

    void post(FeatureSettings.Alerts settings, Alert alert) throws Exception {
        var bot = plugin.bot();
        // An empty channel setting means alerts are dropped without error.
        if (bot == null || !bot.usable() || settings.channel().isEmpty()) {
            return;
        }
        var channel = bot.channel(settings.channel());
        if (!channel.getGuild()
                .getSelfMember()
                .hasPermission(channel, Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND)) {
            return;
        }

        var pingRole = settings.pingRole();
        var body = (pingRole.isEmpty() ? "" : "<@&" + pingRole + ">\n") + bot.text(alert.key(), alert.values());
        var message = new MessageCreateBuilder()
                .setComponents(Cards.text(body, alert.color()))
                .useComponentsV2()
                .setAllowedMentions(List.of());

        if (!pingRole.isEmpty()) {
            message.mentionRoles(pingRole);
        }
        // Send failures escape post as exceptions and reach the exceptionally handler in tick.
        bot.await(channel.sendMessage(message.build()));
    }
}
