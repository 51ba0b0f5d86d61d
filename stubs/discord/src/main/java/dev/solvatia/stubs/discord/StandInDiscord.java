// Part of the Discord stand-in (Discord's REST API and gateway on loopback, for tests and trials).
package dev.solvatia.stubs.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

/**
 * A Discord stand-in on 127.0.0.1: REST under /api/v10/ and the gateway at ws://127.0.0.1:port/,
 * one guild from a seed file. Input lines act as Discord users; the output shows what the bot
 * sends, edits and replies. {@link Main} runs it from the command line; tests use {@link #start}.
 */
public final class StandInDiscord {
    private final Guild guild;
    private final Output output;
    private final Interactions interactions;
    private final Server server;
    private Gateway gateway;

    private StandInDiscord(Guild guild, Output output) {
        this.guild = guild;
        this.output = output;
        this.interactions = new Interactions(guild);
        this.server = new Server(new InetSocketAddress("127.0.0.1", 0));
    }

    /** Starts a stand-in on the port (0 picks a free one) with the guild of the seed file. */
    public static StandInDiscord start(int port, Path seed) {
        return start(port, seed, System.out);
    }

    static StandInDiscord start(int port, Path seed, PrintStream out) {
        try {
            StandInDiscord discord = new StandInDiscord(new Guild(seed), new Output(out));
            ServerConnector connector = (ServerConnector) discord.server.getConnectors()[0];
            connector.setPort(port);
            // The gateway's own address is known only once the port is bound.
            WebSocketUpgradeHandler sockets = WebSocketUpgradeHandler.from(discord.server, container -> {
                container.setIdleTimeout(Duration.ofMinutes(5));
                container.setMaxTextMessageSize(1 << 20);
                container.addMapping("/", (request, response, callback) -> discord.gateway.connection(
                        String.valueOf(request.getHttpURI().getQuery()).contains("compress=zlib-stream")));
            });
            discord.server.setHandler(sockets);
            connector.open();
            discord.gateway = new Gateway(discord.guild, discord.output, "ws://127.0.0.1:" + connector.getLocalPort() + "/");
            sockets.setHandler(new Rest(discord.guild, discord.interactions, discord.gateway, discord.output));
            discord.server.start();
            discord.output.print("[discord] " + discord.guild.name + " on " + discord.url());
            return discord;
        } catch (Exception e) {
            throw new IllegalStateException("The Discord stand-in could not start", e);
        }
    }

