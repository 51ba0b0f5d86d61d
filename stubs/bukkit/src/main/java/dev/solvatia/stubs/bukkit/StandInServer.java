// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package dev.solvatia.stubs.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.Scoreboard;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server: one plugin (and those of {@link Addons}), a primary thread ticking 20 times a second, and players
 * driven by input lines. {@link Main} runs it from a plugin jar; tests start it in-process with
 * {@link #start(Path)}.
 */
public final class StandInServer implements Server {
    private static final Logger LOG = LogManager.getLogger("Minecraft");
    private static final String UNKNOWN = "Unknown command. Type \"/help\" for help.";
    private static final long TICK = 50_000_000L;
    /** Nanoseconds per tick and the ticks left to sprint, set by the tick line on the primary thread. */
    private long tickNanos = TICK;
    private long sprint;

    final Output output;
    final Scoreboard scoreboard = entry -> null;
    private final Plugins plugins = new Plugins(this);
    private final Scheduler scheduler = new Scheduler();
    private final Services services = new Services();
    private final Commands commands = new Commands();
    private final Console console = new Console();
    private final Map<String, Profile> profiles = new ConcurrentHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final AtomicInteger chatThreads = new AtomicInteger();
    private final ExecutorService chat = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Async Chat Thread - #" + chatThreads.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    });
    private final Thread primary = new Thread(this::run, "Server thread");
    private final Object jobLock = new Object();
    private final ArrayDeque<Job> jobs = new ArrayDeque<>();
    private boolean accepting = true;
    private volatile boolean running = true;
    /** Start times of the last 15 minutes of ticks, for getTPS(). */
    private final long[] tickTimes = new long[20 * 60 * 15];
    private long ticks;
    private final long startNanos = System.nanoTime();

    private final ClassLoader loader;
    private final URLClassLoader ownLoader;
    private final Path dataRoot;
    private final Map<?, ?> yml;
    private final Addons addons;
    private volatile Permissions permissions = new Permissions(Map.of());
    private PluginSetup setup;
    private JavaPlugin plugin;

    /** A unit of work for the primary thread; it may finish later (chat completes off the thread). */
    private record Job(Callable<CompletableFuture<?>> work, CompletableFuture<Object> done) {}

    private StandInServer(Output output, ClassLoader loader, URLClassLoader ownLoader, Path dataRoot, Map<?, ?> yml) {
        this.output = output;
        this.loader = loader;
        this.ownLoader = ownLoader;
        this.dataRoot = dataRoot;
        this.yml = yml;
        this.addons = new Addons(this, plugins, commands, scheduler, services, dataRoot.resolve("plugins"));
    }

    /**
     * Starts a server in this JVM for tests: plugin.yml and the main class come from the thread
     * context class loader; the plugin's data folder is dataRoot/plugins/&lt;name&gt;. Returns once
     * the plugin is enabled.
     */
    public static StandInServer start(Path dataRoot) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return boot(new Output(System.out, true), loader, null, loader.getResource("plugin.yml"), dataRoot);
    }

    /** Starts a server for the plugin jar, printing to out. */
    static StandInServer start(Path pluginJar, Path dataRoot, PrintStream out) throws IOException {
        URLClassLoader loader = Addons.lookingUp(pluginJar);
        return boot(new Output(out, false), loader, loader, loader.findResource("plugin.yml"), dataRoot);
    }

    private static StandInServer boot(Output output, ClassLoader loader, URLClassLoader ownLoader, URL description, Path dataRoot) {
        if (description == null) throw new IllegalStateException("No plugin.yml found");
        Map<?, ?> yml;
        try (InputStream in = description.openStream()) {
            yml = new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read plugin.yml", e);
        }
        output.install();
        StandInServer server = new StandInServer(output, loader, ownLoader, dataRoot, yml);
        Bukkit.setServer(server);
        server.primary.start();
        try {
            server.await(server.onPrimary(() -> {
                server.addons.loadClassPath(server.loader, description);
                server.load();
                return CompletableFuture.completedFuture(null);
            }), "loading the plugin");
        } catch (RuntimeException | Error e) {
            server.running = false;
            server.stop();
            throw e;
        }
        LOG.info(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"", (System.nanoTime() - server.startNanos) / 1e9));
        return server;
    }

    // ---- test API ----

    /** Handles one input line as if typed on standard input; returns once it has been handled. */
    public void input(String line) { await(onPrimary(() -> handle(line)), line); }

    /** The number of output lines so far. */
    public int mark() { return output.size(); }

    /** The first output line at index from or later that contains the text; waits up to 15 s, then fails. */
    public String await(int from, String contains) { return output.await(from, contains); }

    /** The output lines so far: the log and what players received. */
    public List<String> output() { return output.snapshot(); }

    /** Disables the plugin, stops the primary thread and releases the server, so a new one can start. */
    public void stop() {
        if (running()) input("stop");
        try {
            primary.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Ticks per second over the last 1, 5 and 15 minutes, as Paper reports them. */
    public double[] getTPS() {
        long now = System.nanoTime();
        double[] result = new double[3];
        long[] windows = {60, 300, 900};
        synchronized (tickTimes) {
            for (int w = 0; w < 3; w++) {
                long window = windows[w] * 1_000_000_000L;
                int count = 0;
                for (long k = ticks - 1; k >= 0 && k >= ticks - tickTimes.length; k--) {
                    if (now - tickTimes[(int) (k % tickTimes.length)] > window) break;
                    count++;
                }
                double seconds = Math.min(window, now - startNanos) / 1e9;
                result[w] = seconds <= 0 ? 20 : Math.min(20, count / seconds);
            }
        }
        return result;
    }

    boolean running() { return running; }

    void awaitStopped() throws InterruptedException { primary.join(); }

    // ---- primary thread ----

    private CompletableFuture<Object> onPrimary(Callable<CompletableFuture<?>> work) {
        Job job = new Job(work, new CompletableFuture<>());
        synchronized (jobLock) {
            if (!accepting) throw new IllegalStateException("The stand-in server has stopped");
            jobs.add(job);
        }
        return job.done();
    }

    private void await(CompletableFuture<Object> done, String what) {
        try {
            done.get(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted: " + what, e);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Failed: " + what, e.getCause());
        } catch (TimeoutException e) {
            throw new AssertionError("Not handled within 60 s: " + what);
        }
    }

    private void run() {
        long next = System.nanoTime();
        try {
            while (running) {
                // Sprinted ticks run one after another without waiting, as vanilla's tick sprint does.
                if (sprint > 0) next = System.nanoTime();
                for (long wait; (wait = next - System.nanoTime()) > 0; ) LockSupport.parkNanos(wait);
                long now = System.nanoTime();
                // After a long stall the ticks are not made up.
                next = now - next > 2_000_000_000L ? now + tickNanos : next + tickNanos;
                synchronized (tickTimes) {
                    tickTimes[(int) (ticks % tickTimes.length)] = now;
                    ticks++;
                }
                for (Job job; running && (job = nextJob()) != null; ) runJob(job);
                if (running) scheduler.heartbeat(ticks);
                if (sprint > 0 && --sprint == 0) LOG.info("Sprint completed");
            }
        } finally {
            release();
        }
    }

    private static void runJob(Job job) {
        try {
            job.work().call().whenComplete((value, error) -> {
                if (error == null) job.done().complete(null);
                else job.done().completeExceptionally(error);
            });
        } catch (Throwable e) {
            job.done().completeExceptionally(e);
        }
    }

    private Job nextJob() {
        synchronized (jobLock) { return jobs.poll(); }
    }

    private void release() {
        synchronized (jobLock) {
            accepting = false;
            for (Job job; (job = jobs.poll()) != null; ) job.done().completeExceptionally(new IllegalStateException("The stand-in server has stopped"));
        }
        running = false;
        scheduler.shutdown();
        chat.shutdownNow();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
        if (ownLoader != null) {
            try {
                ownLoader.close();
            } catch (IOException e) {
                LOG.warn("Cannot close the plugin's class loader", e);
            }
        }
    }

    // ---- the plugin ----

    private void load() throws Exception {
        // A missing name becomes the text null and a missing version an empty string, where a real
        // server refuses such a plugin.yml as invalid.
        String name = String.valueOf(yml.get("name"));
        String version = yml.get("version") == null ? "" : String.valueOf(yml.get("version"));
        PluginDescriptionFile description = new PluginDescriptionFile(name, version, String.valueOf(yml.get("main")));
        Files.createDirectories(dataRoot.resolve("plugins"));
        addons.loadFolder();
        File dataFolder = dataRoot.resolve("plugins").resolve(name).toFile();
        Class<?> main = Class.forName(description.getMain(), true, loader);
        setup = new PluginSetup(this, description, dataFolder, new PluginLogger(name), main);
        setup.logger().info("Loading " + description.getFullName());
        plugin = (JavaPlugin) setup.create();
        plugins.add(plugin);
        permissions = new Permissions(yml);
        commands.register(plugin, yml);
        setup.logger().info("Enabling " + description.getFullName());
        setup.enabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable e) {
            LOG.error("Error occurred while enabling " + description.getFullName() + " (Is it up to date?)", e);
            disable();
            return;
        }
        plugins.callEvent(new PluginEnableEvent(plugin));
    }

    private void disable() {
        if (plugin == null || !setup.enabled()) return;
        setup.logger().info("Disabling " + setup.description().getFullName());
        plugins.callEvent(new PluginDisableEvent(plugin));
        setup.enabled(false);
        try {
            plugin.onDisable();
        } catch (Throwable e) {
            LOG.error("Error occurred while disabling " + setup.description().getFullName(), e);
        }
        scheduler.cancelTasks(plugin);
        services.unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    Permissions permissions() { return permissions; }

    // ---- input lines ----

    private CompletableFuture<?> handle(String line) {
        CompletableFuture<?> done = CompletableFuture.completedFuture(null);
        String text = line.stripLeading();
        if (text.isBlank()) return done;
        String[] words = text.split(" ", 3);
        String rest = text.indexOf(' ') < 0 ? "" : text.substring(text.indexOf(' ') + 1);
        try {
            switch (words[0]) {
                case "join" -> {
                    if (words.length < 2) return usage("join <name> [locale]");
                    join(words[1], words.length > 2 ? words[2].trim() : "en_us");
                }
                case "quit" -> {
                    if (words.length < 2) return usage("quit <name>");
                    StandInPlayer player = onlinePlayer(words[1]);
                    if (player != null) quit(player);
                }
                case "as" -> {
                    if (words.length < 3) return usage("as <name> <command line>");
                    StandInPlayer player = onlinePlayer(words[1]);
                    if (player != null) playerCommand(player, words[2]);
                }
                case "chat" -> {
                    if (words.length < 3) return usage("chat <name> <text>");
                    StandInPlayer player = onlinePlayer(words[1]);
                    if (player != null) return CompletableFuture.runAsync(() -> chat(player, words[2]), chat);
                }
                case "die" -> {
                    if (words.length < 3) return usage("die <name> <death message>");
                    StandInPlayer player = onlinePlayer(words[1]);
                    if (player != null) die(player, words[2]);
                }
                case "advancement" -> {
                    if (words.length < 3) return usage("advancement <name> <title>");
                    StandInPlayer player = onlinePlayer(words[1]);
                    if (player != null) advancement(player, words[2]);
                }
                case "meta" -> {
                    String[] args = rest.trim().split(" +");
                    if (args.length != 3 || !args[2].matches("true|false")) return usage("meta <name> <key> true|false");
                    StandInPlayer player = onlinePlayer(args[0]);
                    if (player != null) player.metadata.put(args[1], Boolean.parseBoolean(args[2]));
                }
                case "op" -> {
                    if (words.length != 2) return usage("op <name>");
                    Profile profile = profile(words[1]);
                    profile.op = true;
                    console.sendMessage("Made " + profile.name + " a server operator");
                }
                case "perm" -> {
                    String[] args = rest.trim().split(" +");
                    if (args.length != 3 || !args[2].matches("true|false")) return usage("perm <name> <node> true|false");
                    profile(args[0]).overrides.put(args[1].toLowerCase(Locale.ROOT), Boolean.parseBoolean(args[2]));
                }
                case "tab" -> {
                    if (words.length < 2) return usage("tab <name|console> <partial command line>");
                    CommandSender sender = words[1].equalsIgnoreCase("console") ? console : onlinePlayer(words[1]);
                    if (sender != null) tab(sender, sender == console ? words[1] : sender.getName(), words.length > 2 ? words[2] : "");
                }
                case "stop" -> {
                    LOG.info("Stopping server");
                    disable();
                    addons.unloadAll();
                    running = false;
                }
                case "enable", "disable" -> {
                    if (words.length != 2) return usage("enable|disable <plugin>");
                    addons.toggle(words[1], words[0].equals("enable"));
                }
                case "load" -> {
                    if (words.length != 2) return usage("load <plugin jar>");
                    addons.load(Path.of(words[1]));
                }
                case "unload" -> {
                    if (words.length != 2) return usage("unload <plugin name>");
                    if (!addons.unload(words[1])) output.print("[stand-in] " + words[1] + " is not loaded");
                }
                case "tick" -> {
                    String[] args = rest.trim().split(" +");
                    if (args.length != 2 || !args[0].matches("rate|sprint") || !args[1].matches("[1-9][0-9]{0,5}"))
                        return usage("tick rate <ticks per second> | tick sprint <ticks>");
                    if (args[0].equals("rate")) tickNanos = 1_000_000_000L / Long.parseLong(args[1]);
                    else sprint = Long.parseLong(args[1]);
                    console.sendMessage(args[0].equals("rate") ? "Set the target tick rate to " + args[1] + " per second"
                            : "Sprinting " + args[1] + " ticks");
                }
                default -> dispatchCommand(console, text.startsWith("/") ? text.substring(1) : text);
            }
        } catch (Throwable e) {
            LOG.error("Error while handling the input line \"" + line + "\"", e);
        }
        return done;
    }

    private CompletableFuture<?> usage(String usage) {
        output.print("[stand-in] usage: " + usage);
        return CompletableFuture.completedFuture(null);
    }

    private Profile profile(String name) {
        return profiles.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Profile(Profile.offlineId(name), name));
    }

    private StandInPlayer onlinePlayer(String name) {
        Profile profile = profiles.get(name.toLowerCase(Locale.ROOT));
        StandInPlayer player = profile == null ? null : profile.online;
        if (player == null) output.print("[stand-in] " + name + " is not online");
        return player;
    }

    /**
     * No ban, whitelist or player-limit check comes before the join, as it does on a real server,
     * and the locale comes from the input line rather than from a client.
     */
    private void join(String name, String locale) {
        Profile profile = profile(name);
        if (profile.online != null) {
            output.print("[stand-in] " + name + " is already online");
            return;
        }
        // A later join with other casing keeps the id made from the first casing but takes the new
        // name, while an offline-mode server derives the id from the name exactly as sent.
        profile.name = name;
        StandInPlayer player = new StandInPlayer(this, profile, locale.toLowerCase(Locale.ROOT), profile.joins > 0);
        profile.joins++;
        profile.lastPlayed = System.currentTimeMillis();
        profile.online = player;
        online.add(player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, ChatColor.YELLOW + name + " joined the game");
        plugins.callEvent(event);
        broadcast(event.getJoinMessage());
    }

    private void quit(StandInPlayer player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, ChatColor.YELLOW + player.getName() + " left the game");
        plugins.callEvent(event);
        online.remove(player);
        player.online = false;
        player.profile.online = null;
        player.profile.lastPlayed = System.currentTimeMillis();
        broadcast(event.getQuitMessage());
    }

    private void playerCommand(StandInPlayer player, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        LOG.info(player.getName() + " issued server command: /" + line);
        dispatchCommand(player, line);
    }

    /** Runs on a chat thread, as real servers handle chat. */
    private void chat(StandInPlayer player, String message) {
        try {
            Set<Player> recipients = new LinkedHashSet<>(online);
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message, recipients);
            plugins.callEvent(event);
            if (event.isCancelled()) return;
            String line = String.format(event.getFormat(), player.getName(), event.getMessage());
            LOG.info(ChatColor.stripColor(line));
            for (Player recipient : event.getRecipients()) recipient.sendMessage(line);
        } catch (Throwable e) {
            LOG.error("Error while handling chat from " + player.getName(), e);
        }
    }

    private void die(StandInPlayer player, String message) {
        PlayerDeathEvent event = new PlayerDeathEvent(player, message);
        plugins.callEvent(event);
        broadcast(event.getDeathMessage());
    }

    /**
     * Every advancement is announced as made and always broadcast; a real server words goals and
     * challenges differently and skips the announcement when the announceAdvancements game rule is
     * off.
     */
    private void advancement(StandInPlayer player, String title) {
        AdvancementDisplay display = new AdvancementDisplay() {
            @Override public String getTitle() { return title; }

            @Override public boolean shouldAnnounceChat() { return true; }
        };
        plugins.callEvent(new PlayerAdvancementDoneEvent(player, () -> display));
        broadcast(player.getName() + " has made the advancement [" + title + "]");
    }

    /** Every online player receives the message, and it is logged. */
    private void broadcast(String message) {
        if (message == null || message.isEmpty()) return;
        for (Player player : online) player.sendMessage(message);
        console.sendMessage(message);
    }

    private void tab(CommandSender sender, String name, String partial) {
        String line = partial.startsWith("/") ? partial.substring(1) : partial;
        int space = line.indexOf(' ');
        List<String> completions;
        if (space < 0) {
            completions = commands.names(sender, line);
        } else {
            String label = line.substring(0, space).toLowerCase(Locale.ROOT);
            PluginCommand command = commands.get(label);
            completions = command == null || !command.testPermissionSilent(sender) ? List.of()
                    : command.tabComplete(sender, label, line.substring(space + 1).split(" ", -1));
        }
        output.print("[tab " + name + "] " + String.join(", ", completions == null ? List.of() : completions));
    }

    // ---- Server ----

    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(online); }

    @Override public PluginManager getPluginManager() { return plugins; }

    @Override public BukkitScheduler getScheduler() { return scheduler; }

    @Override public ServicesManager getServicesManager() { return services; }

    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    @Override public Player getPlayer(UUID id) {
        for (StandInPlayer player : online) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    @Override public Player getPlayerExact(String name) {
        for (StandInPlayer player : online) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        if (player != null) return player;
        for (Profile profile : profiles.values()) if (profile.getUniqueId().equals(id)) return profile;
        // An unknown id gives a fresh profile with a null name that is not kept, and Profile does
        // not override equals, so two such results are not equal, while a real server's offline
        // players compare by id.
        return new Profile(id, null);
    }

    @Override public boolean isPrimaryThread() { return Thread.currentThread() == primary; }

    /**
     * A fixed string here, whatever API the plugin was built against, while a real server reports
     * its own build.
     */
    @Override public String getBukkitVersion() { return "1.21.1-R0.1-SNAPSHOT"; }

    /**
     * Fixed at 20 and never enforced, since join admits any number of players, while a real server
     * refuses joins once full.
     */
    @Override public int getMaxPlayers() { return 20; }

    /**
     * Runs a command line (without the leading slash) on the primary thread. An unknown command
     * tells the sender so and returns false; a failing command is logged.
     */
    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) throw new IllegalStateException("Asynchronous command dispatch!");
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        // The one vanilla command here: the console's say, broadcast as vanilla does.
        if (command == null && label.equals("say") && sender == console && parts.length > 1) {
            broadcast("[Server] " + commandLine.substring(4));
            return true;
        }
        if (command == null) {
            sender.sendMessage(UNKNOWN);
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            LOG.error("Unhandled exception executing command '" + commandLine + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), e);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }
}
