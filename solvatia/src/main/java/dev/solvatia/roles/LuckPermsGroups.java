package dev.solvatia.roles;

import dev.solvatia.SolvaTia;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.query.QueryOptions;

import org.bukkit.Server;
import org.bukkit.plugin.RegisteredServiceProvider;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

/**
 * Groups from the LuckPerms API. LuckPerms is optional: the plugin manager is asked first, and
 * only the nested Api class names LuckPerms types, so none of them loads while it is absent.
 */
public final class LuckPermsGroups implements GroupProvider {
    private final Api api;

    /**
     * Built on the primary thread, where the services manager is read. A LuckPerms that is
     * disabled or has registered no API gives an unavailable provider.
     */
    public LuckPermsGroups(SolvaTia plugin) {
        Api found = null;
        if (plugin.getServer().getPluginManager().isPluginEnabled("LuckPerms")) {
            try { found = Api.find(plugin.getServer()); }
            catch (LinkageError e) { found = null; }
        }
        api = found;
    }

    @Override public boolean available() { return api != null; }

    @Override public Result groups(UUID uuid, Map<String, String> context) {
        return api == null ? Result.unknown("provider-unavailable") : api.groups(uuid, context);
    }

    private static final class Api {
        private final LuckPerms luckPerms;

        private Api(LuckPerms luckPerms) { this.luckPerms = luckPerms; }

        /** Null when LuckPerms has not registered its API with the services manager. */
        static Api find(Server server) {
            RegisteredServiceProvider<LuckPerms> registration = server.getServicesManager().getRegistration(LuckPerms.class);
            return registration == null ? null : new Api(registration.getProvider());
        }

        /** Loads the user, also when offline, and waits at most 10 seconds for it. */
        Result groups(UUID uuid, Map<String, String> context) {
            ImmutableContextSet.Builder contexts = ImmutableContextSet.builder();
            context.forEach(contexts::add);
            try {
                User user = luckPerms.getUserManager().loadUser(uuid).get(10, TimeUnit.SECONDS);
                return Result.known(user.getInheritedGroups(QueryOptions.contextual(contexts.build())).stream()
                        .map(Group::getName).collect(Collectors.toSet()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return Result.unknown("provider-interrupted");
            } catch (ExecutionException | TimeoutException | RuntimeException e) {
                return Result.unknown("provider-failed");
            }
        }
    }
}
