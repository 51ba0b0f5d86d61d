/*
 * Bridges a Bukkit server to a Discord bot. It registers command routers and listeners, builds the
 * storage, linking, role, boost, reward, giveaway and bot services, and sends player commands
 * through them. Blocking work runs on one background I/O thread through submit. Anything that
 * touches players or permissions hops back to the primary thread through onMain or the blocking
 * mainValue. Startup loads configuration and stores on the I/O thread, waits for the server to
 * tick, attaches chat and console hooks on the primary thread and then starts the bot. Per-player
 * session numbers issued on join tie link codes and queued commands to one login, and onDisable
 * closes the services before it drains the I/O thread and closes the databases.
 */
package dev.solvatia;

import dev.solvatia.alerts.Alerts;
import dev.solvatia.boost.BoostBridge;
import dev.solvatia.boost.BoostStore;
import dev.solvatia.boost.BukkitBoostHost;
import dev.solvatia.chat.ChatBridge;
import dev.solvatia.chat.ChatEvents;
import dev.solvatia.chat.ShutdownNotice;
import dev.solvatia.command.Definition;
import dev.solvatia.command.Router;
import dev.solvatia.command.Words;
import dev.solvatia.community.CommunityCommands;
import dev.solvatia.config.Configuration;
import dev.solvatia.config.Settings;
import dev.solvatia.console.Audit;
import dev.solvatia.console.ConsoleBridge;
import dev.solvatia.discord.Bot;
import dev.solvatia.discord.SetupProblem;
import dev.solvatia.discord.StatusCard;
import dev.solvatia.discord.StaffNotices;
import dev.solvatia.discord.TicketThreads;
import dev.solvatia.giveaway.GiveawayService;
import dev.solvatia.hook.PluginLogs;
import dev.solvatia.language.ConsoleDiagnostics;
import dev.solvatia.language.Messages;
import dev.solvatia.linking.Linking;
import dev.solvatia.reward.BukkitLinkRewardHost;
import dev.solvatia.reward.LinkRewardService;
import dev.solvatia.reward.LinkRewardStore;
import dev.solvatia.roles.GroupProvider;
import dev.solvatia.roles.JdaRoleTransport;
import dev.solvatia.roles.LuckPermsGroups;
import dev.solvatia.roles.RoleCommands;
import dev.solvatia.roles.RoleEngine;
import dev.solvatia.storage.Store;
import dev.solvatia.update.UpdateChecker;
import dev.solvatia.util.PluginThreads;
import dev.solvatia.util.Tasks;

