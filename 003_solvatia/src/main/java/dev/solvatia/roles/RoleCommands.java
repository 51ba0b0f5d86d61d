package dev.solvatia.roles;

import dev.solvatia.SolvaTia;
import dev.solvatia.command.Definition;

import org.bukkit.command.CommandSender;

/**
 * The admin roles commands. They run before the router's permission checks, so each checks its
 * own permission.
 */
public final class RoleCommands {
    private final SolvaTia plugin;
    private final RoleEngine engine;

    public RoleCommands(SolvaTia plugin, RoleEngine engine) {
        this.plugin = plugin;
        this.engine = engine;
    }

    public void execute(CommandSender sender, Definition d, String[] args) {
        throw new UnsupportedOperationException("issue 9");
    }

    /** Nothing is held between commands yet, so there is nothing to release. */
    public void close() { }
}
