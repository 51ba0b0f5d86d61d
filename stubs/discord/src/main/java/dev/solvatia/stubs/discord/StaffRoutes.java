// Part of the Discord stand-in (Discord's REST API and gateway on loopback, for tests and trials).
package dev.solvatia.stubs.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The REST routes of staff tools: direct messages, nicknames, bans and threads, with Discord's
 * permission and role hierarchy rules. Rest asks here first; null means the route is not one of these.
 */
final class StaffRoutes {
    private static final long BAN = 1L << 2, NICKNAMES = 1L << 27, MANAGE_THREADS = 1L << 34,
            PUBLIC_THREADS = 1L << 35, PRIVATE_THREADS = 1L << 36, SEND_IN_THREADS = 1L << 38;

    private final Guild guild;
    private final Gateway gateway;
    private final Output output;
    /** DM channel id to its recipient. */
    private final Map<String, String> dms = new LinkedHashMap<>();
    private final Map<String, ObjectNode> threads = new LinkedHashMap<>();
    /** The decoded X-Audit-Log-Reason of the request being answered, or null. */
    private String reason;

    StaffRoutes(Guild guild, Gateway gateway, Output output) {
        this.guild = guild;
        this.gateway = gateway;
        this.output = output;
    }

    void reason(String header) {
        reason = header == null ? null : URLDecoder.decode(header, StandardCharsets.UTF_8);
    }

    Rest.Answer route(String method, String route, JsonNode body) throws Rest.Failure {
        Matcher m;
        if (reason != null && reason.length() > 512) throw new Rest.Failure(400, 50035, "Invalid Form Body");
        if (method.equals("POST") && route.equals("users/@me/channels")) return dm(body.path("recipient_id").asText());
        if (method.equals("POST") && (m = match("channels/(\\d+)/messages", route)) != null && dms.containsKey(m.group(1)))
            return directMessage(m.group(1), body);
        if ((m = match("guilds/(\\d+)/(members|bans)/(\\d+)", route)) != null && m.group(1).equals(guild.id)) {
            if (method.equals("PATCH") && m.group(2).equals("members")) return nickname(m.group(3), body);
            if (method.equals("PUT") && m.group(2).equals("bans")) return ban(m.group(3));
        }
        if (method.equals("POST") && (m = match("channels/(\\d+)/threads", route)) != null
                && guild.channels.containsKey(m.group(1))) return open(m.group(1), body);
        if ((m = match("channels/(\\d+)(/messages)?", route)) != null && threads.containsKey(m.group(1))) {
            if (method.equals("POST") && m.group(2) != null) return post(threads.get(m.group(1)), body);
            if (method.equals("PATCH") && m.group(2) == null) return update(threads.get(m.group(1)), body);
        }
        return null;
    }

    /** Opens (or reopens) the DM channel with a known user. */
    private Rest.Answer dm(String user) throws Rest.Failure {
        if (!guild.users.containsKey(user) || user.equals(guild.bot)) throw new Rest.Failure(400, 50035, "Invalid Form Body");
        String id = dms.entrySet().stream().filter(e -> e.getValue().equals(user)).map(Map.Entry::getKey).findFirst()
                .orElseGet(guild::snowflake);
        dms.put(id, user);
        guild.history.putIfAbsent(id, new ArrayList<>());
        ObjectNode channel = Guild.JSON.createObjectNode().put("id", id).put("type", 1).putNull("last_message_id").put("flags", 0);
        channel.putArray("recipients").add(guild.users.get(user).deepCopy());
        return new Rest.Answer(200, channel);
    }

    /** Discord refuses DMs to users who share no server with the bot. */
    private Rest.Answer directMessage(String channel, JsonNode body) throws Rest.Failure {
        String user = dms.get(channel);
        if (!guild.members.containsKey(user)) throw new Rest.Failure(403, 50007, "Cannot send messages to this user");
        ObjectNode message = guild.message(channel, guild.bot, body, 0, true);
        message.remove("guild_id");
        output.print("[dm " + guild.userName(user) + " " + message.path("id").asText() + "] " + Render.text(message));
        // Returns without dispatching anything, while Discord also sends the bot a MESSAGE_CREATE
        // for its own direct message when it has the Direct Messages intent.
        return new Rest.Answer(200, message);
    }

    private Rest.Answer nickname(String user, JsonNode body) throws Rest.Failure {
        if (!guild.members.containsKey(user)) throw new Rest.Failure(404, 10007, "Unknown Member");
        if ((guild.permissions(guild.bot, null) & NICKNAMES) == 0 || !above(user)) throw missing();
        String nick = body.path("nick").isNull() ? "" : body.path("nick").asText();
        if (nick.length() > 32) throw new Rest.Failure(400, 50035, "Invalid Form Body");
        ObjectNode member = guild.members.get(user);
        if (nick.isEmpty()) member.putNull("nick");
        else member.put("nick", nick);
        output.print("[nick " + guild.userName(user) + "] " + nick);
        gateway.dispatch("GUILD_MEMBER_UPDATE", guild.member(user, true).put("guild_id", guild.id), Gateway.GUILD_MEMBERS);
        return new Rest.Answer(200, guild.member(user, true));
    }

