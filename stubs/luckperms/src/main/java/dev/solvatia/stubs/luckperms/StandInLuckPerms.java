// Stand-in for the LuckPerms plugin: it provides the real net.luckperms:api 5.4 LuckPerms service with only the members SolvaTia calls.
package dev.solvatia.stubs.luckperms;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.context.ContextSetFactory;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.query.QueryOptions;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Players' parent groups and prefixes, kept in memory and set with the console commands
 * {@code lp user <name> parent add|remove <group>} and {@code lp user <name> meta setprefix <prefix>};
 * every player is in "default". Groups hold for every context and inherit nothing. The API's
 * interfaces are huge, so each object is a proxy that answers only the methods below and refuses
 * the rest.
 */
public final class StandInLuckPerms extends JavaPlugin {
    private final Map<UUID, Set<String>> parents = new ConcurrentHashMap<>();
    private final Map<UUID, String> prefixes = new ConcurrentHashMap<>();

    @Override public void onEnable() {
        ContextSetFactory contexts = proxy(ContextSetFactory.class, Map.of("immutableBuilder",
                a -> builder(ImmutableContextSet.Builder.class, () -> proxy(ImmutableContextSet.class, Map.of()))));
        ContextManager contextManager = proxy(ContextManager.class, Map.of("getContextSetFactory", a -> contexts,
                "queryOptionsBuilder", a -> builder(QueryOptions.Builder.class, () -> proxy(QueryOptions.class, Map.of()))));
        // Like LuckPerms, getUser answers only the users it holds loaded: the online players.
        UserManager users = proxy(UserManager.class, Map.of("loadUser", a -> CompletableFuture.completedFuture(user((UUID) a[0])),
                "getUser", a -> getServer().getPlayer((UUID) a[0]) == null ? null : user((UUID) a[0])));
        LuckPerms api = proxy(LuckPerms.class, Map.of("getUserManager", a -> users, "getContextManager", a -> contextManager));
        provider("register", api);
        getServer().getServicesManager().register(LuckPerms.class, api, this, ServicePriority.Normal);
        getCommand("lp").setExecutor(this::command);
    }

    @Override public void onDisable() { provider("unregister", null); }

    /** LuckPermsProvider's register and unregister are package-private; LuckPerms calls them the same way. */
    private static void provider(String name, LuckPerms api) {
        try {
            Method method = api == null ? LuckPermsProvider.class.getDeclaredMethod(name)
                    : LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class);
            method.setAccessible(true);
            method.invoke(null, api == null ? new Object[0] : new Object[] {api});
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private User user(UUID id) {
        Set<String> groups = new TreeSet<>(parents.getOrDefault(id, Set.of()));
        groups.add("default");
        CachedMetaData meta = proxy(CachedMetaData.class, Map.of("getPrefix", a -> prefixes.get(id)));
        return proxy(User.class, Map.of("getUniqueId", a -> id,
                "getInheritedGroups", a -> groups.stream().map(name -> proxy(Group.class, Map.of("getName", b -> name))).toList(),
                "getCachedData", a -> proxy(CachedDataManager.class, Map.of("getMetaData", b -> meta))));
    }

    private boolean command(CommandSender sender, Command command, String label, String[] args) {
        boolean prefix = args.length == 5 && args[2].equals("meta") && args[3].equals("setprefix");
        if (args.length != 5 || !args[0].equals("user") || !prefix && (!args[2].equals("parent") || !Set.of("add", "remove").contains(args[3]))) {
            sender.sendMessage("[LP] usage: lp user <name> parent add|remove <group> | lp user <name> meta setprefix <prefix>");
            return true;
        }
        // An online player's id, otherwise the offline-mode id the stand-in server gives the name.
        Player online = getServer().getPlayerExact(args[1]);
        UUID id = online != null ? online.getUniqueId()
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + args[1]).getBytes(StandardCharsets.UTF_8));
        if (prefix) {
            prefixes.put(id, args[4]);
            sender.sendMessage("[LP] " + args[1] + " now has the prefix " + args[4] + ".");
            return true;
        }
        String group = args[4].toLowerCase(java.util.Locale.ROOT);
        Set<String> own = parents.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
        boolean changed = args[3].equals("add") ? own.add(group) : own.remove(group);
        sender.sendMessage("[LP] " + args[1] + (changed ? (args[3].equals("add") ? " now inherits " : " no longer inherits ")
                : (args[3].equals("add") ? " already inherits " : " does not inherit ")) + group + ".");
        return true;
    }

    /** A builder whose setters return itself and whose build() makes the value: contexts change no group here. */
    private static <T> T builder(Class<T> type, java.util.function.Supplier<Object> value) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) ->
                method.getName().equals("build") ? value.get() : method.getReturnType().isInstance(self) ? self
                        : refuse(type, method.getName())));
    }

    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> members) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Function<Object[], Object> member = members.get(method.getName());
            if (member != null) return member.apply(args);
            return switch (method.getName()) {
                case "hashCode" -> System.identityHashCode(self);
                case "equals" -> self == args[0];
                case "toString" -> "LuckPerms stand-in " + type.getSimpleName();
                default -> refuse(type, method.getName());
            };
        }));
    }

    private static Object refuse(Class<?> type, String method) {
        throw new UnsupportedOperationException("Not in the LuckPerms stand-in: " + type.getSimpleName() + "." + method);
    }
}
