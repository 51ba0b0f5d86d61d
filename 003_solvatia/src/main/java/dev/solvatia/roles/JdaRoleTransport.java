package dev.solvatia.roles;

import dev.solvatia.SolvaTia;
import dev.solvatia.discord.Bot;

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
}