    /** Bans a user, member or not; a member is removed from the guild. */
    private Rest.Answer ban(String user) throws Rest.Failure {
        if (!guild.users.containsKey(user)) throw new Rest.Failure(404, 10013, "Unknown User");
        if ((guild.permissions(guild.bot, null) & BAN) == 0 || guild.members.containsKey(user) && !above(user)) throw missing();
        output.print("[ban " + guild.userName(user) + "] " + (reason == null ? "" : reason));
        // Only GUILD_MEMBER_REMOVE is dispatched, and only for a member. The request body is never
        // read, so delete_message_seconds removes no messages. Discord also sends GUILD_BAN_ADD
        // under the Guild Moderation intent, even for a non-member, and deletes the banned user's
        // recent messages when asked.
        if (guild.members.remove(user) != null) {
            ObjectNode data = Guild.JSON.createObjectNode().put("guild_id", guild.id);
            data.set("user", guild.users.get(user).deepCopy());
            gateway.dispatch("GUILD_MEMBER_REMOVE", data, Gateway.GUILD_MEMBERS);
        }
        return new Rest.Answer(204, null);
    }

    /** The bot outranks the user: not the owner, and the bot's highest role is higher. */
    private boolean above(String user) {
        return !user.equals(guild.owner) && rank(guild.bot) > rank(user);
    }

    private int rank(String user) {
        int best = 0;
        for (JsonNode role : guild.members.get(user).path("roles"))
            if (guild.roles.containsKey(role.asText())) best = Math.max(best, guild.roles.get(role.asText()).path("position").asInt());
        return best;
    }

    /** A thread without a starter message: type 12 is private, 11 public. */
    private Rest.Answer open(String parent, JsonNode body) throws Rest.Failure {
        int type = body.path("type").asInt(12);
        String name = body.path("name").asText();
        long allowed = guild.permissions(guild.bot, parent);
        if (type != 11 && type != 12 || name.isEmpty() || name.length() > 100) throw new Rest.Failure(400, 50035, "Invalid Form Body");
        if ((allowed & (type == 12 ? PRIVATE_THREADS : PUBLIC_THREADS)) == 0) throw missing();
        String now = Instant.now().toString();
        ObjectNode thread = Guild.JSON.createObjectNode().put("id", guild.snowflake()).put("type", type).put("guild_id", guild.id)
                .put("parent_id", parent).put("owner_id", guild.bot).put("name", name).put("flags", 0).putNull("last_message_id")
                .put("rate_limit_per_user", 0).put("message_count", 0).put("total_message_sent", 0).put("member_count", 1);
        // auto_archive_duration is fixed at 1440 and rate_limit_per_user at 0, whatever the body
        // asks, unlike Discord, which takes both from the request.
        thread.putObject("thread_metadata").put("archived", false).put("locked", false).put("auto_archive_duration", 1440)
                .put("archive_timestamp", now).put("create_timestamp", now).put("invitable", type == 12 && body.path("invitable").asBoolean(true));
        thread.putObject("member").put("id", thread.path("id").asText()).put("user_id", guild.bot).put("join_timestamp", now).put("flags", 0);
        threads.put(thread.path("id").asText(), thread);
        guild.history.put(thread.path("id").asText(), new ArrayList<>());
        output.print("[thread " + guild.channelName(parent) + " " + thread.path("id").asText() + (type == 12 ? " private" : " public")
                + (thread.path("thread_metadata").path("invitable").asBoolean() || type == 11 ? "" : ", not invitable") + "] " + name);
        gateway.dispatch("THREAD_CREATE", thread.deepCopy().put("newly_created", true), Gateway.GUILDS);
        return new Rest.Answer(201, thread.deepCopy());
    }

    /** Archived threads take no messages from bots that may not unarchive them; locked ones none. */
    private Rest.Answer post(ObjectNode thread, JsonNode body) throws Rest.Failure {
        JsonNode meta = thread.path("thread_metadata");
        if ((guild.permissions(guild.bot, thread.path("parent_id").asText()) & SEND_IN_THREADS) == 0) throw missing();
        if (meta.path("archived").asBoolean() || meta.path("locked").asBoolean()) throw new Rest.Failure(400, 50083, "Thread is archived");
        String id = thread.path("id").asText();
        ObjectNode message = guild.message(id, guild.bot, body, 0, true);
        // Only message_count grows here and total_message_sent stays 0, while Discord raises both
        // with each new message.
        thread.put("last_message_id", message.path("id").asText()).put("message_count", thread.path("message_count").asInt() + 1);
        output.print("[sent " + guild.channelName(thread.path("parent_id").asText()) + "/" + thread.path("name").asText() + " "
                + message.path("id").asText() + "] " + Render.text(message));
        gateway.dispatch("MESSAGE_CREATE", message.deepCopy(), Gateway.GUILD_MESSAGES);
        return new Rest.Answer(200, message);
    }

    /** Archives and locks; locking needs Manage Threads. */
    private Rest.Answer update(ObjectNode thread, JsonNode body) throws Rest.Failure {
        ObjectNode meta = (ObjectNode) thread.path("thread_metadata");
        if (body.has("locked") && (guild.permissions(guild.bot, thread.path("parent_id").asText()) & MANAGE_THREADS) == 0)
            throw missing();
        // Only archived and locked are applied. A name, slow mode or auto_archive_duration in the
        // body is ignored, while Discord's Modify Channel changes those on a thread as well.
        for (String field : new String[] {"archived", "locked"})
            if (body.has(field)) meta.put(field, body.path(field).asBoolean());
        meta.put("archive_timestamp", Instant.now().toString());
        output.print("[thread " + thread.path("name").asText() + " " + thread.path("id").asText() + "]"
                + (meta.path("archived").asBoolean() ? " archived" : "") + (meta.path("locked").asBoolean() ? " locked" : ""));
        gateway.dispatch("THREAD_UPDATE", thread.deepCopy(), Gateway.GUILDS);
        return new Rest.Answer(200, thread.deepCopy());
    }

    private static Rest.Failure missing() { return new Rest.Failure(403, 50013, "Missing Permissions"); }

    private static Matcher match(String pattern, String route) {
        Matcher m = Pattern.compile(pattern).matcher(route);
        return m.matches() ? m : null;
    }
}
