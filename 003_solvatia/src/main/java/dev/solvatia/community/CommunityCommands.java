package dev.solvatia.community;

import dev.solvatia.SolvaTia;
import dev.solvatia.command.Definition;

import org.bukkit.command.CommandSender;

import java.util.Set;

/**
 * The chat preference and admin chat commands, and the admin giveaway commands. They run before
 * the router's permission checks, so each checks its own permission.
 */
public final class CommunityCommands {
    /** chat-channel is not listed: it is a setting change that SolvaTia handles. */
    private static final Set<String> KEYS = Set.of("chat-inbound", "chat-to-minecraft", "chat-to-discord",
            "chat-both", "giveaway-start", "giveaway-end", "giveaway-cancel", "giveaway-list");

    private final SolvaTia plugin;

    public CommunityCommands(SolvaTia plugin) { this.plugin = plugin; }

    public boolean handles(String key) { return KEYS.contains(key); }

    public void execute(CommandSender sender, Definition d, String[] args) {
        switch (d.key()) {
            case "chat-inbound", "chat-to-minecraft", "chat-to-discord", "chat-both" ->
                    throw new UnsupportedOperationException("issue 8");
            default -> throw new UnsupportedOperationException("issue 12");
        }
    }
}
