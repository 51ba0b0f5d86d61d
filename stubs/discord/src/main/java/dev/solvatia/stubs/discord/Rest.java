// Part of the Discord stand-in (Discord's REST API and gateway on loopback, for tests and trials).
package dev.solvatia.stubs.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Discord's REST API v10 under /api/v10/: the routes the bot calls, answered from the guild's
 * state, with Discord's error codes. Interaction callbacks and webhook routes need no token, as on
 * Discord; everything else needs "Bot <token>".
 */
final class Rest extends Handler.Abstract {
    private static final String API = "/api/v10/";
    /** Discord's global limit: 50 requests per second per bot. */
    private static final int GLOBAL_LIMIT = 50;
    private static final String CODE_LETTERS = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final Guild guild;
    private final Interactions interactions;
    private final Gateway gateway;
    private final Output output;
    private final ArrayDeque<Long> recent = new ArrayDeque<>();
    private final SecureRandom random = new SecureRandom();
    private final StaffRoutes staff;

    /** A status and a JSON body, or no body for 204. */
    record Answer(int status, JsonNode body) {}

    /** Thrown by a route to answer with a Discord error. */
    static final class Failure extends Exception {
        final int status;
        final int code;

        Failure(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    Rest(Guild guild, Interactions interactions, Gateway gateway, Output output) {
        this.guild = guild;
        this.interactions = interactions;
        this.gateway = gateway;
        this.output = output;
        this.staff = new StaffRoutes(guild, gateway, output);
    }

    @Override public boolean handle(Request request, Response response, Callback callback) throws Exception {
        String path = request.getHttpURI().getDecodedPath();
        String query = request.getHttpURI().getQuery() == null ? "" : request.getHttpURI().getQuery();
        String text = Content.Source.asString(request, StandardCharsets.UTF_8);
        Answer answer;
        synchronized (guild) {
            staff.reason(request.getHeaders().get("X-Audit-Log-Reason"));
            answer = answer(request.getMethod(), path, query, text, request.getHeaders().get(HttpHeader.AUTHORIZATION));
        }
        response.setStatus(answer.status());
        if (answer.status() == 429)
            response.getHeaders().put("Retry-After", Integer.toString((int) Math.ceil(answer.body().path("retry_after").asDouble())));
        if (answer.body() == null) {
            callback.succeeded();
            return true;
        }
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json");
        Content.Sink.write(response, true, answer.body().toString(), callback);
        return true;
    }

    private Answer answer(String method, String path, String query, String text, String authorization) {
        if (!path.startsWith(API)) return error(new Failure(404, 0, "404: Not Found"));
        String route = path.substring(API.length());
        boolean open = route.startsWith("interactions/") || route.startsWith("webhooks/");
        if (!open && !("Bot " + guild.token).equals(authorization)) {
            output.print("[rest] 401 " + method + " /" + route + ": wrong token");
            return error(new Failure(401, 0, "401: Unauthorized"));
        }
        // This window counts every request, interaction callbacks and webhook routes included,
        // while Discord exempts interaction endpoints from the global limit; this stub also keeps
        // no per-route buckets and sends no X-RateLimit headers, which Discord sends on its
        // answers.
        long now = System.nanoTime();
        while (!recent.isEmpty() && now - recent.peekFirst() > 1_000_000_000L) recent.removeFirst();
        if (recent.size() >= GLOBAL_LIMIT) {
            double wait = Math.max(0.001, (1_000_000_000L - (now - recent.peekFirst())) / 1e9);
            output.print("[rest] 429 " + method + " /" + route);
            return new Answer(429, Guild.JSON.createObjectNode().put("message", "You are being rate limited.")
                    .put("retry_after", wait).put("global", true));
        }
        recent.addLast(now);
        try {
            JsonNode body = text.isEmpty() ? Guild.JSON.createObjectNode() : Guild.JSON.readTree(text);
            return route(method, route, query, body);
        } catch (Failure failure) {
            output.print("[rest] " + failure.status + " " + method + " /" + route + ": " + failure.getMessage());
            return error(failure);
        } catch (Exception e) {
            // Any other exception, unreadable JSON included, becomes 50035 with only a message and
            // code, while Discord's Invalid Form Body answer also lists the failing fields under
            // "errors".
            return error(new Failure(400, 50035, "Invalid Form Body"));
        }
    }

    private static Answer error(Failure failure) {
        return new Answer(failure.status, Guild.JSON.createObjectNode().put("message", failure.getMessage()).put("code", failure.code));
    }

    private Answer route(String method, String route, String query, JsonNode body) throws Failure {
        Matcher m;
        if (method.equals("GET") && route.equals("users/@me"))
            return ok(guild.users.get(guild.bot).deepCopy().put("verified", true).put("mfa_enabled", false).put("flags", 0));
        Answer staffAnswer = staff.route(method, route, body);
        if (staffAnswer != null) return staffAnswer;
        if ((m = match("applications/(\\d+)/guilds/(\\d+)/commands(?:/(\\d+))?", route)) != null) {
            if (!m.group(1).equals(guild.bot)) throw new Failure(403, 50001, "Missing Access");
            knownGuild(m.group(2));
            return commands(method, m.group(3), body);
        }
        // Interactions never expire in this stub: Discord rejects a first callback that comes
        // later than three seconds after the interaction and a token older than fifteen minutes,
        // while here both are accepted at any later time.
        if (method.equals("POST") && (m = match("interactions/(\\d+)/([^/]+)/callback", route)) != null)
            return callback(m.group(1), m.group(2), body);
        if ((m = match("webhooks/(\\d+)/([^/]+)/messages/@original", route)) != null && method.equals("PATCH"))
            return editOriginal(m.group(2), body);
        if (method.equals("POST") && (m = match("webhooks/(\\d+)/([^/]+)", route)) != null)
            return execute(m.group(1), m.group(2), body);
        if ((m = match("channels/(\\d+)(/.*)?", route)) != null) {
            String channel = m.group(1);
            if (!guild.channels.containsKey(channel)) throw new Failure(404, 10003, "Unknown Channel");
            if ((guild.permissions(guild.bot, channel) & Guild.VIEW) == 0) throw new Failure(403, 50001, "Missing Access");
            return channel(method, channel, m.group(2) == null ? "" : m.group(2), query, body);
        }
        if ((m = match("guilds/(\\d+)(/.*)?", route)) != null) {
            knownGuild(m.group(1));
            String rest = m.group(2) == null ? "" : m.group(2);
            if (method.equals("GET") && rest.isEmpty()) return ok(guild.rest());
            if (method.equals("GET") && rest.equals("/roles")) {
                ArrayNode roles = Guild.JSON.createArrayNode();
                guild.roles.values().forEach(r -> roles.add(r.deepCopy()));
                return ok(roles);
            }
            if (method.equals("GET") && (m = match("/members/(\\d+)", rest)) != null) {
                if (!guild.members.containsKey(m.group(1))) throw new Failure(404, 10007, "Unknown Member");
                return ok(guild.member(m.group(1), true));
            }
            if ((method.equals("PUT") || method.equals("DELETE")) && (m = match("/members/(\\d+)/roles/(\\d+)", rest)) != null)
                return memberRole(m.group(1), m.group(2), method.equals("PUT"));
        }
        throw new Failure(404, 0, "404: Not Found");
    }

    private void knownGuild(String id) throws Failure {
        if (!id.equals(guild.id)) throw new Failure(404, 10004, "Unknown Guild");
    }

    /** Lists, upserts by name and deletes the guild's commands. */
    private Answer commands(String method, String id, JsonNode body) throws Failure {
        if (method.equals("GET") && id == null) {
            ArrayNode list = Guild.JSON.createArrayNode();
            guild.commands.values().forEach(c -> list.add(c.deepCopy()));
            return ok(list);
        }
        if (method.equals("POST") && id == null) {
            String name = body.path("name").asText();
            int type = body.path("type").asInt(1);
            // Only the name and its letter case are checked; Discord also requires a description
            // of 1 to 100 characters for chat input commands (type 1), which this stub accepts
            // empty.
            if (!name.matches("[-_\\p{L}\\p{N}]{1,32}") || type == 1 && !name.equals(name.toLowerCase()))
                throw new Failure(400, 50035, "Invalid Form Body");
            ObjectNode previous = guild.commands.values().stream()
                    .filter(c -> c.path("name").asText().equals(name) && c.path("type").asInt() == type).findFirst().orElse(null);
            ObjectNode command = Guild.JSON.createObjectNode()
                    .put("id", previous == null ? guild.snowflake() : previous.path("id").asText())
                    .put("application_id", guild.bot).put("guild_id", guild.id).put("name", name).put("type", type)
                    .put("description", body.path("description").asText("")).put("version", guild.snowflake())
                    .put("nsfw", body.path("nsfw").asBoolean());
            command.set("options", body.has("options") ? body.path("options").deepCopy() : Guild.JSON.createArrayNode());
            command.set("default_member_permissions", body.path("default_member_permissions").deepCopy());
            if (command.path("default_member_permissions").isMissingNode()) command.putNull("default_member_permissions");
            guild.commands.put(command.path("id").asText(), command);
            output.print("[commands] registered /" + name + " (" + command.path("id").asText() + ")");
            return new Answer(previous == null ? 201 : 200, command);
        }
        if (method.equals("DELETE") && id != null) {
            ObjectNode removed = guild.commands.remove(id);
            if (removed == null) throw new Failure(404, 10063, "Unknown application command");
            output.print("[commands] deleted /" + removed.path("name").asText() + " (" + id + ")");
            return new Answer(204, null);
        }
        // Fetching one command, editing one and the bulk overwrite, which Discord offers on these
        // routes, all end here with 405 in this stub.
        throw new Failure(405, 0, "405: Method Not Allowed");
    }

    /** Answers an interaction once: a reply, a deferral, a deferred update or a modal. */
    private Answer callback(String id, String token, JsonNode body) throws Failure {
        Interactions.Pending pending = interactions.byId.get(id);
        if (pending == null || !pending.token.equals(token)) throw new Failure(404, 10062, "Unknown interaction");
        if (pending.callback != 0) throw new Failure(400, 40060, "Interaction has already been acknowledged.");
        int type = body.path("type").asInt();
        JsonNode data = body.path("data");
        boolean ephemeral = (data.path("flags").asInt() & 64) != 0;
        String who = guild.userName(pending.user) + (ephemeral ? ", ephemeral" : "");
        int messageType = pending.type == 2 ? 20 : 0;
        switch (type) {
            case 4 -> {
                ObjectNode reply = guild.message(pending.channel, guild.bot, data, messageType, !ephemeral);
                pending.original = reply.path("id").asText();
                output.print("[reply " + who + " " + pending.original + "] " + Render.text(reply));
            }
            case 5 -> {
                // The deferred reply is a loading message until the bot edits it.
                ObjectNode loading = Guild.JSON.createObjectNode().put("flags", (ephemeral ? 64 : 0) | 1 << 7);
                ObjectNode reply = guild.message(pending.channel, guild.bot, loading, messageType, !ephemeral);
                reply.put("flags", loading.path("flags").asInt());
                pending.original = reply.path("id").asText();
                output.print("[deferred " + who + " " + pending.original + "]");
            }
            case 6, 7 -> {
                if (pending.source == null) throw new Failure(400, 40004, "Interaction has no message");
                pending.original = pending.source;
                if (type == 7) edited(guild.messages.get(pending.source), data, "[updated ");
            }
            case 9 -> {
                if (pending.type == 5) throw new Failure(400, 50035, "Invalid Form Body");
                interactions.modals.put(data.path("custom_id").asText(), new Interactions.Modal(pending.user, pending.channel, data.deepCopy()));
                output.print("[modal " + guild.userName(pending.user) + " " + data.path("custom_id").asText() + "] " + Render.text(data));
            }
            default -> throw new Failure(400, 50035, "Invalid Form Body");
        }
        pending.callback = type;
        return new Answer(204, null);
    }

    private Answer editOriginal(String token, JsonNode body) throws Failure {
        Interactions.Pending pending = interactions.byToken.get(token);
        if (pending == null || pending.original == null) throw new Failure(404, 10008, "Unknown Message");
        ObjectNode message = guild.messages.get(pending.original);
        return ok(edited(message, body, "[edited reply " + guild.userName(pending.user) + " "));
    }

    private ObjectNode edited(ObjectNode message, JsonNode body, String label) {
        Guild.apply(message, body);
        message.put("flags", message.path("flags").asInt() & ~(1 << 7));
        message.put("edited_timestamp", java.time.Instant.now().toString());
        output.print(label + message.path("id").asText() + "] " + Render.text(message));
        return message;
    }

    private Answer channel(String method, String channel, String rest, String query, JsonNode body) throws Failure {
        long allowed = guild.permissions(guild.bot, channel);
        Matcher m;
        if (rest.isEmpty() && method.equals("GET")) return ok(guild.channels.get(channel).deepCopy());
        if (rest.equals("/messages") && method.equals("POST")) {
            if ((allowed & Guild.SEND) == 0) throw new Failure(403, 50013, "Missing Permissions");
            if (Render.text(body).equals("(empty)")) throw new Failure(400, 50006, "Cannot send an empty message");
            ObjectNode message = guild.message(channel, guild.bot, body, 0, true);
            output.print("[sent " + guild.channelName(channel) + " " + message.path("id").asText() + "] " + Render.text(message));
            gateway.dispatch("MESSAGE_CREATE", message.deepCopy(), Gateway.GUILD_MESSAGES);
            return ok(message);
        }
        if (rest.equals("/messages") && method.equals("GET")) {
            if ((allowed & Guild.HISTORY) == 0) return ok(Guild.JSON.createArrayNode());
            int limit = 50;
            // Only limit is read; Discord's before, after and around paging parameters are
            // ignored, so this always returns the newest messages of the channel.
            Matcher l = Pattern.compile("(?:^|&)limit=(\\d+)").matcher(query);
            if (l.find()) limit = Math.max(1, Math.min(100, Integer.parseInt(l.group(1))));
            List<ObjectNode> all = guild.history.get(channel);
            ArrayNode list = Guild.JSON.createArrayNode();
            for (int i = all.size() - 1; i >= 0 && list.size() < limit; i--) list.add(all.get(i).deepCopy());
            return ok(list);
        }
        if ((m = match("/messages/(\\d+)", rest)) != null) {
            ObjectNode message = guild.messages.get(m.group(1));
            if (message == null || !guild.history.get(channel).contains(message)) throw new Failure(404, 10008, "Unknown Message");
            if (method.equals("GET")) {
                if ((allowed & Guild.HISTORY) == 0) throw new Failure(403, 50013, "Missing Permissions");
                return ok(message.deepCopy());
            }
            if (method.equals("PATCH")) {
                if (!message.path("author").path("id").asText().equals(guild.bot))
                    throw new Failure(403, 50005, "Cannot edit a message authored by another user");
                ObjectNode edited = edited(message, body, "[edited " + guild.channelName(channel) + " ");
                gateway.dispatch("MESSAGE_UPDATE", edited.deepCopy(), Gateway.GUILD_MESSAGES);
                return ok(edited);
            }
        }
        if (rest.equals("/invites") && method.equals("POST")) {
            if ((allowed & Guild.INVITE) == 0) throw new Failure(403, 50013, "Missing Permissions");
            return ok(invite(channel, body));
        }
        if (rest.equals("/webhooks")) return webhooks(method, channel, allowed, body);
        throw new Failure(404, 0, "404: Not Found");
    }

    /** Unless unique is asked for, an invite of the bot with the same settings is returned again. */
    private ObjectNode invite(String channel, JsonNode body) {
        int maxAge = body.path("max_age").asInt(86400);
        int maxUses = body.path("max_uses").asInt(0);
        boolean temporary = body.path("temporary").asBoolean();
        if (!body.path("unique").asBoolean()) for (ObjectNode invite : guild.invites.values())
            if (invite.path("channel").path("id").asText().equals(channel) && invite.path("max_age").asInt() == maxAge
                    && invite.path("max_uses").asInt() == maxUses && invite.path("temporary").asBoolean() == temporary)
                return invite.deepCopy();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
        ObjectNode invite = Guild.JSON.createObjectNode().put("code", code.toString()).put("type", 0)
                .put("max_age", maxAge).put("max_uses", maxUses).put("uses", 0).put("temporary", temporary)
                .put("created_at", java.time.Instant.now().toString());
        invite.putObject("channel").put("id", channel).put("type", 0).put("name", guild.channels.get(channel).path("name").asText());
        ObjectNode shown = invite.putObject("guild").put("id", guild.id).put("name", guild.name).putNull("icon")
                .putNull("splash").putNull("banner").putNull("description").putNull("vanity_url_code")
                .put("verification_level", 0).put("nsfw_level", 0);
        shown.putArray("features");
        invite.set("inviter", guild.users.get(guild.bot).deepCopy());
        guild.invites.put(code.toString(), invite);
        output.print("[invite] created https://discord.gg/" + code + " in " + guild.channelName(channel));
        return invite.deepCopy();
    }

    /**
     * Gives or takes one role, as Discord does: the bot needs Manage Roles and a higher role than
     * the one it changes, and integration roles and @everyone cannot be given.
     */
    private Answer memberRole(String user, String role, boolean add) throws Failure {
        if (!guild.members.containsKey(user)) throw new Failure(404, 10007, "Unknown Member");
        if (!guild.roles.containsKey(role) || role.equals(guild.id)) throw new Failure(404, 10011, "Unknown Role");
        int top = 0;
        for (JsonNode own : guild.members.get(guild.bot).path("roles")) top = Math.max(top, guild.roles.get(own.asText()).path("position").asInt());
        if ((guild.permissions(guild.bot, null) & MANAGE_ROLES) == 0 || guild.roles.get(role).path("position").asInt() >= top
                || guild.roles.get(role).path("managed").asBoolean()) throw new Failure(403, 50013, "Missing Permissions");
        ArrayNode roles = (ArrayNode) guild.members.get(user).path("roles");
        for (int i = roles.size() - 1; i >= 0; i--) if (roles.get(i).asText().equals(role)) roles.remove(i);
        if (add) roles.add(role);
        output.print("[role " + guild.userName(user) + " " + (add ? "+" : "-") + guild.roles.get(role).path("name").asText() + "]");
        gateway.dispatch("GUILD_MEMBER_UPDATE", guild.member(user, true).put("guild_id", guild.id), Gateway.GUILD_MEMBERS);
        return new Answer(204, null);
    }

    private static final long MANAGE_ROLES = 1L << 28;

    private static Matcher match(String pattern, String route) {
        Matcher m = Pattern.compile(pattern).matcher(route);
        return m.matches() ? m : null;
    }

    private static Answer ok(JsonNode body) { return new Answer(200, body); }

    // ---- Webhooks (chat in webhook mode) ----
    private static final long MANAGE_WEBHOOKS = 1L << 29;
    /** Every channel's webhooks by id, with their tokens. */
    private final java.util.Map<String, ObjectNode> webhooks = new java.util.LinkedHashMap<>();

    /** Lists a channel's webhooks or creates one; both need Manage Webhooks. */
    private Answer webhooks(String method, String channel, long allowed, JsonNode body) throws Failure {
        if ((allowed & MANAGE_WEBHOOKS) == 0) throw new Failure(403, 50013, "Missing Permissions");
        if (method.equals("GET")) {
            ArrayNode list = Guild.JSON.createArrayNode();
            webhooks.values().stream().filter(w -> w.path("channel_id").asText().equals(channel)).forEach(w -> list.add(w.deepCopy()));
            return ok(list);
        }
        String name = body.path("name").asText("").strip();
        if (!method.equals("POST") || name.isEmpty() || name.length() > 80) throw new Failure(400, 50035, "Invalid Form Body");
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 68; i++) token.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
        ObjectNode hook = Guild.JSON.createObjectNode().put("id", guild.snowflake()).put("type", 1).put("guild_id", guild.id)
                .put("channel_id", channel).put("name", name).putNull("avatar").put("token", token.toString())
                .put("application_id", guild.bot);
        hook.set("user", guild.users.get(guild.bot).deepCopy());
        webhooks.put(hook.path("id").asText(), hook);
        output.print("[webhook] created " + name + " in " + guild.channelName(channel));
        return ok(hook.deepCopy());
    }

    /** Posts through a webhook, under the name and avatar address the request gives, else the webhook's. */
    private Answer execute(String id, String token, JsonNode body) throws Failure {
        ObjectNode hook = webhooks.get(id);
        if (hook == null || !hook.path("token").asText().equals(token)) throw new Failure(404, 10015, "Unknown Webhook");
        if (Render.text(body).equals("(empty)")) throw new Failure(400, 50006, "Cannot send an empty message");
        String channel = hook.path("channel_id").asText();
        String name = body.path("username").asText(hook.path("name").asText());
        ObjectNode message = guild.message(channel, guild.bot, body, 0, true);
        message.set("author", Guild.user(id, name, true));
        message.put("webhook_id", id);
        output.print("[webhook " + guild.channelName(channel) + " " + message.path("id").asText() + " " + name
                + (body.path("avatar_url").isTextual() ? ", avatar " + body.path("avatar_url").asText() : "") + "] "
                + Render.text(message));
        gateway.dispatch("MESSAGE_CREATE", message.deepCopy(), Gateway.GUILD_MESSAGES);
        // Discord answers an execute without wait=true with 204 and no body; this stub always
        // returns the created message with 200.
        return ok(message);
    }
}
