/*
 * Runs the plugin's Discord client: it builds a JDA connection from the current settings, tracks
 * its lifecycle state, and answers slash commands, panel buttons, link modals and prefix messages
 * in the one configured guild. Each connection gets a session number from the generation counter.
 * Listeners, transports and REST checks test that number through alive(session), so work left over
 * from a stopped or replaced client is dropped. start, stop and restart serialize on the lifecycle
 * lock, while state fields change under the Bot monitor. onReady registers slash commands and sets
 * the active language, and usable() stays false until then, which holds back most handlers.
 */
package dev.solvatia.discord;

import dev.solvatia.SolvaTia;
import dev.solvatia.chat.ChatBridge;
import dev.solvatia.chat.ShutdownNotice;
import dev.solvatia.command.Words;
import dev.solvatia.config.Settings;
import dev.solvatia.giveaway.GiveawayView;
import dev.solvatia.language.ConsoleDiagnostics;
import dev.solvatia.language.Messages;
import dev.solvatia.lib.jda.api.EmbedBuilder;
import dev.solvatia.lib.jda.api.JDA;
import dev.solvatia.lib.jda.api.JDABuilder;
import dev.solvatia.lib.jda.api.Permission;
import dev.solvatia.lib.jda.api.components.container.Container;
import dev.solvatia.lib.jda.api.components.label.Label;
import dev.solvatia.lib.jda.api.components.textdisplay.TextDisplay;
import dev.solvatia.lib.jda.api.components.textinput.TextInput;
import dev.solvatia.lib.jda.api.components.textinput.TextInputStyle;
import dev.solvatia.lib.jda.api.entities.Guild;
import dev.solvatia.lib.jda.api.entities.ISnowflake;
import dev.solvatia.lib.jda.api.entities.Invite;
import dev.solvatia.lib.jda.api.entities.Member;
import dev.solvatia.lib.jda.api.entities.Message;
import dev.solvatia.lib.jda.api.entities.MessageEmbed;
import dev.solvatia.lib.jda.api.entities.Role;
import dev.solvatia.lib.jda.api.entities.Webhook;
import dev.solvatia.lib.jda.api.entities.channel.concrete.TextChannel;
import dev.solvatia.lib.jda.api.events.guild.member.GuildMemberJoinEvent;
import dev.solvatia.lib.jda.api.events.guild.member.GuildMemberRemoveEvent;
import dev.solvatia.lib.jda.api.events.guild.member.GuildMemberUpdateEvent;
import dev.solvatia.lib.jda.api.events.guild.member.update.GuildMemberUpdateBoostTimeEvent;
import dev.solvatia.lib.jda.api.events.interaction.ModalInteractionEvent;
import dev.solvatia.lib.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import dev.solvatia.lib.jda.api.events.interaction.component.ButtonInteractionEvent;
import dev.solvatia.lib.jda.api.events.message.MessageReceivedEvent;
import dev.solvatia.lib.jda.api.events.role.update.RoleUpdatePermissionsEvent;
import dev.solvatia.lib.jda.api.events.session.ReadyEvent;
import dev.solvatia.lib.jda.api.events.session.SessionDisconnectEvent;
import dev.solvatia.lib.jda.api.events.session.SessionRecreateEvent;
import dev.solvatia.lib.jda.api.events.session.SessionResumeEvent;
import dev.solvatia.lib.jda.api.events.session.ShutdownEvent;
import dev.solvatia.lib.jda.api.exceptions.ErrorResponseException;
import dev.solvatia.lib.jda.api.hooks.ListenerAdapter;
import dev.solvatia.lib.jda.api.interactions.Interaction;
import dev.solvatia.lib.jda.api.interactions.InteractionHook;
import dev.solvatia.lib.jda.api.interactions.commands.Command;
import dev.solvatia.lib.jda.api.interactions.commands.OptionType;
import dev.solvatia.lib.jda.api.interactions.commands.build.Commands;
import dev.solvatia.lib.jda.api.interactions.commands.build.SlashCommandData;
import dev.solvatia.lib.jda.api.modals.Modal;
import dev.solvatia.lib.jda.api.requests.ErrorResponse;
import dev.solvatia.lib.jda.api.requests.GatewayIntent;
import dev.solvatia.lib.jda.api.requests.RestAction;
import dev.solvatia.lib.okhttp3.OkHttpClient;
import dev.solvatia.linking.Linking;
import dev.solvatia.storage.Store;
import dev.solvatia.util.PluginThreads;

import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

public final class Bot {
    /**
     * DISABLED after a finished stop or when the bot is switched off; STARTING from build until
     * command registration ends; CONNECTED or DEGRADED after ready, depending on granted intents
     * and failures; STOPPING during stop; FAILED when credentials are missing, the build throws,
     * or the gateway shuts down for a reason other than the intent fallback.
     */
    public enum State { DISABLED, STARTING, CONNECTED, DEGRADED, STOPPING, FAILED }

    private final SolvaTia plugin;
    private final PanelService panel;
    /**
     * True only while GUILD_MEMBERS is still requested for this connection and the client is
     * usable; the intent fallback in onShutdown clears members, so this turns false after a
     * refusal.
     */
    public boolean roleMemberEvents() { return members && usable(); }
    /**
     * Bumped by every start, every stop and the intent fallback. Sessions captured earlier then
     * fail alive(), so their listeners, transports and queued REST checks stop acting.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Held by start, stop and restart so a restart's stop and start cannot interleave with another
     * lifecycle call; the Bot monitor is taken inside it for field changes, never the other way
     * round.
     */
    private final Object lifecycle = new Object();
    /**
     * Open link modals keyed by the random UUID embedded in the modal id; an entry is removed when
     * its modal is submitted, and the map is cleared on stop and on the intent fallback.
     */
    private final Map<String, Form> forms = new ConcurrentHashMap<>();
    /**
     * Null whenever no client exists; stop and the fallback set it to null before the old client
     * is shut down.
     */
    private volatile JDA jda;
    /**
     * Read without locking by usable(), diagnostics and status replies; written under the Bot
     * monitor.
     */
    private volatile State state = State.DISABLED;
    /**
     * Settings snapshot taken at start; guild checks compare against it rather than the live
     * settings, so a guild change only takes effect after a restart.
     */
    private volatile Settings applied;
    /**
     * Empty until register() finishes for the current session and cleared again by stop; usable()
     * requires it to be non-empty.
     */
    private volatile String activeLanguage = "";
    /**
     * Whether MESSAGE_CONTENT was requested for the current connection; the fallback after a
     * privileged-intent refusal sets it false.
     */
    private volatile boolean content;
    /**
     * Whether GUILD_MEMBERS was requested for the current connection; cleared together with
     * content by the intent fallback.
     */
    private volatile boolean members;
    // True when every privileged intent the applied settings need was granted.
    private boolean intentsReady() { return ((!applied.prefixEnabled() && !applied.commandsEnabled()
            && !applied.chat().toMinecraft()) || content) && (!applied.memberIntentRequested() || members); }
    /**
     * Time of the last disconnect warning; later disconnects within 60 seconds of it are not
     * logged again.
     */
    private volatile Instant lastWarning = Instant.EPOCH;
    /**
     * Earliest time the next automatic invite attempt may run for inviteGuild; it is set before
     * each attempt, so a failed attempt also waits out the 60 seconds.
     */
    private volatile Instant nextInviteAttempt = Instant.EPOCH;
    /**
     * Guild the invite throttle applies to; a different configured guild skips the wait once.
     */
    private volatile String inviteGuild = "";
    /** The chat channel's webhook for webhook mode, or null until it is needed. */
    private volatile Webhook chatWebhook;
    /**
     * Computes channel permissions and role availability from the applied settings for
     * validateChannel, validateRole and consoleAuthority.
     */
    private final DiscordAccess access = new DiscordAccess();
    /**
     * Admits prefix commands per author id.
     */
    private final IngressLimit prefixLimit;
    /**
     * Admits slash commands and buttons per user and action, so each command or button type has
     * its own budget.
     */
    private final IngressLimit interactionLimit;
    /**
     * Admits link modal submissions per user.
     */
    private final IngressLimit modalLimit;

    /**
     * Builds the services only; no connection is made until start or connectIfConfigured runs. All
     * three limits read the plugin clock.
     */
    public Bot(SolvaTia plugin) throws Exception {
        this.plugin = plugin;
        this.panel = new PanelService(plugin.store());
        this.prefixLimit = new IngressLimit(plugin.clock());
        this.interactionLimit = new IngressLimit(plugin.clock());
        this.modalLimit = new IngressLimit(plugin.clock());
    }

    public State state() { return state; }
    public long generation() { return generation.get(); }
    public Settings applied() { return applied; }
    /**
     * Requires the JDA status CONNECTED, commands registered for this session (non-empty
     * activeLanguage) and state CONNECTED or DEGRADED, so between onReady and the end of
     * register() it returns false.
     */
    public boolean usable() {
        return jda != null && jda.getStatus() == JDA.Status.CONNECTED && !activeLanguage.isEmpty() &&
                (state == State.CONNECTED || state == State.DEGRADED);
    }
    public PanelService panel() { return panel; }
    /** The current client, or null while there is none. */
    public JDA client() { return jda; }
    public boolean content() { return content; }
    /**
     * True only for the newest session while the plugin is ready and a client exists; any start,
     * stop or fallback bumps the generation and ends older sessions.
     */
    public boolean alive(long session) { return generation.get() == session && plugin.ready() && jda != null; }

