/*
 * Relays server log records to a configured Discord text channel and runs console commands posted
 * in that channel. A Log4j appender filters records and buffers them, and a single-thread timer
 * calls flush every 250 ms to send the buffer's contents as one message. Incoming messages pass
 * source policy, rate limits and parsing on the event thread; authorization, deduplication,
 * auditing and dispatch then run on a worker and the main thread. A shared generation counter ties
 * both paths together: invalidate increments it and clears the buffer and rate limits, so any
 * relay or command captured under an older value is dropped.
 */
package dev.solvatia.console;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.Settings;
import dev.solvatia.language.ConsoleDiagnostics;
import dev.solvatia.lib.jda.api.Permission;
import dev.solvatia.lib.jda.api.entities.ISnowflake;
import dev.solvatia.lib.jda.api.entities.Member;
import dev.solvatia.lib.jda.api.entities.MessageType;
import dev.solvatia.lib.jda.api.entities.channel.concrete.TextChannel;
import dev.solvatia.lib.jda.api.events.message.MessageReceivedEvent;
import dev.solvatia.util.PluginThreads;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/** Relays console output and accepts only validated remote commands. */
public final class ConsoleBridge implements AutoCloseable {
    private final SolvaTia plugin;
    /**
     * Shared by appender threads, flush and invalidate; its monitor orders a drain against
     * invalidation.
     */
    private final LogBuffer buffer = new LogBuffer();
    /**
     * Generation counter; relay sends and command tasks carry the value read when they started and
     * stop once it changes.
     */
    private final AtomicLong policy = new AtomicLong();
    /**
     * Command tasks submitted and not yet completed, capped at 50.
     */
    private final AtomicInteger pending = new AtomicInteger();
    /**
     * Set by compareAndSet so only one flush runs at a time.
     */
    private final AtomicBoolean flushPending = new AtomicBoolean();
    private final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(PluginThreads.factory("SolvaTia-relay"));
    /**
     * Last accepted command time per author ID; guarded by its own monitor together with
     * channelTimes.
     */
    private final Map<String, Instant> users = new HashMap<>();
    /**
     * Accept times within the last 60 seconds, oldest first.
     */
    private final Deque<Instant> channelTimes = new ArrayDeque<>();
    private volatile boolean closed;

    private AbstractAppender appender;
    private Logger root;
    /**
     * System.nanoTime deadline before which flush does nothing; 0 means no backoff.
     */
    private volatile long nextFlushNanos;
    /**
     * Consecutive failed flushes, capped at 5, driving the backoff.
     */
    private int failures;
    /**
     * Limits failure logging to one report per 60 seconds.
     */
    private Instant lastFailureLog = Instant.EPOCH;

    public ConsoleBridge(SolvaTia plugin) {
        this.plugin = plugin;
    }

    public LogBuffer buffer() { return buffer; }

    public boolean attached() {
        return appender != null && appender.isStarted();
    }

    /**
     * If the logging backend is not Log4j core, the cast or class loading fails, a warning is
     * logged and no appender is added, but the flush timer is still scheduled.
     */
    public void attach() {
        try {
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            root = context.getRootLogger();
            appender = new AbstractAppender("SolvaTiaRelay", null, null, true, Property.EMPTY_ARRAY) {
                @Override
                public void append(LogEvent event) {
                    String name = event.getLoggerName() == null ? "" : event.getLoggerName();
                    // Records from the plugin's own loggers and threads are discarded before
                    // they are formatted or buffered.
                    if (closed || !plugin.ready() || !plugin.settings().consoleEnabled()
                            || !event.getLevel().isMoreSpecificThan(Level.INFO)
                            || name.contains("SolvaTia")
                            || name.startsWith("dev.solvatia")
                            || name.startsWith("net.dv8tion")
                            || name.startsWith("okhttp")
                            || event.getThreadName().startsWith("SolvaTia")) return;
                    // isMoreSpecificThan(INFO) admits INFO, WARN, ERROR and FATAL, giving text
                    // such as "[WARN] message".
                    String text = "[" + event.getLevel() + "] "
                            + event.getMessage().getFormattedMessage();
                    buffer.offer(text);
                    // A stack trace is offered as its own entry after the message.
                    if (event.getThrown() != null) {
                        StringWriter writer = new StringWriter();
                        event.getThrown().printStackTrace(new PrintWriter(writer));
                        buffer.offer(writer.toString());
                    }
                }
            };
            appender.start();
            root.addAppender(appender);
        } catch (LinkageError | ClassCastException e) {
            plugin.getLogger().warning(ConsoleDiagnostics.text(plugin,
                    "error-log-backend", Map.of()));
        }
        // Fixed delay means a slow send postpones the next run instead of overlapping it.
        timer.scheduleWithFixedDelay(this::flush, 250, 250, TimeUnit.MILLISECONDS);
    }

