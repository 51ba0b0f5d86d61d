/*
 * Runs the chat toggle commands and the admin giveaway commands for the keys that handles accepts,
 * each checking the sender's permission itself. A chat command takes exactly one word, on or off
 * in English or Turkish; chat-inbound stores the sending player's own preference through the chat
 * bridge, while the other three pause or resume bridge directions for everyone. Giveaway commands
 * call the giveaway service, which answers with futures, and report each result when its future
 * completes. One exceptionally handler turns every giveaway failure into a reply. All replies go
 * through plugin.message as a message key with placeholders.
 */
package dev.solvatia.community;

import dev.solvatia.SolvaTia;
import dev.solvatia.chat.ChatBridge;
import dev.solvatia.command.Definition;
import dev.solvatia.command.Words;
import dev.solvatia.discord.SetupProblem;
import dev.solvatia.giveaway.GiveawayService;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.RejectedExecutionException;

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

    /**
     * Only these keys should be passed to execute; any other key would fall into the giveaway
     * branch and be treated as giveaway-list.
     */
    public boolean handles(String key) { return KEYS.contains(key); }

    public void execute(CommandSender sender, Definition d, String[] args) {
        switch (d.key()) {
            case "chat-inbound", "chat-to-minecraft", "chat-to-discord", "chat-both" -> {
                // Any argument count but one gives "", which then fails both the on and off checks
                // and yields the usage reply; "açık" or "ON" both give "on".
                String value = args.length == 1 ? Words.canonical(args[0]) : "";
                boolean on = value.equals("on");
                ChatBridge chat = plugin.chat();
                // The permission check comes first, so a sender without permission gets
                // no-permission even when the arguments are wrong.
                if (!sender.hasPermission(d.permission())) plugin.message(sender, "no-permission", Map.of());
                else if (!on && !value.equals("off")) plugin.message(sender, "usage", Map.of());
                else if (d.key().equals("chat-inbound")) {
                    // The player's own choice is stored, so it outlasts a restart.
                    UUID id = ((Player) sender).getUniqueId();
                    // Writes only when the stored value differs; the skipped write yields null,
                    // which selects chat-already-on or chat-already-off instead of
                    // chat-personal-on or chat-personal-off.
                    chat.preference(id).thenCompose(current -> current.inbound() == on ? CompletableFuture.completedFuture(null)
                            : chat.preference(id, "inbound", on)).whenComplete((changed, e) -> plugin.message(sender,
                            e != null ? "failed" : changed == null ? "chat-already-" + value : "chat-personal-" + value,
                            e != null ? Map.of("event", plugin.error(e)) : Map.of()));
                } else {
                    // An admin pause lasts until resumed or until the server stops; bot.yml keeps its values.
                    String direction = switch (d.key()) {
                        case "chat-to-minecraft" -> "inbound"; case "chat-to-discord" -> "outbound"; default -> "both";
                    };
                    String shown = switch (direction) {
                        case "inbound" -> "Discord → Minecraft"; case "outbound" -> "Minecraft → Discord";
                        default -> "Discord ↔ Minecraft";
                    };
                    // paused(x) != on is true when x is already in the requested state. Both
                    // directions already there, or the single named direction, means nothing to
                    // do. For chat-both off with only inbound paused, outbound is still running,
                    // so already is false and both get paused.
                    boolean already = chat.paused("inbound") != on && chat.paused("outbound") != on
                            || !direction.equals("both") && chat.paused(direction) != on;
                    // pause takes the paused flag, hence the negation of on.
                    if (!already) chat.pause(direction, !on);
                    plugin.message(sender, already ? "chat-already-" + value : on ? "chat-enabled" : "chat-disabled",
                            Map.of("direction", shown));
                }
            }
            default -> {
                if (!sender.hasPermission(d.permission())) {
                    plugin.message(sender, "no-permission", Map.of());
                    return;
                }
                GiveawayService giveaways = plugin.giveaways();
                if (giveaways == null) {
                    plugin.message(sender, "giveaway-unavailable", Map.of());
                    return;
                }
                CompletableFuture<Void> done;
                try {
                    done = switch (d.key()) {
                        // A non-numeric first or second argument throws NumberFormatException
                        // here, before any future exists, and is answered with usage below; the
                        // remaining arguments joined by spaces form the prize.
                        case "giveaway-start" -> giveaways.start(Long.parseLong(args[0]), Integer.parseInt(args[1]),
                                        String.join(" ", Arrays.copyOfRange(args, 2, args.length)))
                                .thenAccept(id -> plugin.message(sender, "giveaway-started", Map.of("id", id)));
                        // Polling draws or marks the card now instead of at the next tick; a
                        // failed poll leaves that to the tick.
                        case "giveaway-end", "giveaway-cancel" -> (d.key().equals("giveaway-end") ? giveaways.end(args[0]) : giveaways.cancel(args[0]))
                                .thenCompose(found -> found ? giveaways.poll().handle((v, e) -> true) : CompletableFuture.completedFuture(false))
                                .thenAccept(found -> plugin.message(sender, found ? d.key() + "-done" : "giveaway-unknown", Map.of("id", args[0])));
                        // Only giveaways in the ACTIVE state are listed; with none, the empty
                        // message is sent instead.
                        default -> giveaways.list().thenAccept(list -> {
                            long now = plugin.clock().millis();
                            var open = list.stream().filter(g -> g.state().equals("ACTIVE")).toList();
                            if (open.isEmpty()) plugin.message(sender, "giveaway-list-empty", Map.of());
                            // Seconds left are rounded up and floored at zero: 1500 ms left gives
                            // (1500 + 999) / 1000 = 2, while an end already passed gives 0.
                            for (var g : open) plugin.message(sender, "giveaway-list-line", Map.of("id", g.id(), "prize", g.prize(),
                                    "winners", Integer.toString(g.winnerCount()), "seconds", Long.toString(Math.max(0, (g.endsAt() - now + 999) / 1000))));
                        });
                    };
                } catch (NumberFormatException e) {
                    plugin.message(sender, "usage", Map.of());
                    return;
                }
                done.exceptionally(failure -> {
                    // Failures from dependent stages arrive wrapped in CompletionException, so the
                    // cause is unwrapped before choosing a reply.
                    Throwable e = failure instanceof CompletionException && failure.getCause() != null ? failure.getCause() : failure;
                    if (e instanceof IllegalArgumentException) plugin.message(sender, "usage", Map.of());
                    else if (e instanceof SetupProblem problem) {
                        plugin.error(problem);
                        plugin.message(sender, problem.key(), Map.of());
                    } else if (e instanceof IllegalStateException || e instanceof RejectedExecutionException)
                        // Disabled, disconnected, changed meanwhile or closing.
                        plugin.message(sender, "giveaway-unavailable", Map.of());
                    else plugin.message(sender, "failed", Map.of("event", plugin.error(e)));
                    // Returning null consumes the failure, so done completes normally once the
                    // reply is sent.
                    return null;
                });
            }
        }
    }
}
