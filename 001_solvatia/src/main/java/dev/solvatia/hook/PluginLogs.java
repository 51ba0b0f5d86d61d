package dev.solvatia.hook;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.IntegrationSettings;
import dev.solvatia.discord.Cards;
import dev.solvatia.discord.PanelView;
import dev.solvatia.lib.jda.api.Permission;
import dev.solvatia.lib.jda.api.entities.channel.concrete.TextChannel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Listens to events of known companion plugins by reflection, with no compile-time dependency, and
 * posts them to the log channel.
 */
public final class PluginLogs implements Listener {
    public record Entry(String event, String key, Map<String, String> values, int color) {
    }

    /**
     * Sends queued beyond this count are dropped rather than waiting.
     */
    private static final int MAX_PENDING = 50;
    private final SolvaTia plugin;
    private final AtomicInteger pending = new AtomicInteger();
    private final Set<String> hooked = new HashSet<>();

    public PluginLogs(SolvaTia plugin) {
        this.plugin = plugin;
    }

    public void hookAll() {
        for (Plugin owner : Bukkit.getPluginManager().getPlugins())
            if (owner.isEnabled()) hook(owner);
    }

    public void hook(Plugin owner) {
        String name = owner.getName();
        // Only these three plugins are hooked. A name already in the set is not registered twice.
        if (!Set.of("DyClaim", "DyRTP", "DyHomes").contains(name) || !hooked.add(name)) return;
        ClassLoader loader = owner.getClass().getClassLoader();
        int found = 0;
        if (name.equals("DyClaim"))
            for (String event : List.of("ClaimCreateEvent", "ClaimRemoveEvent", "ClaimTrustChangeEvent", "ClaimTransferEvent"))
                found += listen(loader, "dev.dyclaim.api.event." + event) ? 1 : 0;
        else if (name.equals("DyHomes"))
            for (String event : List.of("WarpChangeEvent", "HomePublicChangeEvent", "DyHomesTeleportEvent"))
                found += listen(loader, "dev.dyhomes.api.event." + event) ? 1 : 0;
        else found += listen(loader, "dev.dyrtp.api.event.DyRtpPostTeleportEvent") ? 1 : 0;
        // When no event class could be loaded, the name is dropped so a later hook call can try
        // again.
        if (found == 0) hooked.remove(name);
        else plugin.getLogger().info("Discord plugin logs: " + name + " events hooked.");
    }

