// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package dev.solvatia.stubs.bukkit;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.apache.logging.log4j.LogManager;
import org.bukkit.event.HandlerList;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Plugins beside the one the server runs: the jars in the plugins folder, enabled before it, and
 * jars loaded and unloaded later by input lines, as plugin managers do. Each jar has its own class
 * loader, so a jar loaded again has new classes; the plugin's loader finds their classes too, as
 * a server's plugin loaders find each other's (SolvaTia uses the LuckPerms stand-in's API so).
 */
final class Addons {
    /** loader is the plugin's own, or null when it shares another. */
    private record Addon(JavaPlugin plugin, PluginSetup setup, URLClassLoader loader) {}
    /** The loaders of the jars loaded now, in this JVM's one server. */
    private static final List<URLClassLoader> LOADERS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** A loader for the plugin jar that also finds the classes of loaded jars. */
    static URLClassLoader lookingUp(Path pluginJar) throws IOException {
        return new URLClassLoader(new URL[] {pluginJar.toUri().toURL()}, StandInServer.class.getClassLoader()) {
            @Override protected Class<?> findClass(String name) throws ClassNotFoundException {
                try {
                    return super.findClass(name);
                } catch (ClassNotFoundException missing) {
                    for (URLClassLoader other : LOADERS) {
                        try {
                            return other.loadClass(name);
                        } catch (ClassNotFoundException ignored) {
                            // not in this jar either
                        }
                    }
                    throw missing;
                }
            }
        };
    }

    private Addon find(String name) {
        for (Addon addon : loaded) if (addon.plugin().getName().equalsIgnoreCase(name)) return addon;
        return null;
    }

    private final StandInServer server;
    private final Plugins plugins;
    private final Commands commands;
    private final Scheduler scheduler;
    private final Services services;
    private final Path folder;
    private final List<Addon> loaded = new ArrayList<>();

    Addons(StandInServer server, Plugins plugins, Commands commands, Scheduler scheduler, Services services, Path folder) {
        this.server = server;
        this.plugins = plugins;
        this.commands = commands;
        this.scheduler = scheduler;
        this.services = services;
        this.folder = folder;
    }

    /** Loads the folder's jars in name order. */
    void loadFolder() throws Exception {
        try (Stream<Path> files = Files.list(folder)) {
            for (Path jar : files.filter(file -> file.toString().endsWith(".jar")).sorted().toList()) load(jar);
        }
    }

    void load(Path jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, StandInServer.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            loader.close();
            throw new IllegalArgumentException("No plugin.yml in " + jar);
        }
        load(yml, loader, loader);
    }

    /**
     * Every further plugin.yml the loader sees besides main's, such as the LuckPerms stand-in on
     * the tests' class path. They share that loader, so the plugin sees their API classes.
     */
    void loadClassPath(ClassLoader loader, URL main) throws Exception {
        for (URL yml : java.util.Collections.list(loader.getResources("plugin.yml")))
            if (!yml.equals(main)) load(yml, loader, null);
    }

    /** Loads and enables the plugin yml describes; owned, if not null, is closed when it is unloaded. */
    private void load(URL yml, ClassLoader loader, URLClassLoader owned) throws Exception {
        Map<?, ?> description;
        try (InputStream in = yml.openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        PluginDescriptionFile file = new PluginDescriptionFile(name, String.valueOf(description.get("version")),
                String.valueOf(description.get("main")));
        PluginSetup setup = new PluginSetup(server, file, folder.resolve(name).toFile(), new PluginLogger(name),
                Class.forName(file.getMain(), true, loader));
        setup.logger().info("Loading " + file.getFullName());
        JavaPlugin plugin = (JavaPlugin) setup.create();
        plugins.add(plugin);
        commands.register(plugin, description);
        loaded.add(new Addon(plugin, setup, owned));
        if (owned != null) LOADERS.add(owned);
        toggle(name, true);
    }

    /** Enables or disables a loaded plugin, with its events, as the plugin manager does. */
    void toggle(String name, boolean enable) {
        Addon addon = find(name);
        if (addon == null) {
            server.output.print("[stand-in] " + name + " is not loaded");
            return;
        }
        if (addon.setup().enabled() == enable) return;
        String full = addon.setup().description().getFullName();
        addon.setup().logger().info((enable ? "Enabling " : "Disabling ") + full);
        if (!enable) plugins.callEvent(new PluginDisableEvent(addon.plugin()));
        addon.setup().enabled(enable);
        try {
            if (enable) addon.plugin().onEnable();
            else addon.plugin().onDisable();
        } catch (Throwable e) {
            LogManager.getLogger("Minecraft").error("Error occurred while " + (enable ? "enabling " : "disabling ") + full, e);
        }
        if (enable) plugins.callEvent(new PluginEnableEvent(addon.plugin()));
        else {
            scheduler.cancelTasks(addon.plugin());
            services.unregisterAll(addon.plugin());
            HandlerList.unregisterAll(addon.plugin());
        }
    }

    /** Disables and forgets the plugin with this name; false when none is loaded. */
    boolean unload(String name) throws IOException {
        Addon addon = find(name);
        if (addon == null) return false;
        toggle(name, false);
        plugins.remove(addon.plugin());
        commands.unregister(addon.plugin());
        loaded.remove(addon);
        if (addon.loader() != null) {
            LOADERS.remove(addon.loader());
            addon.loader().close();
        }
        return true;
    }

    /** Unloads every plugin, the last loaded first. */
    void unloadAll() throws IOException {
        while (!loaded.isEmpty()) unload(loaded.get(loaded.size() - 1).plugin().getName());
    }
}
