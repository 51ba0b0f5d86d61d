/*
 * Defines the plugin's subcommand table and the checks built on it. Each Definition pairs a
 * space-separated word path with a permission node, a players-only flag, a count of trailing
 * arguments, a remainder flag and a key. Callers test raw arguments against an entry with match,
 * build a hint with usage, or ask tabs for completions. tabs walks the same ALL list, filtered by
 * permission and sender type, so a new entry there shows up in matching and completion alike.
 */
package dev.solvatia.command;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * When remainder is true, arguments is a minimum and any extra trailing words are accepted;
 * otherwise the count must be exact.
 */
public record Definition(String path, String permission, boolean player, int arguments, boolean remainder, String key) {

    /**
     * The empty path needs its own branch, because "".split(" ") yields one empty word, not none,
     * and the root entry would then demand one argument.
     */
    public String[] words() { return path.isEmpty() ? new String[0] : path.split(" "); }
    public String usage() {
        // Only entries that take arguments get a suffix. Keys not listed fall to "<id>", so "admin
        // console channel" with one argument shows "admin console channel <id>".
        String suffix = arguments == 0 ? "" : switch (key) {
            case "language", "global-language", "bot-language" -> " <en|tr|auto>";
            case "invite" -> " <url>";
            case "prefix" -> " <text>";
            case "chat-inbound", "chat-to-minecraft", "chat-to-discord", "chat-both" -> " <on|off>";
            case "roles-sync", "roles-preview" -> " <uuid>";
            case "roles-cleanup-confirm" -> " <token>";
            case "admin-unlink" -> " <uuid> <reason>";
            case "giveaway-start" -> " <seconds> <winners> <prize>";
            default -> " <id>";
        };
        return path + suffix;
    }

    public boolean match(String[] args) {
        String[] words = words();
        // For "admin unlink" (two words, two arguments, remainder) at least four args pass, so
        // "admin unlink <uuid> some long reason" with six args is accepted. Without remainder the
        // length must equal words plus arguments exactly.
        if (args.length != words.length + arguments && (!remainder || args.length < words.length + arguments)) return false;
        // Only the path words are compared through Words.matches; argument values are never
        // checked here. So "admin roles sync all" fits both the sync-all entry and the
        // one-argument sync entry.
        for (int i = 0; i < words.length; i++) if (!Words.matches(words[i], args[i])) return false;
        return true;
    }

