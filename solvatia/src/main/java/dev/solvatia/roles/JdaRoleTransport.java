package dev.solvatia.roles;

import dev.solvatia.SolvaTia;
import dev.solvatia.discord.Bot;
import dev.solvatia.discord.SetupProblem;
import dev.solvatia.lib.jda.api.entities.Guild;
import dev.solvatia.lib.jda.api.entities.ISnowflake;
import dev.solvatia.lib.jda.api.entities.Role;
import dev.solvatia.lib.jda.api.entities.UserSnowflake;
import dev.solvatia.lib.jda.api.exceptions.ErrorResponseException;
import dev.solvatia.lib.jda.api.requests.ErrorResponse;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Reaches members' roles through the plugin's bot.
 */
public final class JdaRoleTransport implements RoleEngine.Transport {
    private final SolvaTia plugin;
    public JdaRoleTransport(SolvaTia plugin) { this.plugin = plugin; }

    /**
     * Ready only when the bot has applied the guild that the settings name now, so no role work
     * runs against a guild that is about to change.
     */
    @Override public boolean ready() {
        Bot bot = plugin.bot();
        return plugin.ready() && bot != null && bot.usable() && bot.applied() != null
                && plugin.settings().guild().equals(bot.applied().guild());
    }

    @Override public boolean memberEvents() { return plugin.bot() != null && plugin.bot().roleMemberEvents(); }

    /** Fetched fresh, so roles changed by hand since the cache was filled count. */
    @Override public Optional<Set<String>> roles(String discord) throws Exception {
        try {
            return Optional.of(plugin.bot().await(guild().retrieveMemberById(discord).useCache(false)).getRoles()
                    .stream().map(ISnowflake::getId).collect(Collectors.toSet()));
        } catch (ErrorResponseException e) {
            if (e.getErrorResponse() == ErrorResponse.UNKNOWN_MEMBER || e.getErrorResponse() == ErrorResponse.UNKNOWN_USER)
                return Optional.empty();
            throw e;
        }
    }

    /** One role at a time, so roles that others change meanwhile are never overwritten. */
    @Override public void change(String discord, Set<String> add, Set<String> remove) throws Exception {
        Guild guild = guild();
        UserSnowflake user = UserSnowflake.fromId(discord);
        for (String id : add) plugin.bot().await(guild.addRoleToMember(user, role(guild, id)));
        for (String id : remove) plugin.bot().await(guild.removeRoleFromMember(user, role(guild, id)));
    }

    /** Integration roles and roles at or above the bot's highest are refused. */
    @Override public void validate(String id) throws Exception {
        plugin.bot().validateRole(id);
        Guild guild = guild();
        Role role = role(guild, id);
        if (role.isManaged() || !guild.getSelfMember().canInteract(role)) throw new IllegalArgumentException("Role unavailable");
    }

    private Guild guild() throws SetupProblem {
        Guild guild = plugin.bot() == null ? null : plugin.bot().guild();
        if (guild == null) throw new SetupProblem(SetupProblem.Code.BOT_UNAVAILABLE);
        return guild;
    }

    private static Role role(Guild guild, String id) {
        Role role = guild.getRoleById(id);
        if (role == null) throw new IllegalArgumentException("Role unavailable");
        return role;
    }
}
