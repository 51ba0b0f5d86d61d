package dev.solvatia.chat;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.ChatSettings;
import dev.solvatia.config.Settings;
import dev.solvatia.discord.IngressLimit;
import dev.solvatia.language.ConsoleDiagnostics;
import dev.solvatia.lib.jda.api.entities.Message;
import dev.solvatia.lib.jda.api.entities.Role;
import dev.solvatia.lib.jda.api.entities.sticker.StickerItem;
import dev.solvatia.lib.jda.api.events.message.MessageReceivedEvent;
import dev.solvatia.util.PluginThreads;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;

/** Bridges Minecraft public chat and Discord chat.
 *
 * <p>Events enter a bounded main-thread queue and a separate ordered sender sends
 * Discord messages, avoiding synchronous work on the Minecraft event path.
 * Runtime generations and TTLs make even outstanding callbacks obsolete at a
 * pause, reload or disable. Minecraft chat preference is read from the local
 * cache; a cold cache skips the player and kicks off an asynchronous preload
 * instead of blocking the event thread.
 */
public final class ChatBridge implements AutoCloseable {
    private final SolvaTia plugin;
    private final Ranks ranks;
    private final Clock clock;
    private final IngressLimit incomingRate, outgoingRate;

    /** A message for Discord, valid while its policy and session generations are unchanged.
     *
     * @param text Discord text to send.
     * @param color Embed colour for ordered event embeds.
     * @param policy Chat policy generation at enqueue time.
     * @param session Discord session generation at enqueue time.
     * @param expires Last trusted instant for this pending operation.
     */
    public record Outgoing(String text, Integer color, long policy, long session, Instant expires,
                           String username, String avatar, String body) {
        /** Creates an operation without a webhook identity.
         *
         * @param text Discord text to send.
         * @param color Embed colour for ordered event embeds.
         * @param policy Chat policy generation at enqueue time.
         * @param session Discord session generation at enqueue time.
         * @param expires Last trusted instant for this pending operation.
         */
        public Outgoing(String text, Integer color, long policy, long session, Instant expires) {
            this(text, color, policy, session, expires, null, null, null);
        }
    }

    /** Immutable admission snapshot captured before bounded asynchronous work. */
    record Context(Settings settings, long policy, long session, Instant expires, long epoch) {}
    private record Queued(Outgoing message, Settings settings, UUID sender, long epoch) {}

    private record Incoming(String role, int color, String name, String message,
                            String replyAuthor, long policy, long session, Instant expires,
                            Settings settings, long epoch, List<ChatText.Attachment> attachments) {}

    /**
     * Capacity is 128 outbound and 64 inbound. A full queue drops new items.
     */
    private final ArrayBlockingQueue<Queued> outbound = new ArrayBlockingQueue<>(128);
    private final ArrayBlockingQueue<Incoming> inbound = new ArrayBlockingQueue<>(64);
    /**
     * Guarded by synchronizing on the map itself. It maps a message id to the instant its
     * duplicate entry expires.
     */
    private final Map<String, Instant> received =
            new LinkedHashMap<>();
    private final AtomicLong policy = new AtomicLong();

    private final AtomicBoolean drainScheduled = new AtomicBoolean();
    private final AtomicBoolean sendScheduled = new AtomicBoolean();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(
            PluginThreads.factory("SolvaTia-chat"));
    private final ChatPreferences preferences;
    private volatile boolean inboundPaused, outboundPaused;
    private volatile Instant nextSend = Instant.EPOCH;
    private final AtomicLong inboundEpoch = new AtomicLong();
    private final AtomicLong outboundEpoch = new AtomicLong();
    private final AtomicReference<Instant> preferenceWarning = new AtomicReference<>(Instant.EPOCH);
    private volatile boolean closed, started;
    private volatile Instant pause = Instant.EPOCH;
    private Instant lastWarning = Instant.EPOCH;

