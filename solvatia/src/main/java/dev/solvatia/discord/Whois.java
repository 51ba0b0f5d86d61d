/*
 * Answers identity lookups from Discord. The query may be a user mention, a raw Discord id or a
 * player name, and it is resolved against the link store. The result is combined with the player's
 * online or last-seen status, gathered through plugin.mainValue. Whois also decides who may run
 * the command, and whether an already registered command still matches its definition.
 */
package dev.solvatia.discord;

import dev.solvatia.SolvaTia;
import dev.solvatia.chat.ChatBridge;
import dev.solvatia.chat.ChatText;
import dev.solvatia.config.FeatureSettings;
import dev.solvatia.config.Settings;
import dev.solvatia.lib.jda.api.Permission;
import dev.solvatia.lib.jda.api.entities.Member;
import dev.solvatia.lib.jda.api.entities.Role;
import dev.solvatia.lib.jda.api.interactions.commands.Command;
import dev.solvatia.lib.jda.api.interactions.commands.DefaultMemberPermissions;
import dev.solvatia.lib.jda.api.interactions.commands.build.OptionData;
import dev.solvatia.lib.jda.api.interactions.commands.build.SlashCommandData;
import dev.solvatia.storage.Store;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Player or Discord identity lookup. */
public final class Whois {
    /**
     * Matches a whole mention, with or without "!", and captures the 17 to 20 digit id as group 1.
     */
    private static final Pattern MENTION = Pattern.compile("<@!?([0-9]{17,20})>");
    /**
     * Player names of 1 to 16 letters, digits, underscores or dots.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.]{1,16}");

    private Whois() {}

    /**
     * Administrators are always allowed. With no roles configured, MANAGE_SERVER is required;
     * otherwise holding any configured role is enough.
     */
    public static boolean allowed(Member member, FeatureSettings.Whois conf) {
        if (member == null) return false;
        if (member.hasPermission(Permission.ADMINISTRATOR)) return true;
        if (conf.roles().isEmpty()) return member.hasPermission(Permission.MANAGE_SERVER);
        for (Role role : member.getRoles()) if (conf.roles().contains(role.getId())) return true;
        return false;
    }

    /**
     * Matches allowed: with no roles, Discord itself limits the command to MANAGE_SERVER. With
     * roles, the command is visible to everyone and allowed does the filtering.
     */
    public static DefaultMemberPermissions defaultPermissions(FeatureSettings.Whois conf) {
        return conf.roles().isEmpty() ? DefaultMemberPermissions.enabledFor(Permission.MANAGE_SERVER)
                : DefaultMemberPermissions.ENABLED;
    }

    /** True when the registered command already matches the given data. */
    public static boolean sameShape(Command previous, SlashCommandData data) {
        // Only single-option commands are compared, and anything else counts as changed. The check
        // covers the option's name, description and required flag, plus the raw default permission
        // bits.
        if (previous.getOptions().size() != 1 || data.getOptions().size() != 1) return false;
        Command.Option old = previous.getOptions().get(0);
        OptionData next = data.getOptions().get(0);
        Long oldPermissions = previous.getDefaultPermissions() == null ? null
                : previous.getDefaultPermissions().getPermissionsRaw();
        Long nextPermissions = data.getDefaultPermissions() == null ? null
                : data.getDefaultPermissions().getPermissionsRaw();
        return old.getName().equals(next.getName())
                && old.getDescription().equals(next.getDescription())
                && old.isRequired() == next.isRequired()
                && Objects.equals(oldPermissions, nextPermissions);
    }

    public static String lookup(SolvaTia plugin, String query, String lang) throws Exception {
        String value = query == null ? "" : query.strip();
        Optional<Store.Link> link;
        Matcher mention = MENTION.matcher(value);
        // The checks run in order: mention, then raw id, then player name.
        if (mention.matches()) link = plugin.store().byDiscord(mention.group(1));
        else if (Settings.snowflake(value)) link = plugin.store().byDiscord(value);
        else if (NAME.matcher(value).matches()) link = plugin.store().byName(value);
        else return plugin.messages().render(true, lang, "whois-not-found",
                Map.of("query", ChatText.plain(value, 32)));

        // Without a link the query itself is the name and the uuid is null, so seen falls back to
        // an exact online-name lookup.
        String name = link.map(Store.Link::name).orElse(value);
        UUID uuid = link.map(Store.Link::uuid).orElse(null);
        Seen seen = plugin.mainValue(() -> seen(plugin, uuid, name));
        String seenText = seen.online() ? plugin.messages().get(true, lang, "whois-online")
                : seen.lastPlayed() > 0 ? plugin.messages().render(true, lang, "whois-last-seen",
                Map.of("time", Long.toString(seen.lastPlayed() / 1000)))
                : plugin.messages().get(true, lang, "whois-never");
        if (link.isPresent()) {
            Store.Link linked = link.get();
            // The raw Discord id stands in when no Discord name is stored.
            String discord = linked.discordName().isBlank() ? linked.discord() : linked.discordName();
            return plugin.messages().render(true, lang, "whois-linked", Map.of("player", linked.name(),
                    "discord_id", linked.discord(), "discord", discord,
                    "linked", Long.toString(linked.linkedAt().getEpochSecond()))) + "\n" + seenText;
        }
        // An unlinked player counts only when visibly online. Otherwise the reply is not found,
        // since no uuid exists to read offline data.
        if (!seen.online())
            return plugin.messages().render(true, lang, "whois-not-found",
                    Map.of("query", ChatText.plain(value, 32)));
        return plugin.messages().render(true, lang, "whois-not-linked", Map.of("player", seen.name()))
                + "\n" + seenText;
    }

    record Seen(boolean online, long lastPlayed, String name) {}

    /**
     * Looks the player up by uuid when linked, or else by exact name among online players.
     */
    static Seen seen(SolvaTia plugin, UUID uuid, String fallback) {
        Player online = uuid != null ? plugin.getServer().getPlayer(uuid)
                : plugin.getServer().getPlayerExact(fallback);
        ChatBridge chat = plugin.chat();
        // Hidden players are reported as offline.
        boolean visible = online != null && online.isOnline()
                && (chat == null ? !ChatBridge.hidden(online) : chat.visible(online));
        // The name is taken from the live player rather than from the query.
        if (visible) return new Seen(true, 0, online.getName());
        OfflinePlayer offline = uuid == null ? null : plugin.getServer().getOfflinePlayer(uuid);
        // Offline data is read only when a uuid is known. Without one, lastPlayed is 0, which
        // lookup reports as never seen.
        return new Seen(false, offline == null ? 0 : offline.getLastPlayed(), fallback);
    }
}
