package dev.solvatia.command;

import dev.solvatia.SolvaTia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Routes /solvatia (and its alias /discord), /dyda and /dylink to the command definitions. /dyda
 * acts as "/solvatia admin ...", /dylink as "/solvatia link ...". It listens to no event.
 */
public final class Router implements CommandExecutor, TabCompleter, Listener {
    private final SolvaTia plugin;
    /** Words put in front of the typed arguments: "link" for /dylink, "admin" for /dyda. */
    private final String[] lead;

    public Router(SolvaTia plugin, boolean link) { this(plugin, link, false); }

    public Router(SolvaTia plugin, boolean link, boolean admin) {
        this.plugin = plugin;
        this.lead = link ? new String[] {"link"} : admin ? new String[] {"admin"} : new String[0];
    }

    private String[] full(String[] args) {
        return Stream.concat(Arrays.stream(lead), Arrays.stream(args)).toArray(String[]::new);
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] typed) {
        // Without a configuration nothing can be rendered; message prints the fixed fallback text.
        if (plugin.configuration().active() == null) {
            plugin.message(sender, "usage", Map.of());
            return true;
        }
        String[] args = full(typed);
        if (lead.length == 0 && args.length == 2 && Words.matches("confirm", args[0])) {
            plugin.confirm(sender, args[1]);
            return true;
        }
        if (lead.length == 0 && args.length == 1 && Words.matches("cancel", args[0])) {
            plugin.cancel(sender);
            return true;
        }
        // The first matching definition wins; see the order note on Definition.ALL.
        Definition d = Definition.ALL.stream().filter(candidate -> candidate.match(args)).findFirst().orElse(null);
        if (d == null) plugin.message(sender, "usage", Map.of());
        else if (d.player() && !(sender instanceof Player)) plugin.message(sender, "player-only", Map.of());
        else if (d.key().equals("help")) help(sender, d);
        else plugin.execute(sender, d, Arrays.copyOfRange(args, d.words().length, args.length));
        return true;
    }

    /** Lists the commands this sender may use, in the sender's language. Runs on the main thread. */
    private void help(CommandSender sender, Definition help) {
        if (!Bukkit.isPrimaryThread()) {
            plugin.onMain(() -> help(sender, help));
            return;
        }
        if (!sender.hasPermission(help.permission())) {
            plugin.message(sender, "no-permission", Map.of());
            return;
        }
        String lang = plugin.language(sender);
        plugin.helpHeader(sender);
        for (Definition d : Definition.ALL) {
            if (!sender.hasPermission(d.permission()) || d.player() && !(sender instanceof Player)) continue;
            String path = Arrays.stream(d.words()).map(word -> " " + Words.display(word, lang)).collect(Collectors.joining());
            String text = plugin.messages().render(false, lang, "help-line", Map.of(
                    "command", "/solvatia" + path + d.usage().substring(d.path().length()),
                    "description", plugin.messages().get(false, lang, "help-" + d.key())));
            sender.sendMessage(sender instanceof Player ? text : ChatColor.stripColor(text));
        }
    }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] typed) {
        if (plugin.configuration().active() == null) return List.of();
        String lang = plugin.language(sender);
        List<String> out = new ArrayList<>(Definition.tabs(full(typed), lang, sender instanceof Player, sender::hasPermission));
        // confirm and cancel are offered as first words to senders who can start an unlink.
        if (lead.length == 0 && typed.length == 1 && (sender instanceof Player && sender.hasPermission("solvatia.unlink")
                || sender.hasPermission("solvatia.admin.unlink"))) {
            for (String word : List.of(Words.display("confirm", lang), Words.display("cancel", lang)))
                if (Words.plain(word).startsWith(Words.plain(typed[0]))) out.add(word);
        }
        return out;
    }
}
