/*
 * Turns events from three named addons into Discord log messages posted to one configured channel.
 * hook loads each addon's event classes through that addon's class loader and registers a MONITOR
 * handler for each under one per-addon listener, which unhook later unregisters; hooked blocks a
 * second registration for the same name. Each fired event passes through handle, which reads it
 * into an Entry with entry, checks the settings toggle and the bot, then hands the send to
 * plugin.submit. All getters are reached through call, which resolves public methods with find and
 * caches them in METHODS.
 */
package dev.solvatia.hook;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.IntegrationSettings;
import dev.solvatia.discord.Cards;
import dev.solvatia.discord.PanelView;
import dev.solvatia.lib.jda.api.Permission;
import dev.solvatia.lib.jda.api.entities.channel.concrete.TextChannel;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Optional Discord plugin logs. Addon events are hooked and read by
 * reflection, so none of the addons has to be installed.
 */
public final class PluginLogs implements Listener {
    /**
     * Cap on send tasks submitted but not yet finished; events past it are dropped, not queued.
     */
    private static final int MAX_PENDING = 50;

    private final SolvaTia plugin;
    /**
     * Incremented in handle and decremented in the task's finally block, or immediately when the
     * cap is exceeded.
     */
    private final AtomicInteger pending = new AtomicInteger();
    /**
     * The return value of add doubles as the duplicate check in hook.
     */
    private final Set<String> hooked = new HashSet<>();
    /** The listener each hooked addon's handlers are registered under, so unhook can remove them. */
    private final Map<String, Listener> listeners = new HashMap<>();

    public PluginLogs(SolvaTia plugin) {
        this.plugin = plugin;
    }

    public void hookAll() {
        for (Plugin other : Bukkit.getPluginManager().getPlugins()) {
            if (other.isEnabled()) hook(other);
        }
    }

    public void hook(Plugin other) {
        String name = other.getName();
        // hooked.add returns false for a name already present, so hooking the same addon twice
        // registers nothing the second time.
        if (!Set.of("DyClaim", "DyRTP", "DyHomes").contains(name) || !hooked.add(name)) return;
        // The event classes are looked up through the addon's own loader, since they belong to
        // that addon.
        ClassLoader loader = other.getClass().getClassLoader();
        // This empty listener is only the owner handle that registration and
        // HandlerList.unregisterAll key on; the real work happens in the executors built in
        // listen.
        Listener listener = new Listener() { };
        int count = 0;
        if (name.equals("DyClaim")) {
            for (String event : List.of("ClaimCreateEvent", "ClaimRemoveEvent",
                    "ClaimTrustChangeEvent", "ClaimTransferEvent")) {
                count += listen(loader, "dev.dyclaim.api.event." + event, listener) ? 1 : 0;
            }
        } else if (name.equals("DyHomes")) {
            for (String event : List.of("WarpChangeEvent", "HomePublicChangeEvent", "DyHomesTeleportEvent")) {
                count += listen(loader, "dev.dyhomes.api.event." + event, listener) ? 1 : 0;
            }
        } else {
            // For DyRTP only the completed teleport is logged.
            count += listen(loader, "dev.dyrtp.api.event.DyRtpPostTeleportEvent", listener) ? 1 : 0;
        }
        listeners.put(name, listener);
        // With no event class registered the name is released so a later hook call can try again;
        // the listener stored just above then owns no handlers.
        if (count == 0) hooked.remove(name);
        else plugin.getLogger().info("Discord plugin logs: " + name + " events hooked.");
    }

