// Part of the Discord stand-in (Discord's REST API and gateway on loopback, for tests and trials).
package dev.solvatia.stubs.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The one guild and everything in it, loaded from the seed and changed by REST calls and user
 * input. Callers hold the instance's monitor while they read or change it.
 */
final class Guild {
    static final ObjectMapper JSON = new ObjectMapper();
    static final long VIEW = 1L << 10, SEND = 1L << 11, HISTORY = 1L << 16, INVITE = 1L, ADMINISTRATOR = 1L << 3;
    private static final long EPOCH = 1420070400000L;

    final String token;
    final boolean refusePrivileged;
    final String id;
    final String name;
    final String owner;
    final String bot;
    final Map<String, ObjectNode> roles = new LinkedHashMap<>();
    final Map<String, ObjectNode> channels = new LinkedHashMap<>();
    /** Every user the guild has seen, members or not. */
    final Map<String, ObjectNode> users = new LinkedHashMap<>();
    /** Member state without the user: nick, roles, joined_at, premium_since. */
    final Map<String, ObjectNode> members = new LinkedHashMap<>();
    final Map<String, List<ObjectNode>> history = new LinkedHashMap<>();
    /** Every message by id, channel messages and interaction replies alike. */
    final Map<String, ObjectNode> messages = new LinkedHashMap<>();
    final Map<String, ObjectNode> commands = new LinkedHashMap<>();
    final Map<String, ObjectNode> invites = new LinkedHashMap<>();
    private long lastId;

    Guild(Path seed) throws IOException {
        JsonNode s = JSON.readTree(seed.toFile());
        token = s.path("token").asText();
        refusePrivileged = s.path("refuse-privileged-intents").asBoolean();
        bot = s.path("bot").asText();
        id = s.path("guild").path("id").asText();
        name = s.path("guild").path("name").asText();
        owner = s.path("guild").path("owner").asText();
        int position = 0;
        for (JsonNode r : s.path("roles")) {
            ObjectNode role = JSON.createObjectNode().put("id", r.path("id").asText()).put("name", r.path("name").asText())
                    .put("permissions", r.path("permissions").asText("0")).put("position", r.path("position").asInt(0))
                    .put("color", 0).put("hoist", false).put("managed", r.path("managed").asBoolean())
                    .put("mentionable", false).put("flags", 0).putNull("icon").putNull("unicode_emoji");
            role.putObject("colors").put("primary_color", 0).putNull("secondary_color").putNull("tertiary_color");
            // The bot's own managed role is tagged with the bot, as Discord tags integration roles.
            if (role.path("managed").asBoolean()) role.putObject("tags").put("bot_id", bot);
            roles.put(role.path("id").asText(), role);
        }
        for (JsonNode c : s.path("channels")) {
            ObjectNode channel = JSON.createObjectNode().put("id", c.path("id").asText()).put("type", 0)
                    .put("guild_id", id).put("name", c.path("name").asText()).put("position", position++)
                    .put("rate_limit_per_user", c.path("slowmode").asInt(0)).put("nsfw", false).putNull("topic")
                    .putNull("parent_id").putNull("last_message_id").put("flags", 0);
            ArrayNode overwrites = channel.putArray("permission_overwrites");
            for (JsonNode o : c.path("overwrites"))
                overwrites.addObject().put("id", o.path("id").asText()).put("type", o.path("type").asInt())
                        .put("allow", o.path("allow").asText("0")).put("deny", o.path("deny").asText("0"));
            channels.put(channel.path("id").asText(), channel);
            history.put(channel.path("id").asText(), new ArrayList<>());
        }
        for (JsonNode m : s.path("members")) {
            String user = m.path("id").asText();
            users.put(user, user(user, m.path("name").asText(), m.path("bot").asBoolean()));
            ObjectNode member = JSON.createObjectNode().putNull("nick").put("joined_at", Instant.now().toString())
                    .putNull("premium_since").put("deaf", false).put("mute", false).put("flags", 0)
                    .put("pending", false).putNull("avatar").putNull("communication_disabled_until");
            ArrayNode own = member.putArray("roles");
            m.path("roles").forEach(own::add);
            members.put(user, member);
        }
    }