    public void unhook(Plugin owner) {
        // Forgetting the name lets a later hook call for the same plugin register again.
        hooked.remove(owner.getName());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean listen(ClassLoader loader, String name) {
        try {
            Class<?> type = Class.forName(name, true, loader);
            if (!Event.class.isAssignableFrom(type)) return false;
            Class<? extends Event> event = (Class<? extends Event>) type;
            // MONITOR with ignoreCancelled set logs only events that went through. The isInstance
            // check discards events of other types sent to the executor.
            plugin.getServer().getPluginManager().registerEvent(event, this, EventPriority.MONITOR,
                    (listener, fired) -> { if (event.isInstance(fired)) handle(fired); }, plugin, true);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException unavailable) {
            return false;
        }
    }

    /**
     * Events arriving before the plugin is ready, events that cannot be read, and event types
     * disabled in settings are dropped silently.
     */
    private void handle(Event fired) {
        if (!plugin.ready()) return;
        IntegrationSettings settings = plugin.settings().integrations();
        Entry entry;
        try {
            entry = entry(fired);
        } catch (ReflectiveOperationException | RuntimeException unreadable) {
            return;
        }
        if (entry == null || !settings.logs(entry.event()) || plugin.bot() == null || !plugin.bot().usable()) return;
        // The counter is raised before the check, so, for example, a 51st pending send undoes its
        // increment and is dropped.
        if (pending.incrementAndGet() > MAX_PENDING) {
            pending.decrementAndGet();
            return;
        }
        // The channel id is read now, so the send uses the settings in force when the event fired.
        String channelId = settings.logChannel();
        plugin.submit(() -> {
            try {
                TextChannel channel = plugin.bot().channel(channelId);
                dev.solvatia.lib.jda.api.entities.Member self = channel.getGuild().getSelfMember();
                if (!self.hasPermission(channel, Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND, Permission.MESSAGE_EMBED_LINKS))
                    return null;
                String text = plugin.bot().text(entry.key(), entry.values());
                channel.sendMessage(PanelView.create(Cards.text(text, entry.color()))).setAllowedMentions(List.of())
                        .queue(sent -> {}, plugin::error);
            } finally {
                pending.decrementAndGet();
            }
            return null;
        }).exceptionally(failure -> {
            plugin.error(failure);
            return null;
        });
    }

    /**
     * Maps an event by simple class name to a log entry, or null for names it does not handle.
     * Wrong accessor types surface as RuntimeException.
     */
    public static Entry entry(Event fired) throws ReflectiveOperationException {
        String name = fired.getClass().getSimpleName();
        if (name.equals("DyRtpPostTeleportEvent")) {
            Player player = (Player) call(fired, "getPlayer");
            Location location = (Location) call(fired, "getLocation");
            return new Entry("dyrtp.teleports", "log-rtp", Map.of("player", player.getName(),
                    "world", location.getWorld() == null ? "?" : location.getWorld().getName(),
                    "x", Integer.toString(location.getBlockX()), "y", Integer.toString(location.getBlockY()),
                    "z", Integer.toString(location.getBlockZ())), 0x55AAFF);
        }
        if (name.equals("WarpChangeEvent")) {
            Object warp = call(fired, "getWarp");
            Object sender = call(fired, "getSender");
            // Warp locations are read through accessors named world, x, y and z.
            Map<String, String> values = place(call(warp, "location"));
            values.put("warp", String.valueOf(call(warp, "name")));
            values.put("player", sender == null ? "?" : String.valueOf(call(sender, "getName")));
            boolean created = (boolean) call(fired, "isCreated");
            boolean deleted = (boolean) call(fired, "isDeleted");
            // Deleted wins over created, and an event that is neither logs as a move.
            return new Entry("dyhomes.warps", deleted ? "log-warp-deleted" : created ? "log-warp-created" : "log-warp-moved",
                    values, deleted ? 0xAAAAAA : 0x55AA55);
        }
        if (name.equals("HomePublicChangeEvent")) {
            Object home = call(fired, "getHome");
            Map<String, String> values = new HashMap<>();
            values.put("home", String.valueOf(call(home, "name")));
            values.put("owner", name((UUID) call(home, "owner")));
            boolean exposed = (boolean) call(home, "publicHome");
            return new Entry("dyhomes.public-homes", exposed ? "log-home-public" : "log-home-private", values,
                    exposed ? 0x55AAFF : 0xAAAAAA);
        }
        if (name.equals("DyHomesTeleportEvent")) {
            Player player = (Player) call(fired, "getPlayer");
            Location location = (Location) call(fired, "getDestination");
            Object kind = call(fired, "getKind");
            return new Entry("dyhomes.teleports", "log-home-teleport", Map.of("player", player.getName(),
                    "kind", String.valueOf(kind).toLowerCase(java.util.Locale.ROOT),
                    "name", String.valueOf(call(fired, "getName")),
                    "world", location.getWorld() == null ? "?" : location.getWorld().getName()), 0x55AAFF);
        }
        if (!name.startsWith("Claim")) return null;
        Object claim = call(fired, "getClaim");
        Map<String, String> values = new HashMap<>();
        values.put("world", String.valueOf(call(claim, "getWorld")));
        // Chunk coordinates times 16 give the chunk's corner block, so chunk 3 gives 48 and chunk
        // -2 gives -32.
        values.put("x", Integer.toString((int) call(claim, "getChunkX") * 16));
        values.put("z", Integer.toString((int) call(claim, "getChunkZ") * 16));
        values.put("owner", String.valueOf(call(claim, "getOwnerName")));
        return switch (name) {
            case "ClaimCreateEvent" -> new Entry("dyclaim.claims", "log-claim-created", values, 0x55AA55);
            case "ClaimRemoveEvent" -> new Entry("dyclaim.claims", "log-claim-removed", values, 0xAAAAAA);
            case "ClaimTrustChangeEvent" -> {
                values.put("player", name((java.util.UUID) call(fired, "getPlayer")));
                boolean trusted = (boolean) call(fired, "isTrusted");
                yield new Entry("dyclaim.trust", trusted ? "log-trust-added" : "log-trust-removed", values, 0xFFAA00);
            }
            case "ClaimTransferEvent" -> {
                values.put("from", name((java.util.UUID) call(fired, "getPreviousOwner")));
                values.put("to", name((java.util.UUID) call(fired, "getNewOwner")));
                yield new Entry("dyclaim.transfers", "log-claim-transferred", values, 0xAA55FF);
            }
            default -> null;
        };
    }

    private static Map<String, String> place(Object location) throws ReflectiveOperationException {
        Map<String, String> values = new HashMap<>();
        values.put("world", String.valueOf(call(location, "world")));
        for (String axis : List.of("x", "y", "z"))
            values.put(axis, Long.toString((long) Math.floor((double) call(location, axis))));
        return values;
    }

    /**
     * A null id gives "?", and an unknown name falls back to the first 8 characters of the UUID
     * string.
     */
    private static String name(UUID id) {
        if (id == null) return "?";
        String name = Bukkit.getOfflinePlayer(id).getName();
        return name == null ? id.toString().substring(0, 8) : name;
    }

    @SuppressWarnings("java:S3011")
    private static Object call(Object target, String method) throws ReflectiveOperationException {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            if (java.lang.reflect.Modifier.isPublic(type.getModifiers())) {
                try {
                    return type.getMethod(method).invoke(target);
                } catch (NoSuchMethodException ignored) {
                    // Keep checking inherited and implemented public APIs until exhausted.
                }
            }
            for (Class<?> interfaceType : type.getInterfaces()) {
                if (java.lang.reflect.Modifier.isPublic(interfaceType.getModifiers())) {
                    try {
                        return interfaceType.getMethod(method).invoke(target);
                    } catch (NoSuchMethodException ignored) {
                        // Keep checking inherited and implemented public APIs until exhausted.
                    }
                }
            }
        }
        throw new NoSuchMethodException(method);
    }
}