    /**
     * Most entries go through d, which always sets remainder false. The three entries whose last
     * argument is free text (prefix, unlink reason, giveaway prize) call the constructor to set
     * remainder true.
     */
    public static final List<Definition> ALL = List.of(
            d("", "solvatia.invite", false, 0, "invite-show"), d("help", "solvatia.help", false, 0, "help"),
            d("link", "solvatia.link", true, 0, "link"), d("status", "solvatia.status", true, 0, "status"), d("unlink", "solvatia.unlink", true, 0, "unlink"),
            d("language", "solvatia.language", true, 1, "language"),
            d("setinvite", "solvatia.admin.invite", false, 1, "invite"), d("admin invite", "solvatia.admin.invite", false, 1, "invite"),
            d("admin language", "solvatia.admin.language", false, 1, "global-language"), d("admin reload", "solvatia.admin.reload", false, 0, "reload"),
            d("admin status", "solvatia.admin.status", false, 0, "admin-status"), d("admin doctor", "solvatia.admin.doctor", false, 0, "doctor"),
            new Definition("admin prefix", "solvatia.admin.prefix", false, 1, true, "prefix"),
            d("admin bot guild", "solvatia.admin.bot.guild", false, 1, "bot-guild"), d("admin bot language", "solvatia.admin.language", false, 1, "bot-language"),
            d("admin bot enable", "solvatia.admin.bot", false, 0, "bot-enable"), d("admin bot disable", "solvatia.admin.bot", false, 0, "bot-disable"), d("admin bot restart", "solvatia.admin.bot", false, 0, "bot-restart"),
            d("admin panel channel", "solvatia.admin.panel.channel", false, 1, "panel-channel"), d("admin panel send", "solvatia.admin.panel.send", false, 0, "panel-send"),
            d("admin panel refresh", "solvatia.admin.panel.refresh", false, 0, "panel-refresh"),
            d("admin panel enable", "solvatia.admin.panel.toggle", false, 0, "panel-enable"), d("admin panel disable", "solvatia.admin.panel.toggle", false, 0, "panel-disable"),
            d("admin console channel", "solvatia.admin.console.channel", false, 1, "console-channel"), d("admin console enable", "solvatia.admin.console.toggle", false, 0, "console-enable"),
            d("admin console disable", "solvatia.admin.console.toggle", false, 0, "console-disable"), d("admin console commands enable", "solvatia.admin.console.commands", false, 0, "commands-enable"),
            d("admin console commands disable", "solvatia.admin.console.commands", false, 0, "commands-disable"),
            d("admin console role list", "solvatia.admin.console.access", false, 0, "role-list"),
            d("admin console role add", "solvatia.admin.console.access", false, 1, "role-add"), d("admin console role remove", "solvatia.admin.console.access", false, 1, "role-remove"),
            d("admin console administrator on", "solvatia.admin.console.access", false, 0, "administrator-on"),
            d("admin console administrator off", "solvatia.admin.console.access", false, 0, "administrator-off"),
            new Definition("admin unlink", "solvatia.admin.unlink", false, 2, true, "admin-unlink"), d("admin roles status", "solvatia.admin.roles.status", false, 0, "roles-status"),
            d("admin roles preview", "solvatia.admin.roles.preview", false, 1, "roles-preview"), d("admin roles sync all", "solvatia.admin.roles.sync.all", false, 0, "roles-sync-all"),
            d("admin roles sync", "solvatia.admin.roles.sync", false, 1, "roles-sync"), d("admin roles cleanup preview", "solvatia.admin.roles.cleanup.preview", false, 0, "roles-cleanup-preview"),
            d("admin roles cleanup confirm", "solvatia.admin.roles.cleanup.confirm", false, 1, "roles-cleanup-confirm"),
            d("chat", "solvatia.chat.preferences", true, 1, "chat-inbound"),
            d("admin chat discord-minecraft", "solvatia.admin.chat", false, 1, "chat-to-minecraft"),
            d("admin chat minecraft-discord", "solvatia.admin.chat", false, 1, "chat-to-discord"),
            d("admin chat both", "solvatia.admin.chat", false, 1, "chat-both"),
            d("admin chat channel", "solvatia.admin.chat.channel", false, 1, "chat-channel"),
            new Definition("admin giveaway start", "solvatia.admin.giveaway.start", false, 3, true, "giveaway-start"),
            d("admin giveaway end", "solvatia.admin.giveaway.end", false, 1, "giveaway-end"),
            d("admin giveaway cancel", "solvatia.admin.giveaway.cancel", false, 1, "giveaway-cancel"),
            d("admin giveaway list", "solvatia.admin.giveaway.list", false, 0, "giveaway-list")
    );
    static Definition d(String path, String permission, boolean player, int arguments, String key) { return new Definition(path, permission, player, arguments, false, key); }
    /**
     * True when any "admin ..." entry's permission passes. tabs uses it to decide whether to offer
     * the word "admin" at the first position.
     */
    public static boolean adminVisible(Predicate<String> allowed) { return ALL.stream().anyMatch(d -> d.path.startsWith("admin ") && allowed.test(d.permission)); }

    public static List<String> tabs(String[] args, String lang, boolean player, Predicate<String> allowed) {
        // The last element of args is the word being typed and pos is its index. With no args at
        // all there is nothing to complete.
        if (args.length == 0) return List.of();
        int pos = args.length - 1;
        Set<String> out = new LinkedHashSet<>();
        for (Definition d : ALL) {
            // Entries the sender lacks permission for are skipped, and players-only entries are
            // skipped when the sender is not a player.
            if (!allowed.test(d.permission) || d.player && !player) continue;
            String[] words = d.words();
            boolean match = true;
            // Every word typed before pos must match the entry's path at the same index. If the
            // input already runs past the path, the entry drops out.
            for (int i = 0; i < pos; i++) if (i >= words.length || !Words.matches(words[i], args[i])) { match = false; break; }
            if (match) {
                // Inside the path, the next path word is offered in display form for lang. One
                // slot past the path, only language and chat-toggle entries suggest values; every
                // other argument slot adds nothing.
                if (pos < words.length) out.add(Words.display(words[pos], lang));
                else if (pos == words.length && (d.key.equals("language") || d.key.equals("global-language") || d.key.equals("bot-language"))) out.addAll(List.of("en", "tr", "auto"));
                else if (pos == words.length && Set.of("chat-inbound", "chat-to-minecraft", "chat-to-discord", "chat-both").contains(d.key)) out.addAll(List.of(Words.display("on", lang), Words.display("off", lang)));
            }
        }
        // At the first word, "admin" and "setinvite" are added on a permission check alone. The
        // LinkedHashSet keeps each suggestion once, in the order it was first added.
        if (pos == 0) { if (adminVisible(allowed)) out.add(Words.display("admin", lang)); if (allowed.test("solvatia.admin.invite")) out.add(Words.display("setinvite", lang)); }
        // Suggestions are kept by prefix after Words.plain on both sides. An empty last word keeps
        // every suggestion.
        return out.stream().filter(v -> Words.plain(v).startsWith(Words.plain(args[pos]))).toList();
    }
}