    /**
     * Takes the lifecycle lock first and then, through the synchronized startLocked, the Bot
     * monitor, keeping the same lock order as stop.
     */
    public void start() { synchronized (lifecycle) { startLocked(); } }

    /**
     * Starts only when no client exists and token and guild are both present; unlike start it
     * records no DISABLED or FAILED state when they are missing.
     */
    public void connectIfConfigured() {
        var settings = plugin.settings();
        if (settings.botEnabled() && jda == null && !settings.token().isBlank() && !settings.guild().isEmpty()) start();
    }

    /**
     * True only while a client runs and the applied snapshot differs from the live settings in a
     * way needsRestart reports.
     */
    public boolean restartRequired() { return jda != null && applied != null && applied.needsRestart(plugin.settings()); }

    /**
     * Checks run in order: plugin not ready returns silently, bot disabled records DISABLED, a
     * blank token or empty guild records FAILED, and an existing client makes the call a no-op.
     * Only then are the settings snapshotted and a new session started.
     */
    private synchronized void startLocked() {
        if (!plugin.ready()) return;
        var settings = plugin.settings();
        if (!settings.botEnabled()) { state = State.DISABLED; plugin.getLogger().info("Discord bot is disabled. Configure bot.yml to connect."); return; }
        if (settings.token().isBlank() || settings.guild().isEmpty()) {
            state = State.FAILED;
            plugin.warn("setup-bot-unavailable");
            return;
        }
        if (jda != null) return;
        applied = settings;
        // Cleared so usable() stays false until register() sets the language for the new session.
        activeLanguage = "";
        state = State.STARTING;
        // The session is taken before connect so the Events listener built there is bound to it.
        long session = generation.incrementAndGet();
        // Message text is only needed by prefix commands, Discord commands and
        // Discord-to-Minecraft chat, so MESSAGE_CONTENT is requested only when one of them is on.
        boolean allowContent = settings.prefixEnabled() || settings.commandsEnabled() || settings.chat().toMinecraft();
        content = allowContent;
        members = settings.memberIntentRequested();
        connect(settings, session, allowContent);
    }

    /**
     * Builds a light JDA client with GUILD_MESSAGES always and the two privileged intents as
     * chosen. build() returns before the gateway is ready; onReady does the rest. Any exception
     * leaves no client and the state FAILED.
     */
    private void connect(Settings settings, long session, boolean allowContent) {
        try {
            var intents = EnumSet.of(GatewayIntent.GUILD_MESSAGES);
            if (allowContent) intents.add(GatewayIntent.MESSAGE_CONTENT);
            if (members) intents.add(GatewayIntent.GUILD_MEMBERS);
            // The JDA shutdown hook is disabled so only stop() closes the client; request retry
            // after timeout is off, and the HTTP client limits connect, read and whole-call time
            // to 4, 8 and 10 seconds.
            jda = DiscordEndpoint.apply(JDABuilder.createLight(settings.token(), intents))
                .setEnableShutdownHook(false).setAutoReconnect(true)
                .setRequestTimeoutRetry(false)
                .setHttpClientBuilder(new OkHttpClient.Builder()
                    .connectTimeout(4, TimeUnit.SECONDS)
                    .readTimeout(8, TimeUnit.SECONDS)
                    .callTimeout(10, TimeUnit.SECONDS))
                .addEventListeners(new Events(session))
                .build();
            // Reached only after build() returned, so a failed build never hands the token to the
            // console buffer.
            plugin.console().buffer().token(settings.token());
        } catch (Exception e) { jda = null; state = State.FAILED; plugin.warn("setup-connection-failed"); plugin.error(e); }
    }