    /** The base URL, such as http://127.0.0.1:8090, for SOLVATIA_DISCORD_URL. */
    public String url() {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** The number of output lines so far. */
    public int mark() { return output.size(); }

    /** The first output line at index from or later that contains the text; waits up to 15 s, then fails. */
    public String await(int from, String contains) { return output.await(from, contains); }

    public List<String> output() { return output.snapshot(); }

    public void stop() {
        gateway.stop();
        try {
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException("The Discord stand-in could not stop", e);
        }
    }

    /**
     * Handles one input line: say, slash, click, modal, join, leave, boost, role, permissions,
     * messages, disconnect or delete. A line that cannot be done prints why.
     */
    public void input(String line) {
        String[] w = line.strip().split(" +", 4);
        if (w[0].isEmpty()) return;
        synchronized (guild) {
            try {
                switch (w[0]) {
                    case "say" -> say(user(w, 1), channel(w, 2), rest(line, 3));
                    case "slash" -> slash(user(w, 1), channel(w, 2), line.strip().split(" +"));
                    case "click" -> click(user(w, 1), word(w, 2), word(w, 3));
                    case "modal" -> modal(user(w, 1), word(w, 2), line.strip().split(" +"));
                    case "join" -> join(word(w, 1));
                    case "leave" -> leave(member(w, 1));
                    case "boost" -> boost(member(w, 1), word(w, 2));
                    case "role" -> role(member(w, 1), word(w, 2));
                    case "permissions" -> permissions(word(w, 1), word(w, 2));
                    case "messages" -> messages(channel(w, 1));
                    case "disconnect" -> gateway.disconnect();
                    case "delete" -> delete(word(w, 1));
                    case "redeliver" -> redeliver(word(w, 1));
                    default -> throw new IllegalArgumentException("unknown input; use say, slash, click, modal, join, leave, "
                            + "boost, role, permissions, messages, disconnect, delete or redeliver");
                }
            } catch (IllegalArgumentException e) {
                output.print("[discord] " + e.getMessage());
            }
        }
    }

    private static String word(String[] w, int i) {
        if (w.length <= i) throw new IllegalArgumentException("missing argument " + i);
        return w[i];
    }

    private static String rest(String line, int skip) {
        String[] parts = line.strip().split(" +", skip + 1);
        if (parts.length <= skip) throw new IllegalArgumentException("missing text");
        return parts[skip];
    }

    private String user(String[] w, int i) {
        String user = member(w, i);
        // Other bots of a seed may act, so that the plugin's refusals of bots can be tried.
        if (user.equals(guild.bot)) throw new IllegalArgumentException("the bot cannot be played");
        return user;
    }

    private String member(String[] w, int i) {
        String user = guild.findUser(word(w, i));
        if (user == null || !guild.members.containsKey(user)) throw new IllegalArgumentException("no member " + w[i]);
        return user;
    }

    private String channel(String[] w, int i) {
        String channel = guild.findChannel(word(w, i));
        if (channel == null) throw new IllegalArgumentException("no channel " + w[i]);
        return channel;
    }

    /** A user's message; the user must be able to send in the channel. */
    private void say(String user, String channel, String text) {
        if ((guild.permissions(user, channel) & Guild.SEND) == 0) throw new IllegalArgumentException(
                guild.userName(user) + " cannot send in " + guild.channelName(channel));
        ObjectNode body = fields(channel, text);
        ObjectNode message = guild.message(channel, user, body, 0, true);
        message.setAll(body);
        output.print("[say " + guild.userName(user) + " " + guild.channelName(channel) + " " + message.path("id").asText() + "] " + text);
        ObjectNode dispatched = message.deepCopy();
        dispatched.set("member", guild.member(user, false));
        gateway.dispatch("MESSAGE_CREATE", dispatched, Gateway.GUILD_MESSAGES);
    }

    /** A registered chat command with string options as name=value. */
    private void slash(String user, String channel, String[] words) {
        String name = word(words, 3);
        // Any member may run any registered command in any channel here, unlike Discord, which
        // withholds a command from members who lack its default_member_permissions.
        ObjectNode command = guild.commands.values().stream().filter(c -> c.path("name").asText().equals(name))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no command /" + name));
        ObjectNode data = Guild.JSON.createObjectNode().put("id", command.path("id").asText()).put("name", name)
                .put("type", 1).put("guild_id", guild.id);
        ArrayNode options = data.putArray("options");
        for (int i = 4; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            if (pair.length < 2) throw new IllegalArgumentException("options are name=value");
            // Every option is sent as type 3 with a string value, and names are not checked
            // against the command's declared options or required ones. Discord gives each option
            // its declared type, such as a number for an integer option, and its client enforces
            // the declared options.
            options.addObject().put("name", pair[0]).put("type", 3).put("value", pair[1]);
        }
        interact(user, channel, 2, data, null, "/" + name);
    }

    /** A click on an enabled button of a message the user can see. */
    private void click(String user, String messageId, String button) {
        ObjectNode message = guild.messages.get(messageId);
        if (message == null) throw new IllegalArgumentException("no message " + messageId);
        if (!Guild.button(message.path("components"), button))
            throw new IllegalArgumentException("message " + messageId + " has no enabled button " + button);
        boolean ephemeral = (message.path("flags").asInt() & 64) != 0;
        String channel = message.path("channel_id").asText();
        if (ephemeral && interactions.byId.values().stream().noneMatch(p -> messageId.equals(p.original) && p.user.equals(user)))
            throw new IllegalArgumentException("message " + messageId + " is shown only to another user");
        ObjectNode data = Guild.JSON.createObjectNode().put("custom_id", button).put("component_type", 2);
        interact(user, channel, 3, data, messageId, button);
    }

    /** Submits a modal the bot opened for this user, once. */
    private void modal(String user, String id, String[] words) {
        Interactions.Modal modal = interactions.modals.get(id);
        if (modal == null || !modal.user().equals(user)) throw new IllegalArgumentException("no open modal " + id + " for " + guild.userName(user));
        interactions.modals.remove(id);
        ObjectNode data = Guild.JSON.createObjectNode().put("custom_id", id);
        ArrayNode rows = data.putArray("components");
        int next = 1;
        for (int i = 3; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            if (pair.length < 2) throw new IllegalArgumentException("fields are name=value");
            int label = next++;
            ObjectNode row = rows.addObject().put("type", 18).put("id", label);
            row.putObject("component").put("type", 4).put("id", next++).put("custom_id", pair[0]).put("value", pair[1]);
        }
        interact(user, modal.channel(), 5, data, null, id);
    }

    private void interact(String user, String channel, int type, ObjectNode data, String source, String what) {
        ObjectNode interaction = interactions.start(user, channel, type, data, source);
        output.print("[" + switch (type) { case 2 -> "slash"; case 3 -> "click"; default -> "modal submit"; } + " "
                + guild.userName(user) + " " + guild.channelName(channel) + " " + interaction.path("id").asText() + "] " + what);
        gateway.dispatch("INTERACTION_CREATE", interaction, 0);
    }

    /** A member joins; a name the guild has not seen becomes a new user. */
    private void join(String key) {
        String user = guild.findUser(key);
        if (user != null && guild.members.containsKey(user)) throw new IllegalArgumentException(key + " is already a member");
        if (user == null) {
            user = guild.snowflake();
            guild.users.put(user, Guild.user(user, key, false));
        }
        ObjectNode member = Guild.JSON.createObjectNode().putNull("nick").put("joined_at", Instant.now().toString())
                .putNull("premium_since").put("deaf", false).put("mute", false).put("flags", 0).put("pending", false)
                .putNull("avatar").putNull("communication_disabled_until");
        member.putArray("roles");
        guild.members.put(user, member);
        output.print("[join " + key + " " + user + "]");
        gateway.dispatch("GUILD_MEMBER_ADD", guild.member(user, true).put("guild_id", guild.id), Gateway.GUILD_MEMBERS);
    }

    private void leave(String user) {
        guild.members.remove(user);
        output.print("[leave " + guild.userName(user) + "]");
        ObjectNode data = Guild.JSON.createObjectNode().put("guild_id", guild.id);
        data.set("user", guild.users.get(user).deepCopy());
        gateway.dispatch("GUILD_MEMBER_REMOVE", data, Gateway.GUILD_MEMBERS);
    }

    private void boost(String user, String state) {
        if (!List.of("on", "off").contains(state)) throw new IllegalArgumentException("boost <user> on|off");
        ObjectNode member = guild.members.get(user);
        if (state.equals("on")) member.put("premium_since", Instant.now().toString());
        else member.putNull("premium_since");
        output.print("[boost " + guild.userName(user) + " " + state + "]");
        memberUpdate(user);
    }

    private void role(String user, String change) {
        String role = change.length() < 2 ? null : guild.findRole(change.substring(1));
        if (role == null || role.equals(guild.id) || !"+-".contains(change.substring(0, 1)))
            throw new IllegalArgumentException("role <user> +<role>|-<role>");
        ArrayNode roles = (ArrayNode) guild.members.get(user).path("roles");
        for (int i = roles.size() - 1; i >= 0; i--) if (roles.get(i).asText().equals(role)) roles.remove(i);
        if (change.startsWith("+")) roles.add(role);
        output.print("[role " + guild.userName(user) + " " + change + "]");
        memberUpdate(user);
    }

    /** Updates of the bot's own member need no intent, as on Discord. */
    private void memberUpdate(String user) {
        gateway.dispatch("GUILD_MEMBER_UPDATE", guild.member(user, true).put("guild_id", guild.id),
                user.equals(guild.bot) ? 0 : Gateway.GUILD_MEMBERS);
    }

    /** Sets a role's permissions (a decimal bit set), as an admin would in the server settings. */
    private void permissions(String key, String value) {
        String role = guild.findRole(key);
        if (role == null || !value.matches("\\d{1,20}")) throw new IllegalArgumentException("permissions <role> <decimal bits>");
        guild.roles.get(role).put("permissions", value);
        output.print("[permissions " + guild.roles.get(role).path("name").asText() + " " + value + "]");
        ObjectNode data = Guild.JSON.createObjectNode().put("guild_id", guild.id);
        data.set("role", guild.roles.get(role).deepCopy());
        gateway.dispatch("GUILD_ROLE_UPDATE", data, Gateway.GUILDS);
    }

    private void messages(String channel) {
        StringBuilder text = new StringBuilder("[messages " + guild.channelName(channel) + "]");
        for (JsonNode message : guild.history.get(channel))
            text.append('\n').append(message.path("id").asText()).append(' ')
                    .append(message.path("author").path("username").asText()).append(": ").append(Render.text(message).replace("\n", " / "));
        output.print(text.toString());
    }

    /** A moderator deletes a channel message, whoever wrote it. */
    private void delete(String id) {
        ObjectNode message = guild.messages.get(id);
        if (message == null || !guild.history.get(message.path("channel_id").asText()).remove(message))
            throw new IllegalArgumentException("no channel message " + id);
        guild.messages.remove(id);
        output.print("[delete " + id + "]");
        gateway.dispatch("MESSAGE_DELETE", Guild.JSON.createObjectNode().put("id", id)
                .put("channel_id", message.path("channel_id").asText()).put("guild_id", guild.id), Gateway.GUILD_MESSAGES);
    }

    /**
     * The said text, less the words that Discord carries as fields of the message: reply=&lt;message
     * id&gt; (a reply to it), file=&lt;url&gt; (an attachment; images and videos by extension) and
     * sticker=&lt;name&gt;.
     */
    private ObjectNode fields(String channel, String text) {
        ObjectNode body = Guild.JSON.createObjectNode();
        List<String> words = new java.util.ArrayList<>();
        for (String word : text.split(" ")) {
            String[] pair = word.split("=", 2);
            switch (pair.length < 2 ? "" : pair[0]) {
                case "reply" -> {
                    ObjectNode original = guild.messages.get(pair[1]);
                    if (original == null || !original.path("channel_id").asText().equals(channel))
                        throw new IllegalArgumentException("no message " + pair[1] + " in " + guild.channelName(channel));
                    body.put("type", 19).putObject("message_reference").put("type", 0).put("message_id", pair[1])
                            .put("channel_id", channel).put("guild_id", guild.id);
                    body.set("referenced_message", original.deepCopy());
                }
                case "file" -> {
                    String name = pair[1].substring(pair[1].lastIndexOf('/') + 1);
                    // Every attachment reports a size of 1024, and media files report 640 by 480,
                    // while Discord reports the file's real byte size and dimensions.
                    ObjectNode file = body.withArray("attachments").addObject().put("id", guild.snowflake())
                            .put("filename", name).put("size", 1024).put("url", pair[1]).put("proxy_url", pair[1]);
                    if (name.matches("(?i).+\\.(png|jpe?g|gif|webp|mp4|webm|mov)")) file.put("width", 640).put("height", 480);
                }
                // Each sticker gets a fresh snowflake and format_type 1, while Discord's sticker
                // items carry the sticker's own id and its actual format.
                case "sticker" -> body.withArray("sticker_items").addObject().put("id", guild.snowflake())
                        .put("name", pair[1]).put("format_type", 1);
                default -> words.add(word);
            }
        }
        return body.put("content", String.join(" ", words));
    }

    /** Delivers a stored user message once more, as a gateway may deliver an event twice. */
    private void redeliver(String id) {
        ObjectNode message = guild.messages.get(id);
        String author = message == null ? "" : message.path("author").path("id").asText();
        if (!guild.members.containsKey(author) || guild.users.get(author).path("bot").asBoolean())
            throw new IllegalArgumentException("no member message " + id);
        ObjectNode dispatched = message.deepCopy();
        dispatched.set("member", guild.member(author, false));
        output.print("[redeliver " + id + "]");
        gateway.dispatch("MESSAGE_CREATE", dispatched, Gateway.GUILD_MESSAGES);
    }
}