    /** Creates ordered chat forwarding independent of the public listener.
     *
     * @param plugin Plugin providing ranks, assets, scheduling and diagnostics.
     *
     */
    public ChatBridge(SolvaTia plugin) {
        this.plugin = plugin; this.ranks = new Ranks(plugin); this.clock = plugin.clock();
        this.incomingRate = new IngressLimit(clock, 5, 2); this.outgoingRate = new IngressLimit(clock, 5, 2);
        this.preferences = new ChatPreferences(plugin.getDataFolder().toPath()
                .resolve("chat-preferences.db"));
    }

    /** Starts the dedicated chat sender for the bridge's lifetime. */
    public void start() {
        started = true;
        // Online players' preferences are preloaded, so inbound chat does not skip them on a cold
        // cache.
        for (Player player : plugin.getServer().getOnlinePlayers()) load(player.getUniqueId());
        // Sends anything queued before start, since wake() does nothing while not started.
        wake();
    }

    private void wake() {
        if (!started || closed || outbound.isEmpty()
                || !sendScheduled.compareAndSet(false, true)) return;
        var now = clock.instant();
        // A send is due at the later of the slowmode gate and the failure pause. It is pulled
        // earlier to the soonest expiry so that stale items are purged on time instead of sitting
        // until the gate opens.
        Instant due = nextSend.isAfter(pause) ? nextSend : pause;
        for (Queued pending : outbound) {
            if (pending.message().expires().isBefore(due)) due = pending.message().expires();
        }
        // A due time less than a millisecond away still waits 1 ms rather than 0. For example, 400
        // µs ahead truncates to 0 ms and is raised to 1, so the run does not fire before the gate
        // and reschedule itself in a tight loop.
        long delay = due.isAfter(now) ? Math.max(1L, Duration.between(now, due).toMillis()) : 0L;
        try {
            worker.schedule(() -> {
                // The flag is cleared before wake() is called again so that the next run can chain
                // itself. Without this, items queued during a flush would wait until the next
                // offer.
                try { flush(); } finally { sendScheduled.set(false); wake(); }
            }, delay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException shutdown) {
            // Rejection is expected only after close() has shut the worker down. Otherwise it is
            // rethrown, with the flag already reset so a later wake can retry.
            sendScheduled.set(false);
            if (!closed) throw shutdown;
        }
    }

    /** Reads one player's preference snapshot without blocking the game thread.
     *
     * @param id The player's UUID.
     * @return The player's preference, loaded asynchronously.
     */
    public CompletableFuture<ChatPreferences.Preference> preference(UUID id) { return preferences.get(id); }

    /** Updates and durably stores one preference.
     *
     * @param id The player's UUID.
     * @param key The preference key; only "inbound" exists.
     * @param enabled The new value.
     */
    public CompletableFuture<ChatPreferences.Preference> preference(UUID id, String key, boolean enabled) {
        return preferences.set(id, key, enabled);
    }

    /** Returns the current cached preference without starting a read.
     *
     * @param id The player's UUID.
     */
    public ChatPreferences.Preference preferencePreview(UUID id) { return preferences.peek(id); }

    /** Loads a preference snapshot, warning at most once a minute on failure. */
    public void load(UUID id) {
        preferences.get(id).exceptionally(error -> {
            var previous = preferenceWarning.get();
            var now = clock.instant();
            // The compare-and-set lets only one of several concurrent failures log, and at most
            // once per 60 seconds.
            if (!now.isBefore(previous.plusSeconds(60))
                    && preferenceWarning.compareAndSet(previous, now)) {
                plugin.getLogger().warning(ConsoleDiagnostics.text(plugin, "error-chat-preferences", Map.of()));
            }
            // The failure is swallowed. The cache stays cold, and drain retries the load the next
            // time it meets this player.
            return null;
        });
    }

    /** Removes volatile state for one departed player. */
    public void leave(UUID id) { preferences.leave(id); outbound.removeIf(item -> id.equals(item.sender())); }

    /** Reports whether a known traffic side is paused.
     *
     * @param direction "inbound", "outbound" or "both".
     */
    public boolean paused(String direction) {
        return switch (direction) {
            case "inbound" -> inboundPaused;
            case "outbound" -> outboundPaused;
            // Reports true only when both sides are paused.
            case "both" -> inboundPaused && outboundPaused;
            default -> false;
        };
    }

    /** Pauses or resumes a traffic side and invalidates work queued before the change. */
    public boolean pause(String direction, boolean state) {
        // An unknown direction changes nothing and reports false.
        if (!Set.of("inbound", "outbound", "both").contains(direction)) return false;
        // Any direction other than "outbound" affects inbound, and vice versa, so "both" affects
        // both sides. Bumping the epoch makes contexts captured before the change fail their later
        // checks.
        if (!direction.equals("outbound")) { inboundPaused = state; inboundEpoch.incrementAndGet(); inbound.clear(); }
        if (!direction.equals("inbound")) { outboundPaused = state; outboundEpoch.incrementAndGet(); outbound.clear(); }
        return true;
    }

    /** Invalidates queued chat in both directions and resets rate limits and duplicate tracking. */
    public void invalidate() { policy.incrementAndGet(); outbound.clear(); inbound.clear();
        incomingRate.clear(); outgoingRate.clear(); synchronized (received) { received.clear(); } }

    /** Checks whether an operation may still enter Discord.
     *
     * @param outgoing The operation to check.
     */
    public boolean current(Outgoing outgoing) {
        // Both queue entry and the Discord send repeat this full predicate
        // immediately before use. A replacement session, disconnect, pause,
        // reload or disable cannot admit or deliver an operation from its predecessor.
        return !closed && plugin.ready() && outgoing.policy() == policy.get()
                && plugin.bot().alive(outgoing.session()) && plugin.bot().usable()
                && clock.instant().isBefore(outgoing.expires())
                && !plugin.settings().chat().channel().isEmpty();
    }

    /** Captures the exact settings instance and trusted runtime generation for one player-driven message. */
    Context capture() {
        // A player-driven message stays valid for 5 seconds after capture.
        return new Context(plugin.settings(), policy.get(), plugin.bot().generation(),
                clock.instant().plusSeconds(5), outboundEpoch.get());
    }

    /** Rechecks an asynchronously captured operation before it enters a queue. */
    boolean current(Context context) {
        return context.epoch() == outboundEpoch.get() && context.settings().equals(plugin.settings())
                && current(new Outgoing("", null, context.policy(), context.session(), context.expires()));
    }

    /** Rechecks an admitted event and the configuration tied to that player interaction. */
    private boolean current(Queued queued) {
        // The exact Settings instance captured at admission must still be current, so a reload
        // drops queued items.
        return !outboundPaused && queued.epoch() == outboundEpoch.get() && current(queued.message())
                && queued.settings().equals(plugin.settings());
    }
    /** Decides whether a chat callback represents one ordinary public chat line.
     *
     * <p>The line must not be cancelled, hidden or muted, and its audience must
     * include every public player.
     */
    public static boolean publicChat(boolean cancelled, boolean hidden, boolean muted,
            Set<UUID> audience, Set<UUID> onlinePlayers) {
        // An empty server never counts as public. The audience must contain every online player,
        // and may also contain others.
        return !cancelled && !hidden &&
                !muted && !onlinePlayers.isEmpty() && audience.containsAll(onlinePlayers);
    }

    /** True when any plugin sets vanished, hidden or solvatia-hidden metadata to true. */
    public static boolean hidden(Player player) {
        return flag(player, "vanished") || flag(player, "hidden") || flag(player, "solvatia-hidden");
    }

    /** True when any plugin sets muted or solvatia-muted metadata to true. */
    public static boolean muted(Player player) {
        return flag(player, "muted") || flag(player, "solvatia-muted");
    }

    private static boolean flag(Player player, String name) {
        // A single truthy value from any metadata owner is enough.
        return player.getMetadata(name).stream().anyMatch(value -> value.asBoolean());
    }

    /** A player is visible unless flagged hidden or hidden from any other online player. */
    public boolean visible(Player player) {
        if (hidden(player)) return false;
        for (Player other : plugin.getServer().getOnlinePlayers())
            if (!other.getUniqueId().equals(player.getUniqueId()) && !other.canSee(player)) return false;
        return true;
    }

    /** A death is public when victim and killer are visible, the team always shows death messages
     * and the text names no hidden player. */
    public boolean publicDeath(Player player, String message) {
        if (!visible(player)) return false;
        Player killer = player.getKiller();
        if (killer != null && !visible(killer)) return false;
        var board = player.getScoreboard();
        var team = board == null ? null : board.getEntryTeam(player.getName());
        // A player without a team passes. A team passes only when death messages are set to
        // ALWAYS.
        if (team != null && team.getOption(Team.Option.DEATH_MESSAGE_VISIBILITY) != Team.OptionStatus.ALWAYS)
            return false;
        // Only the first 1200 plain characters are searched for hidden players' names.
        String text = ChatText.plain(message, 1200);
        for (Player other : plugin.getServer().getOnlinePlayers())
            if (!visible(other) && text.contains(other.getName())) return false;
        return true;
    }

    /** Sends one current non-muted Minecraft chat message to the configured channel.
     *
     * @param player The player who chatted.
     * @param message Minecraft chat message being forwarded.
     */
    public void minecraft(Player player, String message) { minecraft(player, message, capture()); }

    /** Sends or drops one player message according to its admission context. */
    void minecraft(Player player, String message, Context context) {
        // Outbound chat has its own switch; a disabled direction allocates no queue entry.
        if (outboundPaused || !current(context) || !context.settings().chat().toDiscord()
                || !player.isOnline() || !visible(player) || muted(player)
                || !player.hasPermission("solvatia.chat.send")
                || !outgoingRate.admit(player.getUniqueId().toString())) return;
        String clean = ChatText.plain(message, 800);
        // A message that is empty after plain-text cleanup and the 800-character cap is not sent.
        if (clean.isEmpty()) return;
        String rank = ranks.rank(player);
        String rendered = ChatText.discord(template("chat-to-discord"), rank, player.getName(), clean);
        // Webhook mode also passes the display name, avatar and body, so the message appears under
        // the player's identity.
        if (context.settings().chat().webhook()) offer(rendered, null, context, player.getUniqueId(),
                ChatText.webhookName(rank, player.getName()),
                ChatText.avatar(context.settings().chat().avatar(), player.getUniqueId(), player.getName()),
                ChatText.webhookBody(clean));
        else offer(rendered, null, context, player.getUniqueId());
    }

    /** Queues an event only for the event class currently enabled in configuration.
     *
     * @param event Plugin key identifying this event.
     * @param player The player the event is about.
     * @param message Death or advancement text for the event.
     */
    public void event(String event, Player player, String message) {
        event(event, player, message, capture());
    }

    void event(String event, Player player, String message, Context context) {
        // The context is checked here and again when the message is queued.
        if (!current(context)) return;
        ChatSettings chat = context.settings().chat();
        // An unknown event key counts as disabled.
        boolean enabled = switch (event) {
            case "join" -> chat.join(); case "quit" -> chat.quit(); case "death" -> chat.death();
            case "first-join" -> chat.firstJoin(); case "advancement" -> chat.advancement(); default -> false;
        };
        if (!enabled || !visible(player)) return;
        int color = switch (event) {
            case "join" -> chat.joinColor(); case "quit" -> chat.quitColor();
            case "first-join" -> chat.firstJoinColor(); case "advancement" -> chat.advancementColor();
            // Any event without its own colour, in practice death, uses the death colour.
            default -> chat.deathColor();
        };
        String text = event.equals("advancement") ? ChatText.advancement(
                template("chat-advancement"), player.getName(), message)
                : ChatText.event(template("chat-" + event), player.getName(), message);
        offer(text, color, context);
    }

    private String template(String key) {
        String language = plugin.bot().activeLanguage();
        return plugin.messages().get(true, language, key);
    }

    /** Queues text for Discord if the bridge currently accepts it.
     *
     * @param text Discord text to send.
     * @param color Embed colour for ordered event embeds.
     */
    public boolean offer(String text, Integer color) {
        return offer(text, color, capture());
    }

    private boolean offer(String text, Integer color, Context context) {
        return offer(text, color, context, null);
    }

    private boolean offer(String text, Integer color, Context context, UUID sender) {
        return offer(text, color, context, sender, null, null, null);
    }

    private boolean offer(String text, Integer color, Context context, UUID sender,
                           String username, String avatar, String body) {
        long admissionPolicy = context.policy();
        Settings admissionSettings = context.settings();
        // Any unusable bridge state discards everything already queued.
        if (closed || outboundPaused || !plugin.ready() || !plugin.bot().usable()
                || admissionSettings.chat().channel().isEmpty() || clock.instant().isBefore(pause)) {
            outbound.clear();
            return false;
        }
        // Blank text is rejected. So is text longer than 1900 characters, which leaves room under
        // Discord's 2000-character message limit.
        if (!current(context) || text.isBlank() || text.length() > 1900) return false;
        // A full queue of 128 rejects the item instead of blocking the caller.
        boolean accepted = outbound.offer(new Queued(new Outgoing(
                text, color, admissionPolicy, context.session(), context.expires(),
                username, avatar, body), admissionSettings, sender, context.epoch()));
        // Only an accepted item needs a sender run.
        if (accepted) wake();
        return accepted;
    }

    /** Sends one ordered chat item while respecting Discord slowmode. */
    public synchronized void flush() {
        // Stale entries are purged before the slowmode check, so they do not occupy queue capacity
        // while the gate is closed.
        outbound.removeIf(item -> !current(item));
        if (clock.instant().isBefore(nextSend)) return;
        var item = outbound.poll();
        if (item == null) return;
        // A stale head item is discarded. If the bot itself is unusable, all queued work and the
        // limits are reset as well.
        if (!current(item)) { if (!plugin.bot().usable()) invalidate(); return; }
        // The supplier lets sendChat repeat the full current() check right before delivery.
        try { plugin.bot().sendChat(item.message(), () -> current(item));
            // The next send waits for the channel slowmode, with a floor of 500 ms. For example, a
            // 3 second slowmode gives 3000 ms, and no slowmode gives 500 ms.
            nextSend = clock.instant().plusMillis(Math.max(500L,
                    TimeUnit.SECONDS.toMillis(plugin.bot().chatSlowmodeSeconds())));
        }
        catch (Exception failure) { invalidate();
            pause = clock.instant().plusSeconds(15);
            // The warning is logged at most once per 60 seconds. lastWarning is only touched
            // inside this synchronized method.
            if (!clock.instant().isBefore(lastWarning.plusSeconds(60))) {
                lastWarning = clock.instant();
                plugin.getLogger().warning(ConsoleDiagnostics.text(plugin, "error-chat-delivery", Map.of())); }
        }
    }

    /** Chooses the highest displayable Discord role.
     *
     * @param roles Ordered Discord role snapshot considered for display.
     */
    public static Role highestRole(List<Role> roles) {
        // The everyone role and integration-managed roles are never shown. The result is null when
        // no other role remains.
        return roles.stream().filter(role -> !role.isPublicRole() && !role.isManaged())
                .max(Comparator.comparingInt(Role::getPosition)).orElse(null);
    }

    /** Returns the primary colour shown by Discord for the selected role.
     *
     * @param role The role, or null.
     */
    @SuppressWarnings("deprecation")
    public static int primaryRoleColor(Role role) {
        // Only the raw primary colour is used; no role yields 0.
        return role == null ? 0 : role.getColors().getPrimaryRaw();
    }

    /** Accepts only fresh, non-blank human messages that are not bot commands.
     *
     * @param bot Whether the author is a bot account.
     * @param webhook Whether the message was sent by a webhook.
     * @param fresh Whether the message was created close to the current time.
     * @param text Raw message text.
     * @param prefix Bot command prefix.
     */
    public static boolean human(boolean bot, boolean webhook, boolean fresh, String text, String prefix) {
        return !bot && !webhook && fresh && !text.isBlank() && !text.startsWith(prefix);
    }

    /** Returns a bounded summary of Discord-hosted attachments and stickers. */
    public static List<ChatText.Attachment> attachments(Message message) {
        var result = new ArrayList<ChatText.Attachment>();
        for (Message.Attachment item : message.getAttachments()) {
            // The cap of 5 counts file attachments first, then stickers. It is applied before
            // non-Discord URLs are removed, so the result can hold fewer than 5 items.
            if (result.size() >= 5) break;
            result.add(new ChatText.Attachment(item.isImage() ? "image" : item.isVideo() ? "video" : "file",
                    item.getFileName(), item.getUrl()));
        }
        for (StickerItem sticker : message.getStickers()) {
            if (result.size() >= 5) break;
            result.add(new ChatText.Attachment("sticker", sticker.getName(), sticker.getIconUrl()));
        }
        result.removeIf(item -> !ChatText.discordMedia(item.url()));
        return List.copyOf(result);
    }

    /** Validates a Discord receive event on the Discord worker before it is queued for Minecraft.
     *
     * @param event JDA event for the message being processed.
     * @param session Discord session generation that delivered the event.
     */
    public void receive(MessageReceivedEvent event, long session) {
        long admissionPolicy = policy.get();
        long admissionInboundEpoch = inboundEpoch.get();
        // Settings are captured once so every later check uses one coherent instance.
        var admissionSettings = plugin.settings();
        var content = event.getMessage().getContentRaw();
        var created = event.getMessage().getTimeCreated().toInstant();
        var attachments = admissionSettings.chat().attachments()
                ? attachments(event.getMessage()) : List.<ChatText.Attachment>of();
        // An attachment-only message has blank raw content and would fail the non-blank test in
        // human(). A zero-width space lets it through without adding visible text.
        if (content.isBlank() && !attachments.isEmpty()) content = "\u200b";
        if (closed || inboundPaused || !admissionSettings.chat().toMinecraft() || !event.isFromGuild()
                || !event.getGuild().getId().equals(plugin.bot().applied().guild())
                || !event.getChannel().getId().equals(admissionSettings.chat().channel())
                || event.getMember() == null
                || !human(event.getAuthor().isBot(), event.isWebhookMessage(),
                        !created.isBefore(clock.instant().minusSeconds(5))
                                && !created.isAfter(clock.instant().plusSeconds(5)),
                        content, admissionSettings.botPrefix())
                || !plugin.bot().content() || !plugin.bot().alive(session)) return;
        synchronized (received) {
            var now = clock.instant();
            // Entries are kept in insertion order with one TTL, so expired ones lead.
            Iterator<Instant> expiry = received.values().iterator();
            while (expiry.hasNext() && !now.isBefore(expiry.next())) expiry.remove();
            // A repeated message id within 60 seconds is dropped. When 4096 live ids are tracked,
            // new messages are dropped rather than evicting older ids.
            if (received.containsKey(event.getMessageId()) || received.size() >= 4096) return;
            received.put(event.getMessageId(), clock.instant().plusSeconds(60));
        }
        // The rate limit is charged only after the duplicate check, so redelivered events do not
        // use up an author's budget.
        if (!incomingRate.admit(event.getAuthor().getId())) return;
        var role = highestRole(event.getMember().getRoles());
        var message = ChatText.plain(event.getMessage().getContentDisplay(), 800);
        if (message.isEmpty() && attachments.isEmpty()) return;
        var replyTo = event.getMessage().getReferencedMessage();
        // A message that is not a reply gets an empty author.
        var replyAuthor = replyTo == null ? "" : ChatText.plain(replyTo.getAuthor().getName(), 64);
        var incoming = new Incoming(role == null ? "" : ChatText.plain(role.getName(), 64),
                primaryRoleColor(role), ChatText.plain(event.getMember().getEffectiveName(), 64),
                message, replyAuthor, admissionPolicy, session, clock.instant().plusSeconds(5),
                admissionSettings, admissionInboundEpoch, attachments);
        // A reconnect, pause or reload may have happened during validation.
        if (closed || inboundPaused || admissionInboundEpoch != inboundEpoch.get()
                || admissionPolicy != policy.get() || !admissionSettings.equals(plugin.settings())
                || !plugin.bot().alive(session)) return;
        // Only a fully validated Discord message reaches the main-thread drainer.
        if (inbound.offer(incoming) && drainScheduled.compareAndSet(false, true))
            plugin.onMain(this::drain);
    }

    private void drain() {
        try {
            // At most 64 entries, the inbound capacity, are handled per main-thread run. Any
            // remainder is rescheduled in the finally block.
            for (int i = 0; i < 64; i++) {
                var incoming = inbound.poll();
                if (incoming == null) return;
                // The captured runtime generation stays authoritative after reload or pause.
                if (closed || inboundPaused || incoming.epoch() != inboundEpoch.get() || !plugin.ready()
                        || !plugin.settings().chat().toMinecraft() || incoming.policy() != policy.get()
                        || !incoming.settings().equals(plugin.settings())
                        || !plugin.bot().alive(incoming.session()) || !plugin.bot().usable()
                        || !clock.instant().isBefore(incoming.expires())) continue;
                TextComponent render = ChatText.minecraft(template("chat-to-minecraft"), incoming.role(),
                        incoming.color(), incoming.name(), incoming.message(), incoming.replyAuthor());
                if (!incoming.attachments().isEmpty()) {
                    String lang = plugin.bot().activeLanguage();
                    ChatText.attachments(render, incoming.attachments(),
                            kind -> plugin.messages().get(false, lang, "chat-attachment-" + kind),
                            plugin.messages().get(false, lang, "chat-attachment-hover"));
                }
                for (Player online : plugin.getServer().getOnlinePlayers()) {
                    var preference = preferences.peek(online.getUniqueId());
                    // A cold cache skips this player and starts loading instead of blocking.
                    if (preference == null) { load(online.getUniqueId()); continue; }
                    if (preference.inbound() && online.hasPermission("solvatia.chat.receive"))
                        online.spigot().sendMessage(render);
                }
            }
        } finally {
            // The flag is cleared before the emptiness check so that no entry is stranded. A
            // receiver that offered while this batch was ending saw the flag still set and skipped
            // scheduling, so this recheck picks its entry up.
            drainScheduled.set(false);
            // Reschedule if entries arrived during the bounded batch.
            if (!inbound.isEmpty() && drainScheduled.compareAndSet(false, true))
                plugin.onMain(this::drain);
        }
    }

    /** Reports queued cross-domain chat work.
     *
     * @return Number of queued messages in both directions.
     */
    public int queued() { return outbound.size() + inbound.size(); }

    /** Invalidates pending chat state and stops its dedicated sender. */
    @Override public void close() {
        // closed is set first so that a wake racing with the shutdown swallows the rejection
        // instead of throwing it.
        closed = true; invalidate(); worker.shutdownNow(); preferences.close();
    }
}