    /**
     * Detaches the client under the Bot monitor and shuts it down outside it, so callbacks that
     * lock the Bot are not held for up to 4 seconds of awaitShutdown. The generation bump ends
     * every old session before the client is released.
     */
    public void stop() {
        synchronized (lifecycle) {
            JDA old;
            long stopped;
            synchronized (this) {
                // Dependents are refreshed or invalidated before the client goes away, so they
                // drop state tied to the old connection.
                if (plugin.roles() != null) plugin.roles().refresh();
                if (plugin.boosts() != null) plugin.boosts().refresh();
                if (plugin.chat() != null) plugin.chat().invalidate();
                if (plugin.linking() != null) plugin.linking().invalidate();
                if (plugin.console() != null) plugin.console().invalidate();
                stopped = generation.incrementAndGet();
                state = State.STOPPING;
                forms.clear();
                prefixLimit.clear();
                interactionLimit.clear();
                modalLimit.clear();
                activeLanguage = "";
                old = jda;
                jda = null;
            }
            if (old != null) {
                // Listeners are removed before shutdownNow, so the old client's shutdown and
                // disconnect events reach no handler.
                old.removeEventListener(old.getRegisteredListeners().toArray());
                old.shutdownNow();
                try {
                    if (!old.awaitShutdown(4, TimeUnit.SECONDS))
                        plugin.getLogger().warning(ConsoleDiagnostics.text(plugin, "error-discord-shutdown", Map.of()));
                }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
            // State becomes DISABLED only if no start or fallback ran in the meantime; for example
            // stopped = 7 with the generation still 7 gives DISABLED, while 8 leaves the newer
            // state.
            synchronized (this) { if (generation() == stopped) state = State.DISABLED; }
        }
    }

    /**
     * Both calls run under the lifecycle lock, which is reentrant, so no other start or stop can
     * run between them.
     */
    public void restart() {
        synchronized (lifecycle) { stop(); start(); }
    }

    /**
     * The REST action times out after 10 seconds and the future wait after 12, so the action
     * normally fails first with its own error. An ExecutionException is unwrapped so callers see
     * the cause, for example an ErrorResponseException; a cause that is not an Exception is
     * rethrown wrapped.
     */
    public <T> T await(RestAction<T> action) throws Exception {
        try { return action.timeout(10, TimeUnit.SECONDS).submit().get(12, TimeUnit.SECONDS); }
        catch (ExecutionException e) { if (e.getCause() instanceof Exception cause) throw cause; throw e; }
    }

    /**
     * Null when no client runs, no snapshot exists or the applied guild is not in the client's
     * cache.
     */
    public Guild guild() { return jda == null || applied == null ? null : jda.getGuildById(applied.guild()); }

    /**
     * An empty id is reported as CHANNEL_MISSING before usability is checked, so configuration
     * gaps show even while offline. Only text channels of the configured guild are found; anything
     * else is CHANNEL_INVISIBLE.
     */
    public TextChannel channel(String id) throws Exception {
        if (id.isEmpty()) throw new SetupProblem(SetupProblem.Code.CHANNEL_MISSING);
        if (!usable()) throw new SetupProblem(SetupProblem.Code.BOT_UNAVAILABLE);
        var channel = guild() == null ? null : guild().getTextChannelById(id);
        if (channel == null) throw new SetupProblem(SetupProblem.Code.CHANNEL_INVISIBLE);
        return channel;
    }

    public void validateChannel(String id, boolean console) throws Exception {
        validateChannel(id, console, plugin.settings());
    }

    /**
     * Fetches the bot's own member without the cache so its role list is current, then requires
     * every bit of the needed mask. Console channels need view and send; other channels also need
     * embed links and message history. For example a chat channel with view and send but no embed
     * links fails with CHANNEL_PERMISSIONS.
     */
    private void validateChannel(String id, boolean console, Settings policy) throws Exception {
        TextChannel channel = channel(id);
        Member self = await(channel.getGuild().retrieveMemberById(jda.getSelfUser().getId()).useCache(false));
        var current = access.channel(applied, id);
        Set<String> roles = self.getRoles().stream().map(ISnowflake::getId).collect(Collectors.toSet());
        long required = console
            ? Permission.getRaw(Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND)
            : Permission.getRaw(Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND, Permission.MESSAGE_EMBED_LINKS, Permission.MESSAGE_HISTORY);
        if ((current.permissions(self.getId(), roles) & required) != required)
            throw new SetupProblem(SetupProblem.Code.CHANNEL_PERMISSIONS);
        // The console channel shows the server log, so only the policy's console roles,
        // administrators and the bot may see it.
        if (console && !current.privateTo(policy, self.getId(), roles))
            throw new SetupProblem(SetupProblem.Code.CHANNEL_PUBLIC);
    }

    /**
     * Decides whether only configured console roles, administrators and the bot can view the
     * channel. The base is the everyone role with the channel's everyone override applied, deny
     * first and then allow; if that base can view, the channel is public.
     */
    public static boolean privateChannel(TextChannel channel, Settings settings) {
        Guild guild = channel.getGuild();
        Role everyone = guild.getPublicRole();
        long view = Permission.VIEW_CHANNEL.getRawValue();
        long base = everyone.getPermissionsRaw();
        var publicOverride = channel.getPermissionOverride(everyone);
        if (publicOverride != null) base = (base & ~publicOverride.getDeniedRaw()) | publicOverride.getAllowedRaw();
        if ((base & view) != 0) return false;
        // Every other role that can see the channel must be one of the configured console roles.
        for (Role role : guild.getRoles()) {
            // Skipped roles: everyone, any role with ADMINISTRATOR, and the managed role whose id
            // equals the bot's first managed role.
            if (role.isPublicRole() || (role.isManaged() && role.getId().equals(guild.getSelfMember().getRoles()
                    .stream().filter(Role::isManaged).map(ISnowflake::getId).findFirst().orElse("")))
                    || role.hasPermission(Permission.ADMINISTRATOR)) continue;
            // Each role is evaluated as everyone plus the role's guild permissions, then the
            // everyone override, then the role's own override. Example: everyone lacks
            // VIEW_CHANNEL, role X grants it with no overrides, and X is not in settings.roles(),
            // so the method returns false.
            long effective = everyone.getPermissionsRaw() | role.getPermissionsRaw();
            if (publicOverride != null) effective = (effective & ~publicOverride.getDeniedRaw())
                    | publicOverride.getAllowedRaw();
            var own = channel.getPermissionOverride(role);
            if (own != null) effective = (effective & ~own.getDeniedRaw()) | own.getAllowedRaw();
            if ((effective & view) != 0 && !settings.roles().contains(role.getId())) return false;
        }
        // A member override that allows viewing for anyone other than the bot also makes the
        // channel public.
        return channel.getMemberPermissionOverrides().stream().noneMatch(o ->
            (o.getAllowedRaw() & view) != 0 && !o.getId().equals(guild.getSelfMember().getId()));
    }

    /**
     * Throws IllegalArgumentException both when the client is not usable and when the access check
     * rejects the role.
     */
    public void validateRole(String id) throws Exception {
        if (!usable() || !access.role(applied, id)) throw new IllegalArgumentException("Role unavailable");
    }

    /**
     * Returns an empty string when the member cannot view the console channel. Otherwise it
     * returns "administrator" when the policy admits administrators and the member owns the guild
     * or holds an admin role, or else "role:" plus the first configured role the member holds in
     * string order. For example, configured roles "9" and "10" both held give "role:10", because
     * "10" sorts before "9".
     */
    public String consoleAuthority(Member member, Settings policy) throws Exception {
        var current = access.channel(applied, policy.consoleChannel());
        Set<String> roles = member.getRoles().stream().map(ISnowflake::getId).collect(Collectors.toSet());
        if ((current.permissions(member.getId(), roles) & Permission.VIEW_CHANNEL.getRawValue()) == 0) return "";
        if (policy.administrator() && (current.owner().equals(member.getId()) || current.administrator(roles)))
            return "administrator";
        return roles.stream().filter(policy.roles()::contains).sorted()
            .findFirst().map(id -> "role:" + id).orElse("");
    }

    /**
     * Returns "(unavailable)" when there is no guild or the role id is unknown.
     */
    public String roleName(String id) {
        Guild guild = guild();
        var r = guild == null ? null : guild.getRoleById(id);
        return r == null ? "(unavailable)" : r.getName();
    }

    /**
     * Role-sync settings are validated first, with or without a client. Switching a chat direction
     * or event off needs no Discord check, so only a changed channel or a feature turning on
     * counts as chatChanged.
     */
    public void validateChanges(Settings before, Settings next) throws Exception {
        if (plugin.roles() != null) plugin.roles().validateSettings(next);
        boolean chatChanged = !before.chat().channel().equals(next.chat().channel())
            || !before.chat().toDiscord() && next.chat().toDiscord()
            || !before.chat().toMinecraft() && next.chat().toMinecraft()
            || !before.chat().join() && next.chat().join()
            || !before.chat().quit() && next.chat().quit()
            || !before.chat().death() && next.chat().death();
        boolean sensitive = chatChanged || !before.panelChannel().equals(next.panelChannel())
            || !before.consoleChannel().equals(next.consoleChannel())
            || !before.roles().equals(next.roles()) || before.administrator() != next.administrator()
            || !before.consoleEnabled() && next.consoleEnabled()
            || !before.commandsEnabled() && next.commandsEnabled();
        // Discord-side checks run only while the client is usable; otherwise the method returns
        // here after the role-sync validation.
        if (sensitive && !usable()) return;
        if (sensitive) {
            // The session is bound to the applied guild, so a guild change among sensitive changes
            // can only take effect after a restart.
            if (!next.guild().equals(applied.guild()))
                throw new SetupProblem(SetupProblem.Code.RESTART_REQUIRED);
            if (chatChanged && !next.chat().channel().isEmpty()) validateChannel(next.chat().channel(), false);
            if (!before.panelChannel().equals(next.panelChannel()) && !next.panelChannel().isEmpty())
                validateChannel(next.panelChannel(), false);
            // Console visibility depends on the channel, the console roles, the administrator flag
            // and the enabled features, so a change to any of them re-checks the console channel
            // against the new settings as policy.
            boolean consolePolicy = !before.consoleChannel().equals(next.consoleChannel())
                || !before.roles().equals(next.roles()) || before.administrator() != next.administrator()
                || !before.consoleEnabled() && next.consoleEnabled()
                || !before.commandsEnabled() && next.commandsEnabled();
            if (consolePolicy && next.consoleEnabled() && !next.consoleChannel().isEmpty())
                validateChannel(next.consoleChannel(), true, next);
            // Every configured role is checked, not only the ones that were added.
            if (!before.roles().equals(next.roles()))
                for (String role : next.roles())
                    validateRole(role);
        }
    }

    /**
     * Builds status lines in Turkish when the language is "tr" and English otherwise. With doctor
     * set it also lists missing bot.yml fields and validates each configured channel.
     */
    public List<String> diagnostics(boolean doctor, String language) {
        var settings = plugin.settings();
        var lines = new ArrayList<String>();
        boolean tr = language.equals("tr");
        lines.add("SolvaTia " + plugin.getDescription().getVersion()
            + " | Bot: " + plugin.messages().get(false, language,
            "state-" + state.name().toLowerCase(Locale.ROOT)) + " | "
            + (tr ? "Hesap kayıtları: " : "Data: ")
            + (plugin.store().writable() ? (tr ? "kullanılabilir" : "healthy")
            : (tr ? "yalnızca okunabiliyor" : "read-only")));
        // Only the Turkish output translates the token source; English prints the raw source name.
        String source = tr ? switch (settings.tokenSource()) {
                case "environment" -> "ortam değişkeni";
                case "file" -> "bot.yml dosyası";
                default -> "ayarlanmamış";
            } : settings.tokenSource();
        lines.add((tr ? "Bot anahtarının kaynağı: " : "Token source: ") + source
            + (tr ? " (gizli) | Kullanılan dil: " : " (hidden) | Applied language: ")
            + (activeLanguage.isEmpty() ? (tr ? "henüz uygulanmadı" : "pending")
            : plugin.messages().get(false, language, "language-name-" + activeLanguage))
            + (tr ? " | Seçilen dil: " : " | Requested language: ") + plugin.messages().get(false, language,
            "language-name-" + settings.botLanguage()));
        // The panel shows disabled, missing when there is no record, repair required when the
        // stored message id is "pending", and recorded otherwise.
        lines.add("Panel: " + (!settings.panelEnabled() ? (tr ? "kapalı" : "disabled")
            : panel.current() == null ? (tr ? "henüz gönderilmedi" : "missing")
            : panel.current().message().equals("pending")
            ? (tr ? "yenilenmesi gerekiyor" : "repair required") : (tr ? "kayıtlı" : "recorded")) +
            (tr ? " | Konsol kayıtları: " : " | Console relay: ") + toggle(settings.consoleEnabled(), tr) +
            (tr ? " | Discord'dan komut çalıştırma: " : " | Commands: ") + toggle(settings.commandsEnabled(), tr) +
            " | Message Content: " + toggle(content, tr));
        if (!plugin.console().attached()) {
            lines.add(tr
                ? "Sunucu kayıtları Discord'a aktarılamıyor; kayıt altyapısına erişilemiyor."
                : "Log relay: logging backend unavailable.");
        }
        if (applied != null && applied.needsRestart(settings))
            lines.add(tr ? "Bot yeniden başlatılmalı." : "Bot restart required.");
        // The chat listener's problem is asked for only when Minecraft-to-Discord chat is on; a
        // non-empty problem shows that direction as paused and adds its own line.
        String chatProblem = settings.chat().toDiscord() && plugin.chatEvents() != null
            ? plugin.chatEvents().problem(language) : "";
        lines.add((tr ? "Sohbet: " : "Chat: ") + (chatProblem.isEmpty()
            ? toggle(settings.chat().toDiscord(), tr) : (tr ? "duraklatıldı" : "paused")) + " MC → DC | "
            + toggle(settings.chat().toMinecraft(), tr) + " DC → MC"
            + (plugin.chatEvents() == null ? "" : " | " + plugin.chatEvents().adapter()));
        if (!chatProblem.isEmpty()) lines.add(chatProblem);
        if (doctor) {
            if (settings.token().isEmpty()) lines.add((tr ? "Doldurulması gerekiyor: " : "Missing: ") + "bot.yml token");
            if (settings.guild().isEmpty()) lines.add((tr ? "Doldurulması gerekiyor: " : "Missing: ") + "bot.yml guild-id");
            if (settings.panelEnabled() && settings.panelChannel().isEmpty())
                lines.add((tr ? "Doldurulması gerekiyor: " : "Missing: ") + "bot.yml panel.channel-id");
            if (!content && (settings.prefixEnabled() || settings.commandsEnabled() || settings.chat().toMinecraft()))
                lines.add(tr
                    ? "Developer Portal'da Message Content iznini açın. Bu izin olmadan yalnızca / komutları ve hesap paneli kullanılabilir."
                    : "Enable Message Content intent or use slash/panel only.");
            // The panel channel is checked only while the panel is enabled; an id equal to the
            // console channel is checked with the console rules. Any failure collapses into one
            // generic line per channel.
            if (usable()) for (String id : List.of(settings.panelEnabled() ? settings.panelChannel() : "",
                    settings.consoleChannel(), settings.chat().channel())) {
                if (id.isEmpty()) continue;
                try {
                    validateChannel(id, id.equals(settings.consoleChannel()));
                    lines.add((tr ? "Kanal " : "Channel ") + id + (tr ? ": doğrulandı" : ": validated"));
                } catch (Exception e) {
                    lines.add((tr ? "Kanal " : "Channel ") + id
                        + (tr ? ": erişilemiyor, izin eksik veya görünürlük güvenli değil" : ": unavailable, missing permissions or unsafe visibility"));
                }
            }
        }
        if (settings.roleSync().enabled()) {
            boolean available = plugin.roles() != null && plugin.roles().failure().isEmpty() && usable();
            lines.add((tr ? "Rol eşitlemesi: " : "Role synchronization: ") + (available
                ? (tr ? "kullanılabilir" : "available") : (tr ? "bekliyor veya kurulum sorunu var" : "waiting or setup issue")));
        }
        if (settings.linkRewards().enabled())
            lines.add((tr ? "İlk eşleme ödülleri: " : "First-link rewards: ") + (plugin.linkRewards() != null
                && plugin.linkRewards().healthy() ? (tr ? "kayıt sistemi kullanılabilir" : "receipt store available")
                : (tr ? "kayıt sistemi kullanılamıyor" : "receipt store unavailable")));
        if (settings.boostRewards().enabled()) {
            boolean healthy = plugin.boosts() != null && plugin.boosts().healthy();
            int pending = plugin.boosts() == null ? 0 : plugin.boosts().pending();
            lines.add(tr ? "Boost ödülleri: " + (healthy ? "kullanılabilir" : "kayıt sorunu")
                + " | Bekleyen: " + pending
                : "Boost rewards: " + (healthy ? "available" : "receipt store unavailable")
                + " | Pending: " + pending);
            // Without GUILD_MEMBERS no member events arrive, so boost changes are only seen by the
            // periodic checks.
            if (!members)
                lines.add(tr
                    ? "Server Members intent kullanılamıyor; boost değişimleri aralıklı kontrol ediliyor. Developer Portal ayarını kontrol edin."
                    : "Server Members intent unavailable; boost changes use periodic checks. Check Developer Portal.");
        }
        return lines;
    }

    /**
     * Turkish on/off words, or "true" and "false" otherwise.
     */
    private static String toggle(boolean enabled, boolean tr) {
        return tr ? (enabled ? "açık" : "kapalı") : Boolean.toString(enabled);
    }

    /**
     * Checked before and after an information embed is built and again as the REST check. A reply
     * is dropped if the session ends, the settings object is replaced (identity comparison), the
     * guild changes or the channel is no longer allowed for "server".
     */
    private boolean informationCurrent(long session, Settings settings, String channel) {
        return alive(session) && usable() && plugin.settings() == settings
            && settings.guild().equals(applied.guild())
            && settings.community().allows("server", channel);
    }

    /**
     * Server and player snapshots are taken through plugin.mainValue; addresses and links come
     * from the community settings. An unknown action throws IllegalArgumentException.
     */
    private MessageEmbed information(String action, long session, Settings settings, String channel) throws Exception {
        if (!informationCurrent(session, settings, channel))
            throw new IllegalStateException("Information request expired");
        MessageEmbed embed = switch (action) {
            case "server" -> {
                var snapshot = plugin.mainValue(() -> ServerInfo.capture(plugin));
                yield ServerInfo.render(plugin.messages(), activeLanguage(), snapshot, settings.community());
            }
            case "players" -> {
                var snapshot = plugin.mainValue(() -> ServerInfo.capturePlayers(plugin));
                yield CommunityInfo.players(plugin.messages(), activeLanguage(), snapshot);
            }
            case "ip" -> CommunityInfo.addresses(plugin.messages(), activeLanguage(), settings.community());
            case "links" -> CommunityInfo.links(plugin.messages(), activeLanguage(), settings.community());
            default -> throw new IllegalArgumentException("Unknown information command");
        };
        if (!informationCurrent(session, settings, channel))
            throw new IllegalStateException("Information request expired");
        return embed;
    }

    /**
     * Returns 0 when there is no guild or the chat channel is not found, and never a negative
     * value.
     */
    public int chatSlowmodeSeconds() {
        Guild guild = guild();
        TextChannel target = guild == null ? null : guild.getTextChannelById(plugin.settings().chat().channel());
        return target == null ? 0 : Math.max(0, target.getSlowmode());
    }

    /**
     * Falls back to the requested language from the live settings until registration sets the
     * applied one.
     */
    public String activeLanguage() {
        return activeLanguage.isEmpty() ? plugin.settings().botLanguage() : activeLanguage;
    }

    /**
     * A configured invite wins and is also returned while the client is not usable. Otherwise an
     * invite is created at most once every 60 seconds per guild, stored through the configuration,
     * and the stored value is returned.
     */
    public String invitation() {
        var captured = plugin.settings();
        if (!captured.invite().isEmpty() || !usable()) return captured.invite();
        long session = generation();
        Guild guild = guild();
        if (guild == null || !guild.getId().equals(captured.guild())) return "";
        Instant now = plugin.clock().instant();
        // Example: an attempt at t = 100 s sets the next allowed attempt to 160 s, so a call at
        // 130 s returns an empty string without trying.
        if (inviteGuild.equals(captured.guild()) && now.isBefore(nextInviteAttempt)) return "";
        inviteGuild = captured.guild();
        nextInviteAttempt = now.plusSeconds(60L);
        // The panel channel is used unless it is the console channel or the bot lacks view or
        // invite rights there; then the first text channel other than the console channel that has
        // both rights is used.
        TextChannel target = captured.panelChannel().isEmpty() ? null : guild.getTextChannelById(captured.panelChannel());
        if (target == null || target.getId().equals(captured.consoleChannel())
            || !guild.getSelfMember().hasPermission(target, Permission.VIEW_CHANNEL, Permission.CREATE_INSTANT_INVITE))
            target = guild.getTextChannels().stream().filter(c -> !c.getId().equals(captured.consoleChannel())
                && guild.getSelfMember().hasPermission(c, Permission.VIEW_CHANNEL, Permission.CREATE_INSTANT_INVITE))
                .findFirst().orElse(null);
        if (target == null) {
            plugin.getLogger().warning(plugin.messages().get(false, captured.botLanguage(), "invite-auto-unavailable"));
            return "";
        }
        try {
            // The invite never expires, has unlimited uses and may reuse an existing one. The REST
            // check cancels it if the session ends, an invite gets configured meanwhile or the
            // guild changes.
            Invite invite = await(target.createInvite().setMaxAge(0).setMaxUses(0).setUnique(false)
                .setCheck(() -> alive(session) && plugin.settings().invite().isEmpty()
                    && plugin.settings().guild().equals(captured.guild())));
            String url = invite.getUrl();
            Settings.validateInvite(url);
            // The session and guild are re-checked after the await, since settings may have been
            // reloaded while the request ran.
            if (!alive(session) || !plugin.settings().guild().equals(captured.guild())) return "";
            if (plugin.settings().invite().isEmpty())
                plugin.configuration().inviteIfMissing(captured.guild(), url, next -> {
                    if (!alive(session) || !next.guild().equals(captured.guild()))
                        throw new IllegalStateException("Expired invitation setup");
                    validateChanges(plugin.settings(), next);
                });
            return plugin.settings().invite();
        } catch (Exception exception) {
            plugin.error(exception);
            plugin.getLogger().warning(plugin.messages().get(false, captured.botLanguage(), "invite-auto-unavailable"));
            return "";
        }
    }

    /**
     * Targets the chat channel from the live settings and needs view and send, plus embed links
     * only for colored lines. A line with a username goes through the webhook. The current
     * supplier becomes the REST check, mentions are disabled, and failures surface within about 3
     * seconds.
     */
    public void sendChat(ChatBridge.Outgoing message, BooleanSupplier current) throws Exception {
        var target = channel(plugin.settings().chat().channel());
        Member self = target.getGuild().getSelfMember();
        if (!self.hasPermission(target, Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND)
            || (message.color() != null && !self.hasPermission(target, Permission.MESSAGE_EMBED_LINKS)))
            throw new IllegalStateException("Chat channel unavailable");
        if (message.username() != null) {
            sendAsPlayer(target, message, current);
            return;
        }
        var action = message.color() == null
            ? target.sendMessage(message.text())
            : target.sendMessageEmbeds(new EmbedBuilder().setDescription(message.text())
                .setColor(message.color()).build());
        action.setAllowedMentions(List.of()).mentionRepliedUser(false)
            .setCheck(current::getAsBoolean)
            .timeout(2, TimeUnit.SECONDS).submit().get(3, TimeUnit.SECONDS);
    }

    /**
     * Webhook mode: the line goes through the bot's webhook in the chat channel, created on first
     * use and kept while the client lasts, under the player's name and avatar. A failed send forgets
     * the webhook, so a deleted one is replaced on the next line.
     */
    private void sendAsPlayer(TextChannel target, ChatBridge.Outgoing message, BooleanSupplier current) throws Exception {
        // The cached webhook is reused only if it belongs to the same client and the same channel;
        // otherwise the channel's webhooks are searched for one owned by the bot that has a token,
        // which sending requires, and one is created if none is found.
        Webhook hook = chatWebhook;
        if (hook == null || hook.getJDA() != target.getJDA() || !hook.getChannel().getId().equals(target.getId())) {
            String self = target.getJDA().getSelfUser().getId();
            hook = await(target.retrieveWebhooks()).stream().filter(w -> w.getToken() != null && w.getOwnerAsUser() != null
                && w.getOwnerAsUser().getId().equals(self)).findFirst().orElse(null);
            if (hook == null) hook = await(target.createWebhook("SolvaTia"));
            chatWebhook = hook;
        }
        try {
            hook.sendMessage(message.body()).setUsername(message.username())
                .setAvatarUrl(message.avatar().isEmpty() ? null : message.avatar()).setAllowedMentions(List.of())
                .setCheck(current::getAsBoolean).timeout(2, TimeUnit.SECONDS).submit().get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            chatWebhook = null;
            throw e;
        }
    }

    /**
     * Sends a stop notice to the console channel only when the server is stopping, a console
     * channel is set and the client is usable. The send runs on its own single thread and must
     * finish within 2 seconds; the worker is shut down whether or not it succeeded.
     */
    public void serverShutdownNotice(boolean stopping) {
        var settings = plugin.settings();
        if (!stopping || settings.consoleChannel().isEmpty() || !usable()) return;
        long session = generation();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
        var worker = Executors.newSingleThreadExecutor(PluginThreads.factory("SolvaTia-shutdown-notice"));
        try {
            boolean sent = ShutdownNotice.send(true, true, () -> CompletableFuture.runAsync(() -> {
                try {
                    validateChannel(settings.consoleChannel(), true);
                    // Validation can use much of the 2 seconds, so the deadline and session are
                    // checked again before sending.
                    if (System.nanoTime() >= deadline || generation() != session)
                        throw new TimeoutException();
                    var target = channel(settings.consoleChannel());
                    if (!target.getGuild().getSelfMember().hasPermission(target, Permission.MESSAGE_EMBED_LINKS))
                        throw new IllegalStateException("Shutdown embed permission unavailable");
                    target.sendMessageEmbeds(new EmbedBuilder()
                            .setDescription(text("server-stopping", Map.of()))
                            .setColor(0xFFAA00).build())
                        .setAllowedMentions(List.of()).mentionRepliedUser(false)
                        .setCheck(() -> System.nanoTime() < deadline && generation() == session)
                        .timeout(1, TimeUnit.SECONDS).submit().get(1500, TimeUnit.MILLISECONDS);
                } catch (Exception exception) {
                    throw new CompletionException(exception);
                }
            }, worker), 2000L);
            if (!sent) plugin.getLogger().info(
                    "Shutdown notice could not be confirmed before its deadline; server shutdown continues.");
        } finally {
            worker.shutdownNow();
        }
    }

    /**
     * Renders a message key in the active language, which is the requested language until
     * registration sets it.
     */
    public String text(String key, Map<String, String> values) {
        return plugin.messages().render(true, activeLanguage(), key, values);
    }

    /**
     * Plain embed with a fixed accent and the rendered text as description.
     */
    private MessageEmbed embed(String key, Map<String, String> values) {
        return new EmbedBuilder().setColor(0xFF55FF).setDescription(text(key, values)).build();
    }

    private Container panelCard() {
        // Uses the guild icon when no panel image is configured.
        String image = plugin.settings().panelImage().isEmpty() ? guild().getIconUrl() : plugin.settings().panelImage();
        return PanelView.card(plugin.messages(), activeLanguage(), plugin.settings().serverName(), image);
    }

    /**
     * Rejects with the panel-disabled key when the panel is off and with IllegalStateException
     * when the client is not usable. It validates the panel channel and then lets PanelService
     * work through a transport bound to the current session.
     */
    public void refreshPanel() throws Exception {
        if (!plugin.settings().panelEnabled()) throw new Linking.Rejected("panel-disabled");
        if (!usable()) throw new IllegalStateException("Bot unavailable");
        long session = generation();
        Settings settings = plugin.settings();
        validateChannel(settings.panelChannel(), false);
        panel.refresh(applied.guild(), settings.panelChannel(), transport(session));
    }

    /**
     * Runs only while the client is usable and the applied guild is still the configured one. A
     * disabled panel has its old message disabled, and an enabled panel with a channel is
     * refreshed. Failures are logged rather than thrown because onReady and recovered call it.
     */
    public void reconcilePanelMode() {
        if (!usable() || applied == null || !applied.guild().equals(plugin.settings().guild())) return;
        try {
            if (panel.current() != null && !panel.current().guild().equals(applied.guild()))
                throw new IllegalStateException("Panel guild mismatch");
            if (!plugin.settings().panelEnabled()) {
                if (panel.current() != null) panel.disable(transport(generation()));
            } else if (!plugin.settings().panelChannel().isEmpty())
                refreshPanel();
        } catch (Exception exception) {
            plugin.error(exception);
            plugin.getLogger().warning(ConsoleDiagnostics.text(plugin, "error-panel-pending", Map.of()));
        }
    }

    public String commandPrompt(String action) {
        // Only link, account and unlink have a prompt; any other action throws.
        if (!Set.of("link", "account", "unlink").contains(action)) throw new IllegalArgumentException();
        return text("commands-prompt", Map.of("command", "/" + Words.display(action, activeLanguage())));
    }

    private String accountHelp() {
        return text(plugin.settings().panelEnabled() ? "help" : "commands-help", Map.of());
    }

    /**
     * Discord messages are limited to 2000 characters, so longer help keeps 1999 characters plus
     * an ellipsis; for example 2105 characters become exactly 2000.
     */
    private String completeHelp() {
        String help = accountHelp() + "\n\n" + text("help-server", Map.of())
            + "\n" + text("help-community", Map.of());
        return help.length() > 2000 ? help.substring(0, 1999) + "…" : help;
    }

    /**
     * Every operation first checks the session, and every REST action re-checks it as its check,
     * so requests still queued after a session change are dropped. Panel messages are accepted
     * only when the bot wrote them.
     */
    private PanelService.Transport transport(long session) {
        return new PanelService.Transport() {
            private void check() { if (!alive(session)) throw new IllegalStateException("Expired bot session"); }
            private TextChannel ch(String id) throws Exception { check(); return channel(id); }
            @Override public boolean exists(Store.Panel p) throws Exception {
                try {
                    Message m = await(ch(p.channel()).retrieveMessageById(p.message())
                            .setCheck(() -> alive(session)));
                    if (!m.getAuthor().getId().equals(jda.getSelfUser().getId()))
                        throw new IllegalStateException("Panel ownership mismatch");
                    return true;
                }
                catch (ErrorResponseException e) { if (e.getErrorResponse() == ErrorResponse.UNKNOWN_MESSAGE) return false; throw e; }
            }
            @Override public void update(Store.Panel p) throws Exception {
                await(ch(p.channel()).editMessageById(p.message(), PanelView.update(panelCard()))
                        .setAllowedMentions(List.of()).setCheck(() -> alive(session)));
            }
            @Override public void disable(Store.Panel p) throws Exception {
                // A record whose message id is "pending" points at no message, so it cannot be
                // disabled.
                if (p.message().equals("pending")) throw new IllegalStateException("Pending old panel requires repair");
                try {
                    Message old = await(ch(p.channel()).retrieveMessageById(p.message())
                        .setCheck(() -> alive(session)));
                    if (!old.getAuthor().getId().equals(jda.getSelfUser().getId()))
                        throw new IllegalStateException("Panel ownership mismatch");
                    // The old panel keeps its layout with every component disabled; the
                    // components-V2 flag is copied so the edit matches the message's format.
                    await(old.editMessageComponents(old.getComponentTree().asDisabled())
                        .useComponentsV2(old.isUsingComponentsV2())
                        .setAllowedMentions(List.of()).setCheck(() -> alive(session)));
                } catch (ErrorResponseException e) {
                    // A message that is already deleted counts as disabled.
                    if (e.getErrorResponse() != ErrorResponse.UNKNOWN_MESSAGE) throw e;
                }
            }
            @Override public List<String> recover(String channel) throws Exception {
                // Only the latest 100 messages in the channel are searched for panels the bot
                // recognizes as its own.
                return await(ch(channel).getHistory().retrievePast(100).setCheck(() -> alive(session))).stream()
                        .filter(m -> PanelView.recognizable(m, jda.getSelfUser().getId())).map(ISnowflake::getId).toList();
            }
            @Override public String create(String channel) throws Exception {
                return await(ch(channel).sendMessage(PanelView.create(panelCard()))
                        .setAllowedMentions(List.of()).setCheck(() -> alive(session)))
                        .getId();
            }
        };
    }

    /**
     * Registers the ten slash commands in the applied language within one 90-second deadline
     * shared by all calls. Owned commands from the store are reused, upserted or deleted. Only
     * after all of that is activeLanguage set, which makes usable() true.
     */
    private void register(long session) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
        Guild guild = guild();
        if (guild == null) throw new IllegalStateException("Configured guild is unavailable");
        Set<String> owned = plugin.store().commands(guild.getId());
        List<Command> existing = awaitRegistration(guild.retrieveCommands(), session, deadline);
        Set<String> newIds = new HashSet<>();
        String lang = applied.botLanguage();
        for (String function : List.of("help", "link", "account", "unlink", "status", "server", "players", "ip", "links", "whois")) {
            if (!alive(session)) throw new IllegalStateException("Expired bot session");
            String name = Words.display(function, lang);
            // A same-named command this plugin did not create aborts registration. Because of this
            // check, any command reused below is already owned.
            if (existing.stream().anyMatch(c -> c.getName().equals(name) && !owned.contains(c.getId())))
                throw new IllegalStateException("Unmanaged slash name collision");
            String description = plugin.messages().get(true, lang, "slash-" + function);
            Command previous = existing.stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null);
            // whois is the one command with an option; its default permissions follow the whois roles.
            SlashCommandData data = Commands.slash(name, description);
            if (function.equals("whois")) data.addOption(OptionType.STRING, "query",
                    plugin.messages().get(true, lang, "slash-whois-query"), true)
                .setDefaultPermissions(Whois.defaultPermissions(applied.features().whois()));
            // A command with the same name, the SLASH type, the same description and the same
            // options is reused without an API call. This keeps reconnects from re-upserting all
            // ten commands.
            if (previous != null && previous.getType() == Command.Type.SLASH
                    && description.equals(previous.getDescription()) && (function.equals("whois")
                    ? Whois.sameShape(previous, data) : previous.getOptions().isEmpty())) {
                // Reused commands keep their id and need no store write, since only owned commands
                // get here.
                newIds.add(previous.getId());
                continue;
            }
            Command command = awaitRegistration(
                guild.upsertCommand(data), session, deadline);
            if (!alive(session)) throw new IllegalStateException("Expired bot session");
            plugin.store().command(guild.getId(), command.getId());
            newIds.add(command.getId());
        }
        // Owned commands that no longer match, for example the old names after a language change,
        // are deleted and forgotten.
        for (Command command : existing) {
            if (owned.contains(command.getId()) && !newIds.contains(command.getId())) {
                awaitRegistration(guild.deleteCommandById(command.getId()), session, deadline);
                if (!alive(session)) throw new IllegalStateException("Expired bot session");
                plugin.store().forgetCommand(command.getId());
            }
        }
        // The language is set under the Bot monitor after a final session check, so a stop during
        // registration cannot leave a language set for a dead session.
        synchronized (this) {
            if (!alive(session)) throw new IllegalStateException("Expired bot session");
            activeLanguage = lang;
        }
    }

    /**
     * Bounds a REST call by what remains of the deadline. The request times out after the
     * remaining time and the wait allows 2 seconds more; for example, with 30 s left the request
     * gets 30 s and the wait 32 s. A timeout or interrupt cancels the request, and an interrupt is
     * re-flagged on the thread.
     */
    private <T> T awaitRegistration(RestAction<T> action, long session, long deadline) throws Exception {
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0) throw new TimeoutException("Command registration deadline exceeded");
        if (!alive(session)) throw new IllegalStateException("Expired bot session");
        var pending = action.setCheck(() -> alive(session) && System.nanoTime() < deadline)
            .timeout(remaining, TimeUnit.NANOSECONDS).submit();
        try {
            return pending.get(remaining + TimeUnit.SECONDS.toNanos(2), TimeUnit.NANOSECONDS);
        } catch (ExecutionException failure) {
            if (failure.getCause() instanceof Exception cause) throw cause;
            throw failure;
        } catch (TimeoutException | InterruptedException failure) {
            pending.cancel(true);
            if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
            throw failure;
        }
    }

    /**
     * One listener per connection, bound to its session; every handler tests that session before
     * acting, so events from a replaced client change nothing.
     */
    private final class Events extends ListenerAdapter {
        private final long session;
        Events(long session) { this.session = session; }
        /**
         * Only the generation is checked on the gateway thread; registration and the refreshes run
         * through plugin.submit. The state becomes CONNECTED when all needed intents were granted
         * and DEGRADED otherwise, and any failure lands in degraded().
         */
        @Override public void onReady(ReadyEvent event) {
            if (generation() != session) return;
            plugin.submit(() -> {
                if (!alive(session)) return null;
                try {
                    register(session);
                    synchronized (Bot.this) {
                        if (!alive(session)) return null;
                        state = intentsReady() ? State.CONNECTED : State.DEGRADED;
                        plugin.getLogger().info("Discord bot connected to " + Messages.safeMinecraft(guild().getName()) + ".");
                    }
                    if (plugin.roles() != null) plugin.roles().refresh();
                    if (plugin.boosts() != null) plugin.boosts().refresh();
                    if (plugin.giveaways() != null) plugin.giveaways().refresh();
                    reconcilePanelMode();
                    invitation();
                } catch (Exception e) { degraded(e); }
                return null;
            });
        }
        /**
         * Member events count only for the configured guild while the client is usable; joins
         * queue role sync and signal boosts.
         */
        @Override public void onGuildMemberJoin(GuildMemberJoinEvent event) {
            if (!alive(session) || !usable() || !event.getGuild().getId().equals(applied.guild())) return;
            if (plugin.roles() != null) plugin.roles().enqueueMember(event.getUser().getId());
            if (plugin.boosts() != null) plugin.boosts().signal(event.getUser().getId());
        }
        @Override public void onGuildMemberRemove(GuildMemberRemoveEvent event) {
            if (!alive(session) || !usable() || !event.getGuild().getId().equals(applied.guild())) return;
            if (plugin.boosts() != null) plugin.boosts().signal(event.getUser().getId());
        }
        /**
         * Any member update signals boosts, alongside the dedicated boost-time event.
         */
        @Override public void onGuildMemberUpdate(GuildMemberUpdateEvent event) {
            if (!alive(session) || !usable() || !event.getGuild().getId().equals(applied.guild())) return;
            if (plugin.boosts() != null) plugin.boosts().signal(event.getUser().getId());
        }
        @Override public void onGuildMemberUpdateBoostTime(GuildMemberUpdateBoostTimeEvent event) {
            if (!alive(session) || !usable() || !event.getGuild().getId().equals(applied.guild())) return;
            if (plugin.boosts() != null) plugin.boosts().signal(event.getUser().getId());
        }
        /**
         * A role permission change asks role sync for a full sweep rather than a per-member
         * update.
         */
        @Override public void onRoleUpdatePermissions(RoleUpdatePermissionsEvent event) {
            if (!alive(session) || !usable() || !event.getGuild().getId().equals(applied.guild())) return;
            if (plugin.roles() != null) plugin.roles().requestSweep();
        }
        /**
         * Records DEGRADED and logs only for the current session, so late failures of an old
         * session stay quiet.
         */
        private void degraded(Exception failure) {
            synchronized (Bot.this) {
                if (!alive(session)) return;
                state = State.DEGRADED;
                plugin.warn("setup-connection-failed");
                plugin.error(failure);
            }
        }
        /**
         * Dependents drop connection-bound state, and usable() is already false because the JDA
         * status is no longer CONNECTED.
         */
        @Override public void onSessionDisconnect(SessionDisconnectEvent event) {
            synchronized (Bot.this) {
                if (!alive(session)) return;
                state = State.DEGRADED;
                if (plugin.roles() != null) plugin.roles().refresh();
                if (plugin.boosts() != null) plugin.boosts().refresh();
                plugin.linking().invalidate();
                plugin.console().invalidate();
                if (plugin.chat() != null) plugin.chat().invalidate();
                Instant now = plugin.clock().instant();
                if (now.isAfter(lastWarning.plusSeconds(60))) {
                    lastWarning = now;
                    plugin.getLogger().warning(ConsoleDiagnostics.text(plugin, "error-discord-disconnected", Map.of()));
                }
            }
        }
        /**
         * CONNECTED again needs both the granted intents and a completed registration; if
         * register() had failed, the state stays DEGRADED. The panel is reconciled on a plugin
         * thread only when the client is usable.
         */
        private void recovered() {
            synchronized (Bot.this) {
                if (!alive(session)) return;
                state = intentsReady() && !activeLanguage.isEmpty()
                    ? State.CONNECTED : State.DEGRADED;
            }
            if (plugin.roles() != null) plugin.roles().refresh();
            if (plugin.boosts() != null) plugin.boosts().refresh();
            if (plugin.giveaways() != null) plugin.giveaways().refresh();
            if (usable()) plugin.submit(() -> { if (alive(session)) reconcilePanelMode(); return null; });
        }
        @Override public void onSessionResume(SessionResumeEvent event) { recovered(); }
        @Override public void onSessionRecreate(SessionRecreateEvent event) { recovered(); }
        @Override public void onShutdown(ShutdownEvent event) {
            synchronized (Bot.this) {
                if (!alive(session)) return;
                // Close code 4014: privileged intents were refused, so reconnect without them.
                if (event.getCode() == 4014 && (content || members)) plugin.submit(() -> {
                    synchronized (Bot.this) {
                        if (!alive(session)) return null;
                        jda = null;
                        content = false;
                        members = false;
                        state = State.STARTING;
                        long fallback = generation.incrementAndGet();
                        forms.clear();
                        prefixLimit.clear();
                        interactionLimit.clear();
                        modalLimit.clear();
                        if (plugin.linking() != null) plugin.linking().invalidate();
                        if (plugin.console() != null) plugin.console().invalidate();
                        if (plugin.chat() != null) plugin.chat().invalidate();
                        plugin.warn("setup-intents-denied");
                        connect(applied, fallback, false);
                    }
                    return null;
                });
                else { jda = null; state = State.FAILED; plugin.warn("setup-connection-failed"); }
            }
        }

        /**
         * Checks run in order: guild context, whois permission, information channel, rate limit,
         * then dispatch. The rate-limit key is user:action, so each command has its own budget.
         */
        @Override public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
            if (!context(event, session)) {
                event.reply(text("no-permission", Map.of())).setEphemeral(true).queue(v -> {}, plugin::error);
                return;
            }
            // whois keeps its name in both languages, so it is no command word.
            String action = event.getName().equals("whois") ? "whois" : Words.canonical(event.getName());
            var policy = plugin.settings();
            if (action.equals("whois") && !Whois.allowed(event.getMember(), policy.features().whois())) {
                event.reply(text("no-permission", Map.of())).setEphemeral(true).queue(v -> {}, plugin::error);
                return;
            }
            if (Set.of("server", "players", "ip", "links").contains(action)
                    && !policy.community().allows(action, event.getChannel().getId())) {
                event.reply(text("information-channel-only", Map.of())).setEphemeral(true)
                    .setAllowedMentions(List.of()).timeout(2, TimeUnit.SECONDS)
                    .queue(v -> {}, plugin::error);
                return;
            }
            if (!interactionLimit.admit(event.getUser().getId() + ":" + action)) {
                event.reply(text("rate-limit", Map.of())).setEphemeral(true)
                    .setAllowedMentions(List.of()).timeout(2, TimeUnit.SECONDS)
                    .queue(v -> {}, plugin::error);
                return;
            }
            switch (action) {
                // Slash-opened modals carry no panel source, so formCurrent accepts them without a
                // panel check.
                case "link" -> event.replyModal(form(event.getUser().getId(), session, null)).queue(v -> {}, plugin::error);
                case "account", "unlink" -> event.deferReply(true).queue(h ->
                    account(h, event.getUser().getId(), action.equals("unlink"), session), plugin::error);
                case "help" -> event.replyEmbeds(HelpView.card(plugin.messages(), activeLanguage(),
                    plugin.settings().panelEnabled())).setEphemeral(true)
                    .setAllowedMentions(List.of()).queue(v -> {}, plugin::error);
                case "server", "players", "ip", "links" -> {
                    String channel = event.getChannel().getId();
                    // The reply is deferred and the embed is built on a plugin thread; the edit is
                    // dropped if the request is no longer current, and failures edit the deferred
                    // reply with the failed message.
                    event.deferReply(true).queue(h -> plugin.submit(() -> {
                        if (!informationCurrent(session, policy, channel)) return null;
                        h.editOriginalEmbeds(information(action, session, policy, channel))
                            .setAllowedMentions(List.of())
                            .setCheck(() -> informationCurrent(session, policy, channel))
                            .timeout(10, TimeUnit.SECONDS)
                            .queue(v -> {}, plugin::error);
                        return null;
                    }).exceptionally(e -> {
                        reply(h, "failed", Map.of("event", plugin.error(failureCause(e))));
                        return null;
                    }), plugin::error);
                }
                case "status" -> event.replyEmbeds(embed("status",
                    Map.of("version", plugin.getDescription().getVersion(),
                        "state", text("state-" + state.name().toLowerCase(Locale.ROOT), Map.of()))))
                    .setEphemeral(true).queue(v -> {}, plugin::error);
                // The lookup waits for the primary thread, so it runs on the io worker.
                case "whois" -> {
                    // A missing option becomes an empty query for Whois.lookup.
                    String query = event.getOption("query") == null ? "" : event.getOption("query").getAsString();
                    event.deferReply(true).queue(h -> plugin.submit(() -> {
                        var card = Container.of(TextDisplay.of(Whois.lookup(plugin, query, activeLanguage())))
                            .withAccentColor(0x5865F2);
                        h.editOriginal(PanelView.update(card)).timeout(10, TimeUnit.SECONDS)
                            .queue(v -> {}, plugin::error);
                        return null;
                    }).exceptionally(e -> {
                        reply(h, "failed", Map.of("event", plugin.error(failureCause(e))));
                        return null;
                    }), plugin::error);
                }
                default -> event.reply(text("no-permission", Map.of())).setEphemeral(true)
                    .queue(v -> {}, plugin::error);
            }
        }

        /**
         * Handles only "dd:" buttons. Giveaway buttons go to the giveaway service after their own
         * rate limit; panel buttons must come from the recorded panel message in the configured
         * panel channel; confirm and cancel buttons finish an unlink.
         */
        @Override public void onButtonInteraction(ButtonInteractionEvent event) {
            if (!event.getComponentId().startsWith("dd:")) return;
            if (!context(event, session)) {
                event.reply(text("no-permission", Map.of())).setEphemeral(true).queue(v -> {}, plugin::error);
                return;
            }
            if (event.getComponentId().startsWith("dd:giveaway:")) {
                if (plugin.giveaways() == null) {
                    event.replyComponents(GiveawayView.reply(Bot.this::text, "giveaway-unavailable"))
                        .useComponentsV2().setEphemeral(true).setAllowedMentions(List.of())
                        .queue(v -> {}, plugin::error);
                    return;
                }
                if (!interactionLimit.admit(event.getUser().getId() + ":giveaway")) {
                    event.replyComponents(GiveawayView.reply(Bot.this::text, "rate-limit"))
                        .useComponentsV2().setEphemeral(true).setAllowedMentions(List.of())
                        .queue(v -> {}, plugin::error);
                    return;
                }
                plugin.giveaways().button(event, session);
                return;
            }
            String id = event.getComponentId();
            String actor = event.getUser().getId();
            Store.Panel p = panel.current();
            // The rate-limit key uses the text after "dd:panel:", so "dd:panel:link" becomes
            // "link"; confirmations count as "confirm" or "cancel" and anything else as "unknown".
            String actionKey = id.startsWith("dd:panel:") ? id.substring(9)
                : id.startsWith("dd:confirm:") ? "confirm"
                : id.startsWith("dd:cancel:") ? "cancel" : "unknown";
            if (!interactionLimit.admit(actor + ":" + actionKey)) {
                event.reply(text("rate-limit", Map.of())).setEphemeral(true)
                    .setAllowedMentions(List.of()).timeout(2, TimeUnit.SECONDS)
                    .queue(v -> {}, plugin::error);
                return;
            }
            if (id.startsWith("dd:panel:")) {
                if (!plugin.settings().panelEnabled()) {
                    event.reply(text("panel-disabled", Map.of())).setEphemeral(true)
                        .setAllowedMentions(List.of()).queue(v -> {}, plugin::error);
                    return;
                }
                if (p == null || !p.message().equals(event.getMessageId()) || !p.channel().equals(event.getChannel().getId())
                        || !p.channel().equals(plugin.settings().panelChannel())) {
                    event.reply(text("panel-missing", Map.of())).setEphemeral(true).queue(v -> {}, plugin::error);
                    return;
                }
                String action = id.substring(9);
                if (action.equals("link"))
                    event.replyModal(form(actor, session, p)).queue(v -> {}, plugin::error);
                else if (Set.of("account", "unlink").contains(action))
                    event.deferReply(true).queue(h -> account(h, actor, action.equals("unlink"), session), plugin::error);
                return;
            }
            if (!id.startsWith("dd:confirm:") && !id.startsWith("dd:cancel:")) return;
            boolean cancel = id.startsWith("dd:cancel:");
            // The prefixes are 10 and 11 characters long, so "dd:confirm:abc" gives the token
            // "abc".
            String token = id.substring(cancel ? 10 : 11);
            event.deferEdit().queue(h -> plugin.submit(() -> {
                // The token must still be pending for this user's "dc:" key, and the member is
                // fetched without the cache, so a user who left the guild fails before anything
                // changes.
                if (!alive(session) || plugin.linking().pending(token, "dc:" + actor).isEmpty())
                    throw new Linking.Rejected("confirmation-invalid");
                await(guild().retrieveMemberById(actor).useCache(false));
                if (cancel) {
                    plugin.linking().cancel("dc:" + actor);
                    reply(h, "cancelled", Map.of());
                } else {
                    plugin.linking().remove(token, "dc:" + actor, permission -> alive(session), c -> {});
                    reply(h, "unlinked", Map.of());
                }
                return null;
            }).exceptionally(e -> {
                var cause = failureCause(e);
                // Rejections reply with their own key and no logging; other failures are logged
                // and shown as failed.
                reply(h, cause instanceof Linking.Rejected r ? r.key : "failed",
                    cause instanceof Linking.Rejected ? Map.of() : Map.of("event", plugin.error(cause)));
                return null;
            }), plugin::error);
        }

        /**
         * The form is removed before it is checked, so each modal id can be submitted once. It
         * must belong to this user and session, be under 300 seconds old, and still match the
         * current panel.
         */
        @Override public void onModalInteraction(ModalInteractionEvent event) {
            if (!event.getModalId().startsWith("dd:form:")) return;
            Form form = forms.remove(event.getModalId().substring(8));
            String actor = event.getUser().getId();
            if (!context(event, session) || form == null || !form.actor.equals(actor)
                    || form.generation != session || !plugin.clock().instant().isBefore(form.expires)
                    || !formCurrent(form)) {
                event.reply(text("invalid-code", Map.of())).setEphemeral(true).queue(v -> {}, plugin::error);
                return;
            }
            if (!modalLimit.admit(actor)) {
                event.reply(text("rate-limit", Map.of())).setEphemeral(true)
                    .setAllowedMentions(List.of()).timeout(2, TimeUnit.SECONDS)
                    .queue(v -> {}, plugin::error);
                return;
            }
            String code = event.getValue("code") == null ? "" : event.getValue("code").getAsString();
            event.deferReply(true).queue(h -> plugin.submit(() -> {
                await(guild().retrieveMemberById(actor).useCache(false));
                // The code is inspected first, and redeem gets a check that it still matches that
                // code, that the form is current and that the code's owner is valid for this
                // session.
                var pending = plugin.linking().inspect(code);
                var saved = plugin.linking().redeem(code, actor, event.getUser().getName(), plugin.settings(),
                    alive(session), c -> pending.isPresent() && c.equals(pending.get())
                        && formCurrent(form) && codeOwner(c, session));
                reply(h, "linked", Map.of("name", saved.name(), "discord", saved.discordName()));
                plugin.notifyLinked(saved);
                return null;
            }).exceptionally(e -> {
                var cause = failureCause(e);
                // Rejections reply with their key and values; any other failure replies with
                // data-unavailable and is logged.
                reply(h, cause instanceof Linking.Rejected r ? r.key : "data-unavailable",
                    cause instanceof Linking.Rejected r ? r.values : Map.of());
                if (!(cause instanceof Linking.Rejected)) plugin.error(cause);
                return null;
            }), plugin::error);
        }

        /**
         * Only human, non-webhook guild messages of the current session reach the handlers, and
         * only while message content was requested. Console channel messages go to the console
         * relay and nothing else.
         */
        @Override public void onMessageReceived(MessageReceivedEvent event) {
            if (!alive(session) || !usable() || !content || !event.isFromGuild()
                    || !event.getGuild().getId().equals(applied.guild()) || event.getAuthor().isBot()
                    || event.isWebhookMessage()) return;
            var settings = plugin.settings();
            if (event.getChannel().getId().equals(settings.consoleChannel())) {
                plugin.console().receive(event, session);
                return;
            }
            // A chat channel message is relayed and can still be a prefix command below.
            if (event.getChannel().getId().equals(settings.chat().channel()) && plugin.chat() != null)
                plugin.chat().receive(event, session);
            if (!settings.prefixEnabled()) return;
            String input = event.getMessage().getContentRaw();
            // A prefix command is one word of at most 128 characters in total; whois is not
            // offered by prefix.
            if (!input.startsWith(settings.botPrefix()) || input.length() > 128) return;
            String word = input.substring(settings.botPrefix().length());
            if (word.contains(" ")) return;
            String action = Words.canonical(word);
            if (!Set.of("link", "account", "unlink", "help", "status", "server", "players", "ip", "links")
                .contains(action)) return;
            // Disallowed channels and rate-limited authors get no reply at all.
            if (!settings.community().allows(action, event.getChannel().getId())
                    || !prefixLimit.admit(event.getAuthor().getId())) return;
            // Information commands are built on a plugin thread and re-checked before sending,
            // like their slash forms.
            if (Set.of("server", "players", "ip", "links").contains(action)) {
                String channel = event.getChannel().getId();
                plugin.submit(() -> {
                    if (!informationCurrent(session, settings, channel)) return null;
                    event.getChannel().sendMessageEmbeds(information(action, session, settings, channel))
                        .setAllowedMentions(List.of()).mentionRepliedUser(false)
                        .setCheck(() -> informationCurrent(session, settings, channel))
                        .timeout(10, TimeUnit.SECONDS).queue(v -> {}, plugin::error);
                    return null;
                }).exceptionally(e -> { plugin.error(e); return null; });
                return;
            }
            String answer = switch (action) {
                case "help" -> completeHelp();
                case "status" -> text("status", Map.of("version", plugin.getDescription().getVersion(),
                    "state", text("state-" + state.name().toLowerCase(Locale.ROOT), Map.of())));
                // Account commands point to the private panel when it is enabled, or to the
                // matching slash command when it is not.
                default -> {
                    if (!settings.panelEnabled()) yield commandPrompt(action);
                    String url = panel.url(applied.guild(), settings.panelChannel());
                    yield url.isEmpty() ? text("panel-missing", Map.of())
                            : text("private-prompt", Map.of("url", url));
                }
            };
            var card = action.equals("help")
                ? HelpView.card(plugin.messages(), activeLanguage(), settings.panelEnabled())
                : new EmbedBuilder().setColor(0x5865F2).setDescription(answer).build();
            // The send is dropped if the session ends or the settings no longer equal the captured
            // ones.
            event.getChannel().sendMessageEmbeds(List.of(card))
                .setAllowedMentions(List.of()).mentionRepliedUser(false)
                .setCheck(() -> alive(session) && usable() && settings.equals(plugin.settings()))
                .timeout(10, TimeUnit.SECONDS)
                .queue(v -> {}, plugin::error);
        }
    }

    /**
     * An interaction counts only for the current usable session, the configured guild, a present
     * member and a human user.
     */
    private boolean context(Interaction interaction, long session) {
        return alive(session) && usable() && interaction.isFromGuild()
            && interaction.getGuild() != null && interaction.getGuild().getId().equals(applied.guild())
            && interaction.getMember() != null && !interaction.getUser().isBot();
    }

    /**
     * Unwraps nested wrappers; for example CompletionException(ExecutionException(SQLException))
     * gives the SQLException.
     */
    private static Throwable failureCause(Throwable failure) {
        while ((failure instanceof CompletionException || failure instanceof ExecutionException)
                && failure.getCause() != null) failure = failure.getCause();
        return failure;
    }

    /**
     * The session is checked before and after validOwner, so a change during the owner check still
     * fails; exceptions are logged and count as not valid.
     */
    private boolean codeOwner(Linking.Code code, long session) {
        if (!alive(session) || !plugin.sessionValid(code)) return false;
        try {
            return plugin.validOwner(code) && alive(session) && plugin.sessionValid(code);
        } catch (Exception failure) {
            plugin.error(failure);
            return false;
        }
    }

    /**
     * Slash-opened forms have no source and stay current; panel forms need the panel still enabled
     * and the same recorded panel, guild and channel.
     */
    private boolean formCurrent(Form form) {
        return form.source == null || (plugin.settings().panelEnabled() && form.source.equals(panel.current())
            && form.source.guild().equals(applied.guild())
            && form.source.channel().equals(plugin.settings().panelChannel()));
    }

    /**
     * The generation ties the form to one session, and expires is set 300 seconds after creation.
     */
    private record Form(String actor, long generation, Instant expires, Store.Panel source) {}

    /**
     * Drops the user's previous forms and every expired one, so each user has at most one open
     * form, and refuses new forms at 4096 entries. The code field takes 6 to 16 characters.
     */
    private Modal form(String actor, long session, Store.Panel source) {
        forms.entrySet().removeIf(e -> e.getValue().actor.equals(actor)
            || !plugin.clock().instant().isBefore(e.getValue().expires));
        if (forms.size() >= 4096) throw new IllegalStateException("Modal capacity reached");
        String id = UUID.randomUUID().toString();
        forms.put(id, new Form(actor, session, plugin.clock().instant().plusSeconds(300), source));
        return Modal.create("dd:form:" + id, text("modal-title", Map.of()))
            .addComponents(Label.of(text("code-label", Map.of()),
                TextInput.create("code", TextInputStyle.SHORT).setMinLength(6).setMaxLength(16).setRequired(true).build())).build();
    }

    /**
     * Replaces the deferred reply with a single-text card; send failures are only logged.
     */
    private void reply(InteractionHook hook, String key, Map<String, String> values) {
        var card = Container.of(TextDisplay.of(text(key, values))).withAccentColor(0x5865F2);
        hook.editOriginal(PanelView.update(card)).timeout(10, TimeUnit.SECONDS)
            .queue(v -> {}, plugin::error);
    }

    /**
     * Runs on a plugin thread. The member is fetched fresh, the link is looked up by Discord id,
     * and the stored Discord name is updated when it changed and the store is writable. Account
     * shows the details with managed role names; unlink shows a confirmation for a new token.
     */
    private void account(InteractionHook hook, String actor, boolean unlink, long session) {
        plugin.submit(() -> {
            if (!alive(session)) throw new Linking.Rejected("confirmation-invalid");
            Guild guild = guild();
            Member member = await(guild.retrieveMemberById(actor).useCache(false));
            if (!alive(session) || !usable()) throw new Linking.Rejected("confirmation-invalid");
            var record = plugin.store().byDiscord(actor);
            if (record.isEmpty()) { reply(hook, "not-linked", Map.of()); return null; }
            var link = record.get();
            String username = member.getUser().getName();
            // A SQL failure while updating the name is logged and the old record is shown; an
            // empty result rejects the request.
            if (!link.discordName().equals(username) && plugin.store().writable()) try { link = plugin.store()
                    .updateDiscordName(link, username)
                    .orElseThrow(() -> new Linking.Rejected("confirmation-invalid")); } catch (SQLException cacheFailure) { plugin.error(cacheFailure); }
            if (!unlink) {
                Set<String> managed = plugin.settings().roleSync().managedIds();
                List<String> roles = member.getRoles().stream().filter(role -> managed.contains(role.getId()))
                        .map(Role::getName).toList();
                String body = AccountView.details(plugin.messages(), activeLanguage(), link, username,
                        plugin.settings().accounts(), roles);
                var card = Container.of(TextDisplay.of(body))
                        .withAccentColor(0x5865F2);
                hook.editOriginal(PanelView.update(card)).timeout(10, TimeUnit.SECONDS)
                    .queue(v -> {}, plugin::error);
                return null;
            }
            // The confirmation is keyed by "dc:" plus the user id, the same key the confirm and
            // cancel buttons check.
            String token = plugin.linking().confirm("dc:" + actor, link, "discord-owner", "",
                plugin.settings().confirmationTimeout());
            hook.editOriginal(PanelView.update(AccountView.confirmation(plugin.messages(), activeLanguage(),
                token, plugin.settings().confirmationTimeout()))).timeout(10, TimeUnit.SECONDS)
                .queue(v -> {}, plugin::error);
            return null;
        }).exceptionally(e -> {
            // Rejections reply with their key; other failures are logged and reported as failed.
            var cause = failureCause(e);
            reply(hook, cause instanceof Linking.Rejected r ? r.key : "failed",
                cause instanceof Linking.Rejected ? Map.of() : Map.of("event", plugin.error(cause)));
            return null;
        });
    }
}