    static ObjectNode user(String id, String name, boolean bot) {
        return JSON.createObjectNode().put("id", id).put("username", name).putNull("global_name")
                .put("discriminator", "0").putNull("avatar").put("bot", bot).put("public_flags", 0);
    }

    /** A new snowflake: milliseconds since Discord's epoch, then a counter, always increasing. */
    String snowflake() {
        lastId = Math.max(lastId + 1, (System.currentTimeMillis() - EPOCH) << 22);
        return Long.toString(lastId);
    }

    /** A user by id or name, or null. */
    String findUser(String key) {
        if (users.containsKey(key)) return key;
        return users.entrySet().stream().filter(e -> e.getValue().path("username").asText().equalsIgnoreCase(key))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** A channel by id or name (with or without #), or null. */
    String findChannel(String key) {
        String plain = key.startsWith("#") ? key.substring(1) : key;
        if (channels.containsKey(plain)) return plain;
        return channels.entrySet().stream().filter(e -> e.getValue().path("name").asText().equalsIgnoreCase(plain))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** A role by id or name, or null. */
    String findRole(String key) {
        if (roles.containsKey(key)) return key;
        return roles.entrySet().stream().filter(e -> e.getValue().path("name").asText().equalsIgnoreCase(key))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    String userName(String user) { return users.get(user).path("username").asText(); }

    String channelName(String channel) { return "#" + channels.get(channel).path("name").asText(); }

    /** The member object as Discord sends it, with or without its user. */
    ObjectNode member(String user, boolean withUser) {
        ObjectNode member = members.get(user).deepCopy();
        if (withUser) member.set("user", users.get(user).deepCopy());
        return member;
    }

    /**
     * Discord's permission rules: the owner and administrators have all; otherwise @everyone and
     * the member's roles, then in a channel the @everyone overwrite, the role overwrites (denies
     * before allows) and the member's overwrite. Without View Channel nothing else counts.
     */
    long permissions(String user, String channel) {
        if (user.equals(owner)) return -1L;
        List<String> own = new ArrayList<>();
        members.get(user).path("roles").forEach(r -> own.add(r.asText()));
        long value = bits(roles.get(id).path("permissions"));
        for (String role : own) if (roles.containsKey(role)) value |= bits(roles.get(role).path("permissions"));
        if ((value & ADMINISTRATOR) != 0) return -1L;
        if (channel == null) return value;
        long allow = 0, deny = 0;
        for (JsonNode o : channels.get(channel).path("permission_overwrites")) {
            String target = o.path("id").asText();
            if (target.equals(id)) value = value & ~bits(o.path("deny")) | bits(o.path("allow"));
            else if (o.path("type").asInt() == 0 && own.contains(target)) {
                allow |= bits(o.path("allow"));
                deny |= bits(o.path("deny"));
            }
        }
        value = value & ~deny | allow;
        for (JsonNode o : channels.get(channel).path("permission_overwrites"))
            if (o.path("type").asInt() == 1 && o.path("id").asText().equals(user))
                value = value & ~bits(o.path("deny")) | bits(o.path("allow"));
        return (value & VIEW) == 0 ? 0 : value;
    }

    private static long bits(JsonNode text) { return Long.parseUnsignedLong(text.asText("0")); }

    /** The guild as GUILD_CREATE carries it; members only when the session may see them. */
    ObjectNode create(boolean allMembers) {
        ObjectNode guild = rest();
        ArrayNode list = guild.putArray("channels");
        channels.values().forEach(c -> list.add(c.deepCopy()));
        ArrayNode shown = guild.putArray("members");
        for (String user : members.keySet()) if (allMembers || user.equals(bot)) shown.add(member(user, true));
        guild.put("member_count", members.size()).put("large", false).put("unavailable", false)
                .put("joined_at", members.get(bot).path("joined_at").asText());
        for (String empty : List.of("threads", "voice_states", "presences", "guild_scheduled_events", "stage_instances",
                "soundboard_sounds")) guild.putArray(empty);
        return guild;
    }

    /** The guild as GET /guilds/{id} returns it. */
    ObjectNode rest() {
        ObjectNode guild = JSON.createObjectNode().put("id", id).put("name", name).putNull("icon").putNull("splash")
                .putNull("banner").putNull("description").put("owner_id", owner).put("preferred_locale", "en-US")
                .put("premium_tier", 0).put("premium_subscription_count", boosts()).put("verification_level", 0)
                .put("nsfw_level", 0).put("mfa_level", 0).put("explicit_content_filter", 0)
                .put("default_message_notifications", 0).put("system_channel_flags", 0).putNull("system_channel_id")
                .putNull("afk_channel_id").put("afk_timeout", 300).putNull("vanity_url_code")
                .put("premium_progress_bar_enabled", false);
        ArrayNode list = guild.putArray("roles");
        roles.values().forEach(r -> list.add(r.deepCopy()));
        guild.putArray("emojis");
        guild.putArray("stickers");
        guild.putArray("features");
        return guild;
    }

    private int boosts() {
        return (int) members.values().stream().filter(m -> !m.path("premium_since").isNull()).count();
    }

    /**
     * Stores a new message and returns it. Components get their numeric ids in tree order, as
     * Discord numbers them; stored is false for interaction replies, which no channel lists.
     */
    ObjectNode message(String channel, String author, JsonNode body, int type, boolean stored) {
        ObjectNode message = JSON.createObjectNode().put("id", snowflake()).put("type", type)
                .put("channel_id", channel).put("guild_id", id).put("content", "")
                .put("timestamp", Instant.now().toString()).putNull("edited_timestamp").put("tts", false)
                .put("mention_everyone", false).put("pinned", false).put("flags", 0);
        message.set("author", users.get(author).deepCopy());
        if (users.get(author).path("bot").asBoolean()) message.put("application_id", bot);
        for (String list : List.of("mentions", "mention_roles", "attachments", "embeds", "components")) message.putArray(list);
        apply(message, body);
        messages.put(message.path("id").asText(), message);
        if (stored) history.get(channel).add(message);
        return message;
    }

    /** Applies the fields of a create or edit body that the stand-in keeps. */
    static void apply(ObjectNode message, JsonNode body) {
        if (body.has("content")) message.put("content", body.path("content").asText(""));
        if (body.has("embeds")) {
            ArrayNode embeds = message.putArray("embeds");
            for (JsonNode embed : body.path("embeds")) embeds.add(((ObjectNode) embed.deepCopy()).put("type", "rich"));
        }
        if (body.has("components")) {
            ArrayNode components = (ArrayNode) body.path("components").deepCopy();
            number(components, new int[] {0});
            message.set("components", components);
        }
        if (body.has("flags")) message.put("flags", body.path("flags").asInt() & ~(1 << 7) | message.path("flags").asInt() & 64);
    }

    private static void number(JsonNode components, int[] next) {
        for (JsonNode c : components) {
            if (!(c instanceof ObjectNode node)) continue;
            next[0]++;
            if (!node.has("id")) node.put("id", next[0]);
            number(node.path("components"), next);
            if (node.has("accessory")) number(JSON.createArrayNode().add(node.path("accessory")), next);
            if (node.has("component")) number(JSON.createArrayNode().add(node.path("component")), next);
        }
    }

    /** True when the component tree holds an enabled button with this custom id. */
    static boolean button(JsonNode components, String customId) {
        for (JsonNode c : components) {
            if (c.path("type").asInt() == 2 && c.path("custom_id").asText().equals(customId)
                    && !c.path("disabled").asBoolean()) return true;
            if (button(c.path("components"), customId)
                    || c.has("accessory") && button(JSON.createArrayNode().add(c.path("accessory")), customId)) return true;
        }
        return false;
    }
}