import java.security.SecureRandom;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class SolvaTia extends JavaPlugin implements Listener {
    private final Clock clock = Clock.systemUTC();
    /**
     * With one worker thread and a bounded queue of 256 tasks, I/O tasks run one at a time in
     * submission order. When the queue is full, AbortPolicy makes execute throw, and submit turns
     * that into a failed future instead of blocking the caller.
     */
    private final ThreadPoolExecutor io = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(256), PluginThreads.factory("SolvaTia-io"),
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Holds each player's language choice ("en", "tr" or "auto"). It is filled from the store at
     * startup, updated on the primary thread after a language command and read by
     * language(sender).
     */
    private final Map<UUID, String> preferences = new ConcurrentHashMap<UUID, String>();
    /**
     * Holds the session number of each online player. Every join stores a new, larger number and
     * every quit removes the entry, so a captured value identifies one login. Example: a player
     * joins as session 5, gets a code, quits and rejoins as 6; the code's session 5 no longer
     * matches.
     */
    private final Map<UUID, Long> sessions = new ConcurrentHashMap<UUID, Long>();
    private Configuration configuration;
    private Store store;
    private Linking linking;
    private Audit audit;
    private Bot bot;
    private StaffNotices staffNotices;
    private TicketThreads tickets;
    private ConsoleBridge console;
    private UpdateChecker updates;
    private ChatBridge chat;
    private ChatEvents chatEvents;
    private final Tasks tasks = new Tasks(this);
    private StatusCard statusCard;
    private Alerts alerts;
    private PluginLogs pluginLogs;
    /**
     * Written on the I/O thread at startup and read from other threads, hence volatile. It stays
     * "en" until the data folder has been inspected.
     */
    private volatile String initializationLanguage = "en";
    /**
     * ready turns true only inside the primary-thread startup step. closing turns true in
     * onDisable and never turns back. initializationFailed records that the startup chain threw.
     */
    private volatile boolean ready;
    private volatile boolean closing;
    private volatile boolean initializationFailed;
    /**
     * Only incremented from onEnable and join, which both run on the primary thread, so a plain
     * long is enough.
     */
    private long sessionCounter;
    private RoleEngine roles;
    private RoleCommands roleCommands;
    private BoostBridge boosts;
    private BoostStore boostStore;
    private LinkRewardStore rewardStore;
    private LinkRewardService linkRewards;
    private CommunityCommands communityCommands;
    private GiveawayService giveaways;
    private AdminWarnings adminWarnings;
    /**
     * Remembers missing translation keys that were already reported, so each key is counted in
     * only one warning.
     */
    private final Set<String> warnedTranslations = ConcurrentHashMap.newKeySet();

    public String diagnosticLanguage() { return initializationLanguage; }

    /**
     * Counts only keys newly added to warnedTranslations. Example: three missing keys at startup
     * give a warning with count 3; after a reload that finds those three plus one more, the
     * warning says 1.
     */
    private void translationWarnings() {
        long count = messages().missing().stream().filter(warnedTranslations::add).count();
        if (count > 0) getLogger().warning(ConsoleDiagnostics.text(this, "error-translations-fallback",
                Map.of("count", Long.toString(count))));
    }

    /**
     * Commands and listeners are registered synchronously so they exist at once. While no
     * configuration is active, message answers with fixed fallback text.
     */
    @Override public void onEnable() {
        configuration = new Configuration(getDataFolder().toPath());
        Router root = new Router(this, false);
        // /solvatia, /dyda (with the extra admin flag) and /dylink each get their own Router as
        // both executor and tab completer. requireNonNull makes onEnable fail at once if a command
        // is missing from the plugin description.
        Objects.requireNonNull(getCommand("solvatia")).setExecutor(root);
        getCommand("solvatia").setTabCompleter(root);
        Router adminShortcut = new Router(this, false, true);
        Objects.requireNonNull(getCommand("dyda")).setExecutor(adminShortcut);
        getCommand("dyda").setTabCompleter(adminShortcut);
        adminWarnings = new AdminWarnings(this);
        // Only the root router is registered as an event listener.
        getServer().getPluginManager().registerEvents(root, this);
        Router shortcut = new Router(this, true);
        Objects.requireNonNull(getCommand("dylink")).setExecutor(shortcut);
        getCommand("dylink").setTabCompleter(shortcut);
        PluginCommand discord = getServer().getPluginCommand("discord");
        // If another plugin owns /discord, the plugin only logs a warning and does not take the
        // command over.
        if (discord != null && discord.getPlugin() != this) {
            getLogger().warning("/discord is owned by another plugin. Use /solvatia or /solvatia:solvatia.");
        }
        getServer().getPluginManager().registerEvents(this, this);
        // Players already online when the plugin enables get session numbers here, because no join
        // event will fire for them.
        for (Player p : getServer().getOnlinePlayers()) sessions.put(p.getUniqueId(), ++sessionCounter);

        // Scheduled tasks run once the server ticks, which a starting server does only after it
        // has enabled every plugin and loaded the worlds, so the primary-thread steps below wait
        // for that before the 3 s limit of mainValue applies.
        CompletableFuture<Void> ticking = new CompletableFuture<>();
        // Completes on the first server tick, as the comment above explains.
        onMain(() -> ticking.complete(null));
        // The whole startup chain runs as a single I/O task. Any exception from it reaches
        // exceptionally below and leaves ready false.
        submit(() -> {
            initializationLanguage = ConsoleDiagnostics.detectLanguage(getDataFolder().toPath());
            configuration.load();
            translationWarnings();
            store = new Store(getDataFolder().toPath().resolve("data/solvatia.db"));
            preferences.putAll(store.preferences());
            audit = new Audit(getDataFolder().toPath().resolve("logs"), clock);
            linking = new Linking(store, clock, new SecureRandom());
            bot = new Bot(this);
            staffNotices = new StaffNotices(this, bot);
            tickets = new TicketThreads(this, bot);
            console = new ConsoleBridge(this);
            chat = new ChatBridge(this);
            chatEvents = new ChatEvents(this);
            statusCard = new StatusCard(this); alerts = new Alerts(this); pluginLogs = new PluginLogs(this);
            // Blocks the I/O thread until the first tick, so the mainValue calls below count their
            // 3 s from a running server.
            ticking.get();
            LuckPermsGroups groups = mainValue(() -> new LuckPermsGroups(this));
            // The role engine reads settings lazily through this::settings, so later reloads reach
            // it without rebuilding it. Its error callback logs through error.
            roles = new RoleEngine(store, this::settings, groups, new JdaRoleTransport(this), clock,
                    e -> error(e));
            roleCommands = new RoleCommands(this, roles);
            // Validation runs once here, against the freshly loaded settings.
            roles.validateSettings(settings());
            try {
                // Boost, reward and giveaway setup each sit in their own try. A failure only logs
                // and leaves that field null while the rest of startup continues, so callers of
                // boosts(), linkRewards() and giveaways() must allow null.
                boostStore = new BoostStore(getDataFolder().toPath().resolve("data/boosts.db"));
                boosts = new BoostBridge(new BukkitBoostHost(this), boostStore, clock);
                // Link changes in the store are forwarded to the boost bridge.
                store.linkListener(boosts::signal);
            } catch (Exception failure) {
                error(failure);
                getLogger().warning(ConsoleDiagnostics.text(this, "error-boost-data", Map.of()));
            }
            try {
                rewardStore = new LinkRewardStore(getDataFolder().toPath().resolve("data/rewards.db"));
                rewardStore.seedExisting(store);
                linkRewards = new LinkRewardService(new BukkitLinkRewardHost(this), rewardStore, clock);
            } catch (Exception failure) {
                error(failure);
                getLogger().warning(ConsoleDiagnostics.text(this, "error-link-reward-data", Map.of()));
            }
            communityCommands = new CommunityCommands(this);
            try {
                giveaways = new GiveawayService(this);
            } catch (Exception failure) {
                error(failure);
                getLogger().warning(ConsoleDiagnostics.text(this, "error-giveaway-data", Map.of()));
            }
            // Hooks that touch Bukkit state run in one primary-thread step. ready is set within
            // that same step, before the hooks attach.
            mainValue(() -> {
                ready = true;
                getLogger().info("SolvaTia " + getDescription().getVersion() + " enabled!");
                console.attach();
                chatEvents.register();
                chat.start();
                statusCard.refresh(); alerts.refresh(); pluginLogs.hookAll();
                return null;
            });
            // Role syncing, boosts, the update check and the bot start only after the
            // primary-thread step returned. If mainValue timed out or threw, the exception skips
            // them.
            roles.start();
            if (boosts != null) boosts.start();
            updates = new UpdateChecker(this);
            updates.refresh();
            bot.start();
            return null;
        }).exceptionally(e -> {
            // Any failure in the chain, including a mainValue timeout, sets initializationFailed,
            // so message shows the startup-failed text from then on. It then raises the admin
            // warning, logs the cause with an event id and logs a severe summary.
            initializationFailed = true;
            warn("startup-failed");
            error(e);
            getLogger().severe(ConsoleDiagnostics.text(this, "error-startup", Map.of()));
            return null;
        });

        // Every 200 ticks (10 s at the usual 20 ticks per second), starting 200 ticks after
        // enable, linking.cleanup is queued on the I/O thread. It is skipped until startup
        // completes and after shutdown begins.
        getServer().getScheduler().runTaskTimer(this, () -> { if (ready && !closing) submit(() -> { linking.cleanup(); return null; }); }, 200, 200);
    }

    /**
     * Giveaways, rewards and boosts close before closing is set. After that, submit, onMain and
     * message refuse new work, and tasks still queued complete with TimeoutException without
     * running. The remaining services then close, the I/O thread gets up to 5 s, and only then are
     * the three databases closed.
     */
    @Override public void onDisable() {
        if (adminWarnings != null) adminWarnings.close();
        if (giveaways != null) giveaways.close();
        if (linkRewards != null) linkRewards.close();
        if (boosts != null) boosts.close();
        closing = true; ready = false;
        if (roleCommands != null) roleCommands.close();
        if (roles != null) roles.close();
        if (chat != null) chat.close();
        if (alerts != null) alerts.close();
        if (statusCard != null) statusCard.offline();
        // The shutdown notice needs an active configuration, so it is skipped if none was ever
        // loaded.
        if (bot != null && configuration.active() != null) bot.serverShutdownNotice(ShutdownNotice.stopping(getServer()));
        if (linking != null) linking.invalidate();
        if (console != null) console.close();
        if (updates != null) updates.close();
        if (bot != null) bot.stop();
        io.shutdown();
        // Waits up to 5 s for the running task. On timeout or interrupt it calls shutdownNow,
        // which interrupts the worker, and the interrupt flag is restored.
        try { if (!io.awaitTermination(5, TimeUnit.SECONDS)) io.shutdownNow(); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); io.shutdownNow(); }
        // Each store close has its own try, so one failure does not stop the other closes.
        if (rewardStore != null) try { rewardStore.close(); } catch (Exception e) { error(e); }
        if (boostStore != null) try { boostStore.close(); } catch (Exception e) { error(e); }
        if (store != null) try { store.close(); } catch (Exception e) { error(e); }
        getLogger().info("SolvaTia disabled!");
    }


    /**
     * Runs on the primary thread. The new session number is stored first, so codes issued from now
     * on carry it.
     */
    @EventHandler public void join(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        sessions.put(p.getUniqueId(), ++sessionCounter);
        UUID uuid = p.getUniqueId();
        String name = p.getName();
        if (updates != null) updates.notify(p);
        if (roles != null) roles.enqueue(uuid);
        // The name update waits for ready, because store is still null until the startup chain
        // creates it.
        if (ready) submit(() -> { store.updateName(uuid, name); return null; }).exceptionally(e -> { error(e); return null; });
    }

    @EventHandler public void pluginEnabled(PluginEnableEvent event) {
        // pluginLogs hooks each plugin that enables later. When LuckPerms enables again, a fresh
        // group provider is swapped into the role engine.
        if (pluginLogs != null) pluginLogs.hook(event.getPlugin());
        if (roles != null && event.getPlugin().getName().equalsIgnoreCase("LuckPerms"))
            roles.provider(new LuckPermsGroups(this));
    }

    @EventHandler public void pluginDisabled(PluginDisableEvent event) {
        if (pluginLogs != null) pluginLogs.unhook(event.getPlugin());
        // While LuckPerms is disabled, the role engine gets a provider that reports unavailable
        // and answers every lookup with unknown("provider-unavailable").
        if (roles != null && event.getPlugin().getName().equalsIgnoreCase("LuckPerms"))
            roles.provider(new GroupProvider() {
                @Override public boolean available() { return false; }
                @Override public Result groups(UUID uuid, Map<String, String> context) { return Result.unknown("provider-unavailable"); }
            });
    }

    @EventHandler public void leave(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Removing the session makes sessionValid and validOwner fail for codes issued during this
        // login.
        sessions.remove(uuid);
        if (updates != null) updates.leave(uuid);
        // linking.leave runs on the I/O thread. Its future is not observed here, so a failure is
        // not reported.
        if (linking != null) submit(() -> { linking.leave(uuid); return null; });
    }

    /**
     * The actor is computed on the caller's thread. The result is reported through message and
     * failures through failed.
     */
    public void cancel(CommandSender sender) {
        String actor = actor(sender);
        submit(() -> {
            linking.cancel(actor);
            message(sender, "cancelled", Map.of());
            return null;
        }).exceptionally(e -> { failed(sender, e); return null; });
    }

    /**
     * True only between the end of the primary-thread startup step and the start of onDisable.
     */
    public boolean ready() { return ready && !closing; }
    /**
     * These delegate to configuration.active(), which is null before the first load, and
     * settings() and messages() then throw.
     */
    public Settings settings() { return configuration.active().settings(); }
    public Messages messages() { return configuration.active().messages(); }
    public Configuration configuration() { return configuration; }
    /**
     * Fields assigned during startup stay null until that step runs, or for good if it failed.
     */
    public RoleEngine roles() { return roles; }
    public BoostBridge boosts() { return boosts; }
    public LinkRewardService linkRewards() { return linkRewards; }
    public GiveawayService giveaways() { return giveaways; }
    public ChatBridge chat() { return chat; }
    public ChatEvents chatEvents() { return chatEvents; }
    public Store store() { return store; }
    public Linking linking() { return linking; }
    public Audit audit() { return audit; }
    public Bot bot() { return bot; }
    /** Staff notices and ticket threads are the public calls for other plugins. */
    public StaffNotices staffNotices() { return staffNotices; }
    public TicketThreads tickets() { return tickets; }
    public ConsoleBridge console() { return console; }
    public Clock clock() { return clock; }
    public Tasks tasks() { return tasks; }

    /**
     * Example: a player yields "mc:" followed by the UUID, and the server console yields
     * "local:CONSOLE".
     */
    public String actor(CommandSender sender) { return sender instanceof Player p ? "mc:" + p.getUniqueId() : "local:" + sender.getName(); }
    /**
     * Non-players always pass "auto" as their own preference, and the bot language stands in for
     * their client locale.
     */
    public String language(CommandSender sender) { return Messages.language(settings().language(), sender instanceof Player p ? preferences.get(p.getUniqueId()) : "auto", sender instanceof Player p ? p.getLocale() : settings().botLanguage()); }

    /**
     * The 30 s deadline counts from submission. A task that waits longer in the queue, or starts
     * after closing is set, fails with TimeoutException without running. A rejection at
     * submission, whether from closing, a full queue or a shut-down pool, also returns a failed
     * future instead of throwing. Anything the action throws, errors included, completes the
     * future exceptionally.
     */
    public <T> CompletableFuture<T> submit(Callable<T> action) {
        CompletableFuture<T> result = new CompletableFuture<T>();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        if (closing) { result.completeExceptionally(new RejectedExecutionException()); return result; }
        try { io.execute(() -> {
            if (closing || System.nanoTime() > deadline) {
                result.completeExceptionally(new TimeoutException());
                return;
            }
            try { result.complete(action.call()); } catch (Throwable e) { result.completeExceptionally(e); }
        }); } catch (RejectedExecutionException e) { result.completeExceptionally(e); }
        return result;
    }
    /**
     * Fire-and-forget hop to the next server tick. The task is silently dropped once closing is
     * set, including tasks already scheduled when closing turns true.
     */
    public void onMain(Runnable action) {
        if (closing) return;
        try { getServer().getScheduler().runTask(this, () -> { if (!closing) action.run(); }); }
        catch (IllegalStateException e) { if (!closing) error(e); }
    }
    /**
     * Blocks the caller for up to 3 s, so it must not be called on the primary thread: the
     * scheduled task cannot run while get blocks, and the call would time out. On timeout the
     * future is cancelled, and a late run sees isDone and skips the action, so nothing happens
     * after the caller gave up. If closing is set during the wait, onMain drops the task and the
     * call also times out.
     */
    public <T> T mainValue(Callable<T> action) throws Exception {
        if (closing) throw new RejectedExecutionException();
        CompletableFuture<T> future = new CompletableFuture<T>();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
        onMain(() -> {
            if (future.isDone() || System.nanoTime() > deadline) {
                future.completeExceptionally(new TimeoutException());
                return;
            }
            try { future.complete(action.call()); } catch (Throwable e) { future.completeExceptionally(e); }
        });
        try { return future.get(3, TimeUnit.SECONDS); }
        catch (TimeoutException e) { future.cancel(false); throw e; }
    }
    /**
     * Ownership holds only if the player is online, is still in the session the code was issued
     * in, and has solvatia.link.
     */
    public boolean validOwner(Linking.Code code) throws Exception { return mainValue(() -> {
        Player p = getServer().getPlayer(code.uuid());
        return p != null && p.isOnline() && sessions.getOrDefault(code.uuid(), -1L) == code.session() && p.hasPermission("solvatia.link");
    }); }
    /**
     * Makes the same session comparison as validOwner without the primary-thread hop, so any
     * thread can call it. It does not check online state or permission.
     */
    public boolean sessionValid(Linking.Code code) { return sessions.getOrDefault(code.uuid(), -1L) == code.session(); }

    /**
     * Queues a role sync and the link reward, then greets the player on the primary thread if they
     * are online. A blank Discord name falls back to the translated "discord-account" label.
     */
    public void notifyLinked(Store.Link link) {
        if (roles != null) roles.enqueue(link.uuid());
        if (linkRewards != null) linkRewards.afterLinked(link).exceptionally(e -> { error(e); return null; });
        onMain(() -> {
            Player p = getServer().getPlayer(link.uuid());
            if (p != null) message(p, "linked", Map.of("name", link.name(), "discord", discordName(link, language(p))));
        });
    }

    /**
     * Any thread may call this for player and console output.
     */
    public void message(CommandSender sender, String key, Map<String, String> values) {
        // Player output happens on the primary thread only.
        if (!Bukkit.isPrimaryThread()) {
            onMain(() -> message(sender, key, values));
            return;
        }
        // Skips a player who went offline in the meantime, and skips everything once closing is
        // set.
        if (sender instanceof Player p && !p.isOnline() || closing) return;
        if (configuration.active() == null) {
            // No configuration loaded yet: fixed fallback text, Turkish for Turkish clients.
            boolean tr = sender instanceof Player player && player.getLocale() != null
                    && player.getLocale().toLowerCase(Locale.ROOT).startsWith("tr");
            // Picks the fallback text by state (startup failed or still initializing) and by
            // language: Turkish when the client locale starts with "tr", for example "tr_tr".
            sender.sendMessage(initializationFailed
                    ? tr ? "SolvaTia başlatılamadı. Sunucu kaydındaki başlangıç hatasını kontrol edin."
                    : "SolvaTia could not start. Check the startup error in the server log."
                    : tr ? "SolvaTia hazırlanıyor. Biraz sonra tekrar deneyin."
                    : "SolvaTia is initializing. Please try again shortly.");
            return;
        }
        // After a failed startup every key renders as startup-failed, while the original key still
        // decides the prefix, the color and the click actions below.
        String shown = initializationFailed ? "startup-failed" : key;
        // Translates & color codes into section signs, so the prefix "&6[ST]" becomes "§6[ST]". An
        // & followed by a letter outside 0-9, a-f, k-o and r stays as typed.
        String prefix = settings().prefix().replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
        // The invite line and a blank prefix get no prefix, and keys starting with "setup-" are
        // tinted red with §c.
        String text = (key.equals("invite") || prefix.isBlank() ? "" : prefix + " ")
                + (key.startsWith("setup-") ? "§c" : "")
                + messages().render(false, language(sender), shown, values);
        // Players receive a rich component so that some keys can carry actions. Console and other
        // senders receive plain text with the color codes stripped.
        if (sender instanceof Player player) {
            // invite, update-available and panel-link open the URL from values. link-code copies
            // the code to the clipboard and shows a hover hint.
            TextComponent component = new TextComponent(TextComponent.fromLegacyText(text));
            if (key.equals("invite")) component.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, values.get("invite_url")));
            if (key.equals("update-available")) component.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, values.get("url")));
            if (key.equals("panel-link")) component.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, values.get("url")));
            if (key.equals("link-code")) {
                component.setClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, values.get("code")));
                component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new Content[] {new Text(messages().get(false, language(sender), "copy-code-hint"))}));
            }
            // The confirm click runs "/solvatia", the localized confirm word and the token, which
            // has the same effect as typing the command.
            if (key.equals("confirm")) component.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    "/solvatia " + Words.display("confirm", language(sender)) + " " + values.get("token")));
            if (key.equals("confirm")) component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new Content[] {new Text(messages().get(false, language(sender), "confirm-click-hint"))}));
            if (key.equals("invite")) component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new Content[] {new Text(messages().get(false, language(sender), "invite-click-hint"))}));
            player.spigot().sendMessage(component);
        } else sender.sendMessage(ChatColor.stripColor(text));
    }

    public void helpHeader(CommandSender sender) {
        // Builds a header framed by strikethrough dashes, with the color-translated prefix and the
        // translated help title.
        sender.sendMessage("§7§m----------§r "
                + settings().prefix().replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1")
                + " §e" + messages().get(false, language(sender), "help") + " §7§m----------");
    }

    /** Forwards an operational warning to the admin warnings, if they exist. */
    public void warn(String key) {
        // Does nothing before onEnable has created adminWarnings.
        if (adminWarnings != null) adminWarnings.warn(key);
    }

    /** Logs a failure and returns a short event id, or "setup" for a reported setup problem. */
    public String error(Throwable failure) {
        // Peels off up to 16 layers of CompletionException or ExecutionException, so the logged
        // reason is the underlying cause. The cap bounds the loop on long or cyclic cause chains.
        Throwable e = failure;
        for (int depth = 0; depth < 16 && (e instanceof CompletionException
                || e instanceof ExecutionException)
                && e.getCause() != null; e = e.getCause(), depth++) {
        }
        // A SetupProblem within 16 causes becomes an admin warning instead of a log entry, but
        // only once a configuration is active; before that it is logged like any other failure.
        SetupProblem problem = setupProblem(e);
        if (problem != null && configuration != null && configuration.active() != null) {
            warn(problem.key());
            return "setup";
        }
        // The event id is the first 8 characters of a random UUID. It is logged with the reason so
        // that a player's "failed" message can be matched to the console line.
        String id = UUID.randomUUID().toString().substring(0, 8);
        getLogger().warning(ConsoleDiagnostics.text(this, "error-console-event",
                Map.of("event", id, "reason", ConsoleDiagnostics.reason(this, e))));
        return id;
    }

    /**
     * Walks the cause chain at most 16 deep and returns the first SetupProblem it finds, or null.
     */
    private static SetupProblem setupProblem(Throwable failure) {
        for (int depth = 0; failure != null && depth < 16; depth++, failure = failure.getCause()) {
            if (failure instanceof SetupProblem problem) return problem;
        }
        return null;
    }

    /**
     * Turns a failure into player feedback. Linking.Rejected shows its own key and values; a
     * SetupProblem is logged and shown by its key; IllegalArgumentException shows usage; anything
     * else shows "failed" with the event id from error. Nothing is sent while closing.
     */
    public void failed(CommandSender sender, Throwable failure) {
        if (closing) return;
        Throwable e = failure;
        while (e.getCause() != null && (e instanceof CompletionException || e instanceof ExecutionException))
            e = e.getCause();
        SetupProblem problem = setupProblem(e);
        if (e instanceof Linking.Rejected r) message(sender, r.key, r.values);
        else if (problem != null) {
            error(e);
            message(sender, problem.key(), Map.of());
        } else if (e instanceof IllegalArgumentException) message(sender, "usage", Map.of());
        else message(sender, "failed", Map.of("event", error(e)));
    }

    /**
     * Community and role keys are handed off before any state is captured. Other keys capture
     * sender data on the calling thread and do their work on the I/O thread.
     */
    public void execute(CommandSender sender, Definition d, String[] args) {
        if (communityCommands != null && communityCommands.handles(d.key())) {
            communityCommands.execute(sender, d, args);
            return;
        }
        if (d.key().startsWith("roles-")) {
            roleCommands.execute(sender, d, args);
            return;
        }
        UUID uuid = sender instanceof Player p ? p.getUniqueId() : null;
        String name = sender.getName();
        String actor = actor(sender);
        String effectiveLanguage = language(sender);
        // Snapshot of the session at command time; it is -1 for non-players and for a player
        // without a session entry.
        long session = uuid == null ? -1 : sessions.getOrDefault(uuid, -1L);
        // Reads the bot invitation on the I/O thread and answers invite-not-set when it is empty.
        if (d.key().equals("invite-show")) {
            submit(() -> {
                String invite = bot.invitation();
                message(sender, invite.isEmpty() ? "invite-not-set" : "invite",
                        invite.isEmpty() ? Map.of() : Map.of("invite_url", invite));
                return null;
            }).exceptionally(e -> { failed(sender, e); return null; });
            return;
        }
        submit(() -> {
            // Checks the permission again on the primary thread before any work. A player must
            // still be online and in the same session, so one who rejoined meanwhile is refused.
            // The -2 default never equals the -1 snapshot, so a missing entry never matches.
            if (!mainValue(() -> sender.hasPermission(d.permission()) && (!(sender instanceof Player player)
                    || player.isOnline() && sessions.getOrDefault(uuid, -2L) == session)))
                throw new Linking.Rejected("no-permission");
            // Each case either messages the sender or throws Linking.Rejected or
            // IllegalArgumentException, which failed turns into feedback.
            switch (d.key()) {
                case "link" -> {
                    // Repeats the session check on the I/O thread, in case the player left after
                    // the primary-thread check.
                    if (sessions.getOrDefault(uuid, -2L) != session) throw new Linking.Rejected("invalid-code");
                    Linking.Issued issued = linking.issue(uuid, name, session, settings(), bot.usable());
                    // The code lifetime is shown in whole minutes: 300 seconds show as 5, and 90
                    // seconds round down to 1.
                    message(sender, "link-code", Map.of("code", issued.code(), "minutes", Integer.toString(issued.seconds() / 60)));
                    String invite = bot.invitation();
                    if (invite != null && !invite.isEmpty()) message(sender, "invite", Map.of("invite_url", invite));
                }
                case "status" -> {
                    Optional<Store.Link> found = store.byUuid(uuid);
                    if (found.isEmpty()) message(sender, "not-linked", Map.of());
                    else account(sender, found.get());
                }
                // Neither unlink variant removes anything here. Both only create a pending
                // confirmation, which confirm later completes with the token.
                case "unlink", "admin-unlink" -> {
                    // Admin reasons are limited in length and may not contain control characters.
                    if (d.key().equals("admin-unlink") && (args[1].length() > 256
                            || Arrays.stream(args).anyMatch(arg -> arg.chars().anyMatch(Character::isISOControl))))
                        throw new IllegalArgumentException();
                    // admin-unlink takes the target UUID from args[0]. A malformed UUID makes
                    // UUID.fromString throw IllegalArgumentException, which is shown as usage.
                    Store.Link target = d.key().equals("admin-unlink")
                            ? store.byUuid(UUID.fromString(args[0])).orElseThrow(() -> new Linking.Rejected("not-linked"))
                            : store.byUuid(uuid).orElseThrow(() -> new Linking.Rejected("not-linked"));
                    // The reason is every argument after the UUID joined by spaces, so ["<uuid>",
                    // "spam", "bot"] gives "spam bot". It is capped at 256 characters after
                    // joining.
                    String reason = d.key().equals("admin-unlink")
                            ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "";
                    if (reason.length() > 256) throw new IllegalArgumentException();
                    // The confirmation is tied to the actor and the definition's permission. The
                    // configured timeout is passed along and shown in seconds.
                    String token = linking.confirm(actor, target, d.permission(), reason, settings().confirmationTimeout());
                    message(sender, "confirm", Map.of("token", token, "seconds", Integer.toString(settings().confirmationTimeout())));
                }
                case "language" -> {
                    // Only these three exact values are accepted; anything else, "EN" included, is
                    // a usage error.
                    if (!Set.of("en", "tr", "auto").contains(args[0])) throw new IllegalArgumentException();
                    store.preference(uuid, args[0]);
                    // effectiveLanguage was resolved before the change, and the messages render on
                    // the primary thread before the preference changes there, so this confirmation
                    // appears in the previous language.
                    message(sender, "language-saved", Map.of("language", messages().get(false, effectiveLanguage, "language-name-" + args[0])));
                    if (!settings().language().equals("auto"))
                        message(sender, "language-forced", Map.of("language", messages().get(false, effectiveLanguage, "language-name-" + settings().language())));
                    // The in-memory preference is updated on the primary thread after the store
                    // write.
                    onMain(() -> preferences.put(uuid, args[0]));
                }
                // Builds a preview and validates it against the current settings; if either step
                // throws, apply is never reached. Any failure in this block is shown as
                // reload-invalid and logged, not passed to failed.
                case "reload" -> {
                    try {
                        Configuration.Snapshot preview = configuration.preview();
                        bot.validateChanges(settings(), preview.settings());
                        Settings before = settings();
                        configuration.apply(preview);
                        // Each service re-reads the new settings. The bot is restarted or stopped
                        // only when the enabled flag flipped; otherwise it just connects if
                        // configured.
                        if (roles != null) roles.refresh();
                        if (boosts != null) boosts.refresh();
                        if (chat != null) chat.invalidate();
                        if (updates != null) updates.refresh();
                        if (giveaways != null) giveaways.refresh();
                        translationWarnings(); linking.invalidate(); console.invalidate();
                        statusCard.refresh(); alerts.refresh();
                        if (before.botEnabled() != settings().botEnabled()) {
                            if (settings().botEnabled()) bot.restart(); else bot.stop();
                        } else bot.connectIfConfigured();
                        bot.reconcilePanelMode();
                        if (bot.restartRequired()) message(sender, "restart-required", Map.of());
                        if (!bot.usable()) message(sender, "discord-validation-pending", Map.of());
                        message(sender, "reload-success", Map.of());
                        getLogger().info("Configuration reloaded successfully!");
                    } catch (Exception e) {
                        message(sender, "reload-invalid", Map.of());
                        error(e);
                    }
                }
                case "admin-status", "doctor" -> {
                    // doctor passes true, and admin-status passes false. Each returned line is
                    // sent as its own status line.
                    for (String line : bot.diagnostics(d.key().equals("doctor"), effectiveLanguage))
                        message(sender, "status-line", Map.of("status", line));
                }
                // Linking and console state are invalidated before the bot restarts.
                case "bot-restart" -> { linking.invalidate(); console.invalidate(); bot.restart(); message(sender, "saved", Map.of()); }
                case "panel-send", "panel-refresh" -> { bot.refreshPanel(); message(sender, "saved", Map.of()); }
                // Lists each configured role id with the name the bot resolves for it.
                case "role-list" -> { for (String id : settings().roles()) message(sender, "status-line", Map.of("status", id + " " + bot.roleName(id))); }
                // Every other key is a settings change, handled by change while still on the I/O
                // thread.
                default -> change(sender, actor, d.key(), args);
            }
            return null;
        }).exceptionally(e -> { failed(sender, e); return null; });
    }

    private String discordName(Store.Link link, String language) {
        return link.discordName().isBlank() ? messages().get(false, language, "discord-account") : link.discordName();
    }

    private void account(CommandSender sender, Store.Link link) {
        message(sender, "account", Map.of("name", link.name(), "discord", discordName(link, language(sender))));
    }

    /**
     * Confirmation works in two steps. First the pending entry is looked up and the permission
     * checked on the primary thread. Then remove's predicate checks again that the permission
     * still matches and is still held, so a permission revoked in between makes success false, and
     * any exception inside the predicate counts as a refusal. Only admin unlinks are audited, with
     * the reason passed through the console buffer's sanitize; an audit failure is rethrown
     * wrapped in CompletionException.
     */
    public void confirm(CommandSender sender, String token) {
        String actor = actor(sender);
        submit(() -> {
            // Fails with confirmation-invalid when no pending confirmation matches this token and
            // actor.
            Linking.Confirmation pending = linking.pending(token, actor).orElseThrow(() -> new Linking.Rejected("confirmation-invalid"));
            boolean permitted = mainValue(() -> sender.hasPermission(pending.permission())
                    && (!(sender instanceof Player p) || p.isOnline()));
            boolean success = linking.remove(token, actor, permission -> {
                try { return permitted && permission.equals(pending.permission()) && mainValue(() ->
                        sender.hasPermission(permission) && (!(sender instanceof Player p) || p.isOnline())); }
                catch (Exception e) { return false; }
            }, confirmation -> {
                if (!confirmation.permission().equals("solvatia.admin.unlink")) return;
                try {
                    audit.write(actor, "unlink", confirmation.target().uuid().toString(),
                            "accepted reason=" + console.buffer().sanitize(confirmation.reason()));
                } catch (Exception e) { throw new CompletionException(e); }
            });
            message(sender, success ? "unlinked" : "confirmation-invalid", Map.of());
            return null;
        }).exceptionally(e -> { failed(sender, e); return null; });
    }

    /**
     * Maps a setting key to a target file (bot.yml unless the case says otherwise) and a YAML
     * path, and validates the value. The value is written only if it differs from what the file
     * holds now.
     */
    private void change(CommandSender sender, String actor, String key, String[] args) throws Exception {
        String path;
        Object value;
        String file = "bot.yml";
        Settings before = settings();
        switch (key) {
            // A failed value check throws IllegalArgumentException, which is shown as usage. The
            // snowflake checks guard Discord ids.
            case "invite" -> { file = "config.yml"; path = "discord.invite-url"; Settings.validateInvite(args[0]); value = args[0]; }
            case "bot-language" -> { path = "bot.language"; if (!Set.of("en", "tr", "auto").contains(args[0])) throw new IllegalArgumentException(); value = args[0]; }
            case "prefix" -> { file = "config.yml"; path = "prefix"; value = String.join(" ", args); }
            case "bot-guild" -> { path = "guild-id"; if (!Settings.snowflake(args[0])) throw new IllegalArgumentException(); value = args[0]; }
            case "chat-channel" -> { path = "chat.channel-id"; if (!Settings.snowflake(args[0])) throw new IllegalArgumentException(); value = args[0]; }
            case "global-language" -> { file = "config.yml"; path = "lang"; if (!Set.of("en", "tr", "auto").contains(args[0])) throw new IllegalArgumentException(); value = args[0]; }
            // Enabling the bot needs a non-blank token and a guild already set; otherwise it fails
            // with bot-setup-incomplete.
            case "bot-enable", "bot-disable" -> { path = "enabled"; value = key.equals("bot-enable");
                if ((Boolean) value && (before.token().isBlank() || before.guild().isEmpty())) throw new Linking.Rejected("bot-setup-incomplete"); }
            case "panel-enable", "panel-disable" -> { path = "panel.enabled"; value = key.equals("panel-enable"); }
            // Panel and console may not share a channel, so setting either one to the other's
            // current id is a usage error.
            case "panel-channel", "console-channel" -> { if (!Settings.snowflake(args[0])) throw new IllegalArgumentException();
                path = key.equals("panel-channel") ? "panel.channel-id" : "console.channel-id"; value = args[0];
                if (key.equals("panel-channel") && args[0].equals(before.consoleChannel())
                        || key.equals("console-channel") && args[0].equals(before.panelChannel())) throw new IllegalArgumentException(); }
            case "console-enable", "console-disable" -> { path = "console.enabled"; value = key.equals("console-enable");
                // Enabling the console or console commands first validates the current console
                // channel.
                if ((Boolean) value) bot.validateChannel(before.consoleChannel(), true); }
            case "commands-enable", "commands-disable" -> { path = "console.commands.enabled"; value = key.equals("commands-enable");
                if ((Boolean) value) bot.validateChannel(before.consoleChannel(), true); }
            case "administrator-on", "administrator-off" -> { path = "console.commands.allow-administrator"; value = key.equals("administrator-on"); }
            // Role changes need a usable bot. The TreeSet drops duplicates and sorts the ids, so
            // adding an id already present, or removing one that is absent, yields the same set.
            case "role-add", "role-remove" -> {
                if (!Settings.snowflake(args[0]) || !bot.usable()) throw new IllegalArgumentException();
                if (key.equals("role-add")) bot.validateRole(args[0]);
                Set<String> roleIds = new TreeSet<String>(before.roles());
                if (key.equals("role-add")) roleIds.add(args[0]); else roleIds.remove(args[0]);
                path = "console.commands.allowed-role-ids"; value = new ArrayList<String>(roleIds);
            }
            default -> throw new IllegalArgumentException();
        }
        // Compares against the value read straight from the file on disk, not the active settings.
        // If they are equal, there is no write, no audit and no refresh.
        if (Objects.equals(Settings.get(Configuration.read(configuration.folder().resolve(file)), path, null), value)) {
            message(sender, "setting-unchanged", Map.of()); return;
        }
        // Console, command, role and administrator changes are written to the audit log before the
        // change is applied.
        if (key.startsWith("console") || key.startsWith("commands") || key.startsWith("role") || key.startsWith("administrator"))
            audit.write(actor, "policy-change", path, "accepted");
        // configuration.change receives bot.validateChanges, comparing the settings before the
        // change, as the check for the candidate settings.
        configuration.change(file, path, value, candidate -> bot.validateChanges(before, candidate));
        // Runs the same refresh sequence as reload.
        if (roles != null) roles.refresh();
        if (boosts != null) boosts.refresh();
        if (chat != null) chat.invalidate();
        translationWarnings(); linking.invalidate(); console.invalidate();
        statusCard.refresh(); alerts.refresh();
        // The panel is reconciled only when its enabled flag, channel or image changed.
        if (before.panelEnabled() != settings().panelEnabled()
                || !before.panelChannel().equals(settings().panelChannel())
                || !before.panelImage().equals(settings().panelImage()))
            bot.reconcilePanelMode();
        // Keys starting with "bot-" always restart or stop the bot. A global language change does
        // so only when the bot is usable and the change needs a restart. Any other change that
        // needs a restart makes the sender see restart-required instead.
        boolean languageRestart = key.equals("global-language") && bot.usable() && before.needsRestart(settings());
        if (key.startsWith("bot-") || languageRestart) if (settings().botEnabled()) bot.restart(); else bot.stop();
        if (before.needsRestart(settings()) && !key.startsWith("bot-") && !languageRestart) message(sender, "restart-required", Map.of());
        message(sender, "saved", Map.of());
    }
}