    public void invalidate() {
        // Ordered: no captured relay callback can append a stale frame after this point.
        synchronized (buffer) {
            policy.incrementAndGet();
            buffer.clear();
        }
        // Remote-command rate limits are reset together with the policy generation.
        synchronized (users) {
            users.clear();
            channelTimes.clear();
        }
    }

    /** Captures must revalidate the live bot and configuration at the network boundary. */
    private boolean relayCurrent(long version, long session, Settings captured) {
        return !closed && plugin.ready() && version == policy.get()
                && plugin.bot().alive(session) && plugin.bot().usable()
                && captured.equals(plugin.settings()) && captured.consoleEnabled();
    }

    /**
     * Cheap local checks return first, before any network call and without touching the backoff.
     */
    private void flush() {
        if (closed || buffer.size() == 0 || System.nanoTime() < nextFlushNanos) return;
        if (!plugin.ready() || !plugin.settings().consoleEnabled()
                || plugin.settings().consoleChannel().isEmpty()
                || !plugin.bot().usable()
                || !flushPending.compareAndSet(false, true)) return;
        // Generation, bot session and settings are read once so every later check compares against
        // the same snapshot.
        long version = policy.get();
        long session = plugin.bot().generation();
        Settings captured = plugin.settings();
        try {
            if (!relayCurrent(version, session, captured)) return;
            // Relay a frame only if its policy remains current when Discord accepts the send.
            // A stale frame is dropped and never retried into a reconfigured channel.
            plugin.bot().validateChannel(captured.consoleChannel(), true);
            TextChannel target = plugin.bot().channel(captured.consoleChannel());
            String text;
            synchronized (buffer) {
                // The generation check and the drain happen under the same lock as invalidate().
                if (!relayCurrent(version, session, captured)) return;
                text = buffer.drain();
            }
            if (!text.isEmpty()) {
                // The check is evaluated again before the send, and no mentions are allowed, so
                // relayed log text cannot notify users or roles.
                plugin.bot().await(target.sendMessage(text).setAllowedMentions(List.of())
                        .setCheck(() -> relayCurrent(version, session, captured)));
            }
            // A completed flush clears the backoff.
            failures = 0;
            nextFlushNanos = 0;
        } catch (Exception failure) {
            // Failures caused by close, invalidation or an ended bot session are neither counted
            // nor logged.
            if (closed || version != policy.get() || !plugin.bot().alive(session)) return;
            failures = Math.min(failures + 1, 5);
            // Delay is 2 << failures seconds, capped at 60, plus up to one second of jitter: 4, 8,
            // 16, 32, then 64 capped to 60.
            nextFlushNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(Math.min(60,
                    2L << failures)) + ThreadLocalRandom.current().nextLong(1_000_000_000L);
            Instant now = plugin.clock().instant();
            if (now.isAfter(lastFailureLog.plusSeconds(60))) {
                lastFailureLog = now;
                plugin.error(failure);
            }
        } finally {
            flushPending.set(false);
        }
    }

    /**
     * Old entries are pruned first: user entries after 120 seconds, channel entries after 60. A
     * request is refused for a new user when 4096 are tracked, for a user within 2 seconds of
     * their last accept, or when 20 were accepted in the last minute; an accepted request records
     * both times.
     */
    private boolean rate(String user) {
        synchronized (users) {
            Instant now = plugin.clock().instant();
            users.values().removeIf(t -> !now.isBefore(t.plusSeconds(120)));
            while (!channelTimes.isEmpty() && !now.isBefore(channelTimes.peekFirst().plusSeconds(60))) {
                channelTimes.removeFirst();
            }
            if (users.size() >= 4096 && !users.containsKey(user)
                    || users.containsKey(user) && now.isBefore(users.get(user).plusSeconds(2))
                    || channelTimes.size() >= 20) return false;
            users.put(user, now);
            channelTimes.addLast(now);
            return true;
        }
    }

    /**
     * Requires view access to the channel, then defers to ConsolePolicy with the administrator
     * flag and the member's role IDs.
     */
    private boolean access(Member member, TextChannel channel, Settings settings) {
        return member.hasPermission(channel, Permission.VIEW_CHANNEL)
                && ConsolePolicy.authorized(member.hasPermission(Permission.ADMINISTRATOR),
                member.getRoles().stream().map(ISnowflake::getId).collect(Collectors.toSet()), settings);
    }

