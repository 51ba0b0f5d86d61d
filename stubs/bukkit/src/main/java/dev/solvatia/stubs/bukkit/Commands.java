// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package dev.solvatia.stubs.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

/**
 * The commands from plugin.yml, by name, alias and "plugin:name". Names are registered before
 * aliases, so an alias never hides a name.
 */
final class Commands {
    private final Map<String, PluginCommand> known = new ConcurrentHashMap<>();

    void register(Plugin plugin, Map<?, ?> yml) {
        if (!(yml.get("commands") instanceof Map<?, ?> declared)) return;
        String prefix = lower(plugin.getName()) + ":";
        List<PluginCommand> commands = new ArrayList<>();
        declared.forEach((name, value) -> {
            Map<?, ?> body = value instanceof Map<?, ?> map ? map : Map.of();
            PluginCommand command = new PluginCommand(String.valueOf(name), plugin);
            List<String> aliases = new ArrayList<>();
            if (body.get("aliases") instanceof List<?> list) list.forEach(alias -> aliases.add(String.valueOf(alias)));
            else if (body.get("aliases") != null) aliases.add(String.valueOf(body.get("aliases")));
            command.setAliases(aliases);
            if (body.get("permission") != null) command.setPermission(String.valueOf(body.get("permission")));
            known.putIfAbsent(lower(command.getName()), command);
            known.put(prefix + lower(command.getName()), command);
            commands.add(command);
        });
        for (PluginCommand command : commands) {
            for (String alias : command.getAliases()) {
                known.putIfAbsent(lower(alias), command);
                known.put(prefix + lower(alias), command);
            }
        }
    }

    /** Forgets the plugin's commands, as when it is unloaded. */
    void unregister(Plugin plugin) { known.values().removeIf(command -> command.getPlugin() == plugin); }

    /** The command with this label (name, alias or "plugin:name"), or null. */
    PluginCommand get(String label) { return known.get(lower(label)); }

    /** The names and aliases the sender may use that start with the partial text, sorted. */
    List<String> names(CommandSender sender, String partial) {
        TreeSet<String> names = new TreeSet<>();
        known.forEach((label, command) -> {
            if (!label.contains(":") && label.startsWith(lower(partial)) && command.testPermissionSilent(sender)) names.add(label);
        });
        return new ArrayList<>(names);
    }

    private static String lower(String text) { return text.toLowerCase(Locale.ROOT); }
}