    /**
     * Removes the addon's handlers and clears the name, so a re-enabled addon is hooked once again.
     */
    public void unhook(Plugin other) {
        hooked.remove(other.getName());
        Listener listener = listeners.remove(other.getName());
        // A null result means the addon was never hooked, so nothing is unregistered.
        if (listener != null) HandlerList.unregisterAll(listener);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean listen(ClassLoader loader, String className, Listener owner) {
        try {
            // Any failure here, such as a missing class or a linkage error, is caught below and
            // counts as not hooked.
            Class<?> type = Class.forName(className, true, loader);
            // registerEvent needs an Event subclass, so any other class is skipped.
            if (!Event.class.isAssignableFrom(type)) return false;
            Class<? extends Event> event = (Class<? extends Event>) type;
            // Monitor priority, cancelled events are ignored.
            Bukkit.getPluginManager().registerEvent(event, owner, EventPriority.MONITOR,
                    (listener, fired) -> {
                        // Only events that are instances of the registered class reach handle.
                        if (event.isInstance(fired)) handle(fired);
                    }, plugin, true);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException unavailable) {
            return false;
        }
    }

    private void handle(Event fired) {
        // Events arriving before the plugin is ready are dropped.
        if (!plugin.ready()) return;
        IntegrationSettings settings = plugin.settings().integrations();
        final Entry entry;
        try {
            // A failed read, such as a missing getter, a failed cast or a null result, drops the
            // event silently.
            entry = entry(fired);
        } catch (ReflectiveOperationException | RuntimeException unreadable) {
            return;
        }
        // The first Entry field is the per-event toggle key checked in the settings, for example
        // dyclaim.claims.
        if (entry == null || !settings.logs(entry.event())
                || plugin.bot() == null || !plugin.bot().usable()) return;
        // Incrementing before the check keeps the cap exact across threads: with 50 pending, the
        // next caller sees 51, rolls back to 50 and returns.
        if (pending.incrementAndGet() > MAX_PENDING) {
            pending.decrementAndGet();
            return;
        }
        // The channel id is read now, on the event's thread, not when the task runs.
        String channelId = settings.logChannel();
        plugin.submit(() -> {
            try {
                TextChannel channel = plugin.bot().channel(channelId);
                // Without these permissions the task returns quietly; the finally block still
                // releases the pending slot.
                if (!channel.getGuild().getSelfMember().hasPermission(channel,
                        Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND, Permission.MESSAGE_EMBED_LINKS)) return null;
                // The text comes from the bot's translation key and placeholder values; the empty
                // allowed-mentions list keeps names in the text from pinging anyone.
                channel.sendMessage(PanelView.create(Cards.text(
                        plugin.bot().text(entry.key(), entry.values()), entry.color())))
                        .setAllowedMentions(List.of())
                        .queue(sent -> { }, plugin::error);
            } finally {
                // The slot is released once queue hands the request to the library, so the count
                // covers the task, not the Discord reply.
                pending.decrementAndGet();
            }
            return null;
        }).exceptionally(failure -> {
            plugin.error(failure);
            return null;
        });
    }

    /** Reads a supported addon event reflectively; null for any other event. */
    public static Entry entry(Event fired) throws ReflectiveOperationException {
        // Events are matched by simple class name, so the four exact names are checked before the
        // Claim prefix further down.
        String type = fired.getClass().getSimpleName();
        if (type.equals("DyRtpPostTeleportEvent")) {
            Player player = (Player) call(fired, "getPlayer");
            Location to = (Location) call(fired, "getLocation");
            // Entry holds the toggle key, the text key, the placeholder values and the embed
            // color.
            return new Entry("dyrtp.teleports", "log-rtp", Map.of(
                    "player", player.getName(),
                    "world", to.getWorld() == null ? "?" : to.getWorld().getName(),
                    "x", Integer.toString(to.getBlockX()),
                    "y", Integer.toString(to.getBlockY()),
                    "z", Integer.toString(to.getBlockZ())), 0x55AAFF);
        }
        if (type.equals("WarpChangeEvent")) {
            Object warp = call(fired, "getWarp");
            Object sender = call(fired, "getSender");
            // The warp's location supplies world, x, y and z; a null sender is shown as a question
            // mark.
            Map<String, String> values = place(call(warp, "location"));
            values.put("warp", String.valueOf(call(warp, "name")));
            values.put("player", sender == null ? "?" : String.valueOf(call(sender, "getName")));
            boolean created = (boolean) call(fired, "isCreated");
            boolean deleted = (boolean) call(fired, "isDeleted");
            // deleted is checked first, so if both flags are true the entry reports a deletion in
            // grey.
            return new Entry("dyhomes.warps", deleted ? "log-warp-deleted"
                    : created ? "log-warp-created" : "log-warp-moved", values,
                    deleted ? 0xAAAAAA : 0x55AA55);
        }
        if (type.equals("HomePublicChangeEvent")) {
            Object home = call(fired, "getHome");
            Map<String, String> values = new HashMap<>();
            values.put("home", String.valueOf(call(home, "name")));
            values.put("owner", name((UUID) call(home, "owner")));
            boolean open = (boolean) call(home, "publicHome");
            return new Entry("dyhomes.public-homes", open ? "log-home-public" : "log-home-private",
                    values, open ? 0x55AAFF : 0xAAAAAA);
        }
        if (type.equals("DyHomesTeleportEvent")) {
            Player player = (Player) call(fired, "getPlayer");
            Location to = (Location) call(fired, "getDestination");
            // Lowercasing with Locale.ROOT keeps the result independent of the server's default
            // locale.
            Object kind = call(fired, "getKind");
            return new Entry("dyhomes.teleports", "log-home-teleport", Map.of(
                    "player", player.getName(),
                    "kind", String.valueOf(kind).toLowerCase(Locale.ROOT),
                    "name", String.valueOf(call(fired, "getName")),
                    "world", to.getWorld() == null ? "?" : to.getWorld().getName()), 0x55AAFF);
        }
        // Other names return null; a Claim-prefixed name outside the four cases still reads
        // getClaim before reaching default.
        if (!type.startsWith("Claim")) return null;
        Object claim = call(fired, "getClaim");
        Map<String, String> values = new HashMap<>();
        values.put("world", String.valueOf(call(claim, "getWorld")));
        // Chunk coordinates become block coordinates at the chunk's lower corner: chunk 3 gives
        // 48, chunk -2 gives -32.
        values.put("x", Integer.toString(16 * (int) call(claim, "getChunkX")));
        values.put("z", Integer.toString(16 * (int) call(claim, "getChunkZ")));
        values.put("owner", String.valueOf(call(claim, "getOwnerName")));
        return switch (type) {
            case "ClaimCreateEvent" -> new Entry("dyclaim.claims", "log-claim-created", values, 0x55AA55);
            case "ClaimRemoveEvent" -> new Entry("dyclaim.claims", "log-claim-removed", values, 0xAAAAAA);
            case "ClaimTrustChangeEvent" -> {
                values.put("player", name((UUID) call(fired, "getPlayer")));
                // A null result here fails to unbox, and handle catches that and drops the event.
                yield new Entry("dyclaim.trust", (boolean) call(fired, "isTrusted")
                        ? "log-trust-added" : "log-trust-removed", values, 0xFFAA00);
            }
            case "ClaimTransferEvent" -> {
                values.put("from", name((UUID) call(fired, "getPreviousOwner")));
                values.put("to", name((UUID) call(fired, "getNewOwner")));
                yield new Entry("dyclaim.transfers", "log-claim-transferred", values, 0xAA55FF);
            }
            default -> null;
        };
    }

    private static Map<String, String> place(Object location) throws ReflectiveOperationException {
        Map<String, String> values = new HashMap<>();
        values.put("world", String.valueOf(call(location, "world")));
        for (String axis : List.of("x", "y", "z")) {
            // Flooring before the cast rounds toward negative infinity: -0.5 becomes -1 and 12.9
            // becomes 12, where a plain cast would turn -0.5 into 0.
            values.put(axis, Long.toString((long) Math.floor((double) call(location, axis))));
        }
        return values;
    }

    private static String name(UUID id) {
        // A missing id prints as a question mark; an unknown player falls back to the first eight
        // characters of the UUID string.
        if (id == null) return "?";
        String name = Bukkit.getOfflinePlayer(id).getName();
        return name == null ? id.toString().substring(0, 8) : name;
    }

    /**
     * Holds at most 256 entries; once full, lookups still work but are no longer cached.
     */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();

    private static Object call(Object target, String method) throws ReflectiveOperationException {
        // The key joins class name, identity hash and method name, so a same-named class from
        // another loader normally maps to a separate entry.
        String key = target.getClass().getName() + "@" + System.identityHashCode(target.getClass()) + "#" + method;
        Method cached = METHODS.get(key);
        if (cached != null) return cached.invoke(target);
        Method found = find(target.getClass(), method);
        // The class is part of the key, so a reload cannot revive a stale entry.
        if (METHODS.size() < 256) METHODS.put(key, found);
        return found.invoke(target);
    }

    private static Method find(Class<?> owner, String method) throws NoSuchMethodException {
        // getMethod is tried only on public types, because invoking a public method through a
        // non-public declaring class would fail; public interfaces at each level are tried next,
        // and the walk then moves to the superclass.
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            if (Modifier.isPublic(type.getModifiers())) {
                try {
                    return type.getMethod(method);
                } catch (NoSuchMethodException missing) {
                    // Keep looking through interfaces inherited by class.
                }
            }
            for (Class<?> face : type.getInterfaces()) {
                if (!Modifier.isPublic(face.getModifiers())) continue;
                try {
                    return face.getMethod(method);
                } catch (NoSuchMethodException missing) {
                    // Continue through the hierarchy.
                }
            }
        }
        // handle catches this as a ReflectiveOperationException and drops the event.
        throw new NoSuchMethodException(method);
    }

    /**
     * color is an RGB value such as 0x55AA55; values fills the placeholders of the text key.
     */
    public record Entry(String event, String key, Map<String, String> values, int color) {}
}