    /**
     * session is the bot generation when the event arrived; the worker drops the request once that
     * session is no longer alive.
     */
    public void receive(MessageReceivedEvent event, long session) {
        // This handler runs on the JDA thread, so server policy and command side effects are
        // deferred to the worker rather than blocking heartbeats and event delivery.
        if (event.getMessage().getType() != MessageType.DEFAULT) return;
        Settings captured = plugin.settings();
        String raw = event.getMessage().getContentRaw();
        if (raw.startsWith("dy!")) return;
        ConsolePolicy.Source source = new ConsolePolicy.Source(event.getGuild().getId(),
                event.getChannel().getId(), !event.getAuthor().isBot(), event.isWebhookMessage(),
                event.getChannel().getType().isThread(), event.getMessage().isEdited(),
                !event.getMessage().getAttachments().isEmpty());
        // Source policy runs before the rate limit, so messages that fail it use no rate slots; a
        // message that later fails parsing has already used one.
        if (!ConsolePolicy.source(source, captured) || !rate(event.getAuthor().getId())) return;
        String command;
        try {
            command = ConsolePolicy.command(raw);
        } catch (IllegalArgumentException e) {
            return;
        }
        // Incrementing first and undoing on overflow keeps concurrent receivers from exceeding 50
        // in-flight tasks.
        if (pending.incrementAndGet() > 50) {
            pending.decrementAndGet();
            return;
        }
        long version = policy.get();
        String user = event.getAuthor().getId();
        String messageId = event.getMessageId();
        Instant created = event.getMessage().getTimeCreated().toInstant();
        plugin.submit(() -> {
            // The 30-second window is measured from message creation, and abs() also rejects
            // timestamps too far ahead of the clock.
            if (closed || version != policy.get() || !plugin.bot().alive(session)
                    || Duration.between(created, plugin.clock().instant()).abs().getSeconds() > 30) {
                throw new IllegalStateException("Expired console request");
            }
            plugin.bot().validateChannel(captured.consoleChannel(), true);
            TextChannel channel = plugin.bot().channel(captured.consoleChannel());
            // useCache(false) fetches the member's current roles rather than cached ones.
            Member member = plugin.bot().await(
                    channel.getGuild().retrieveMemberById(user).useCache(false));
            String authority = plugin.bot().consoleAuthority(member, captured);
            if (authority.isEmpty()) throw new IllegalStateException("Console access denied");
            // Messages the store does not accept are not run again.
            if (!plugin.store().accept(messageId, plugin.clock().instant())) return false;
            // Only the first word is audited, sanitised; arguments are never written.
            String commandRoot = command.split(" ", 2)[0];
            plugin.audit().write(user, "console-accepted guild=" + captured.guild()
                            + " channel=" + captured.consoleChannel(), messageId,
                    "root=" + buffer.sanitize(commandRoot) + " args=omitted authority=" + authority);
            // Re-authorize after the accepted-command audit and immediately before the Bukkit
            // dispatch transition. The dispatch block then contains no network operation, so
            // member retrieval/authority expiry cannot cross the Paper main-thread boundary.
            Member fresh = plugin.bot().await(
                    channel.getGuild().retrieveMemberById(user).useCache(false));
            plugin.bot().channel(captured.consoleChannel());
            if (plugin.bot().consoleAuthority(fresh, captured).isEmpty()) {
                throw new IllegalStateException("Console access changed");
            }
            // Runs on the main thread and repeats every freshness check there, so a configuration
            // or generation change during the network steps rejects the dispatch.
            DispatchResult dispatched = plugin.mainValue(() -> {
                Settings current = plugin.settings();
                if (closed || version != policy.get() || !plugin.bot().alive(session)
                        || !current.equals(captured) || !current.consoleEnabled()
                        || !current.commandsEnabled()
                        || !plugin.bot().content()
                        || Duration.between(created, plugin.clock().instant()).abs().getSeconds() > 30) {
                    return DispatchResult.REJECTED;
                }
                // dispatchCommand returning false is reported as not-found.
                return plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command)
                        ? DispatchResult.DISPATCHED : DispatchResult.NOT_FOUND;
            });
            String result = switch (dispatched) {
                case DISPATCHED -> "dispatched";
                case NOT_FOUND -> "not-found";
                case REJECTED -> "rejected";
            };
            // Records the terminal result.
            plugin.store().result(messageId, result);
            plugin.audit().write(user, "console-result", messageId, result);
            return true;
        }).whenComplete((v, e) -> {
            pending.decrementAndGet();
            if (e != null && !closed && version == policy.get()
                    && plugin.bot().alive(session)) {
                plugin.error(e);
            }
        });
    }
    /**
     * closed is set first so the appender, the timer and queued tasks stop before the buffer and
     * limits are cleared.
     */
    @Override public void close() {
        closed = true;
        invalidate();
        timer.shutdownNow();
        if (root != null && appender != null) {
            root.removeAppender(appender);
            appender.stop();
        }
    }

    /**
     * Terminal outcome of a dispatch attempt, stored and audited as dispatched, not-found or
     * rejected.
     */
    private enum DispatchResult { DISPATCHED, NOT_FOUND, REJECTED }
}
