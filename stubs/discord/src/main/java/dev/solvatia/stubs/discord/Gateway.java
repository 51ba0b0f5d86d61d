// Part of the Discord stand-in (Discord's REST API and gateway on loopback, for tests and trials).
package dev.solvatia.stubs.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

/**
 * The gateway: HELLO, IDENTIFY (token check, privileged intents), READY and GUILD_CREATE,
 * heartbeats, RESUME with replay, and dispatches filtered by each session's intents.
 */
final class Gateway {
    static final int GUILDS = 1, GUILD_MEMBERS = 1 << 1, GUILD_MESSAGES = 1 << 9, MESSAGE_CONTENT = 1 << 15;
    private static final int PRIVILEGED = GUILD_MEMBERS | 1 << 8 | MESSAGE_CONTENT;

    private final Guild guild;
    private final Output output;
    private final String url;
    private final Map<String, Identified> sessions = new ConcurrentHashMap<>();

    /** An identified session; it outlives its connection so that it can be resumed. */
    private static final class Identified {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final int intents;
        final ArrayDeque<ObjectNode> sent = new ArrayDeque<>();
        int sequence;
        Connection connection;

        Identified(int intents) { this.intents = intents; }
    }

    Gateway(Guild guild, Output output, String url) {
        this.guild = guild;
        this.output = output;
        this.url = url;
    }

    Session.Listener connection(boolean compressed) { return new Connection(compressed); }

    /** Sends a dispatch to every connected session whose intents include the needed one. */
    void dispatch(String type, ObjectNode data, int intent) {
        synchronized (guild) {
            for (Identified session : sessions.values()) {
                if (intent != 0 && (session.intents & intent) == 0) continue;
                ObjectNode shown = data;
                // Without Message Content, other users' messages arrive without their content.
                if (type.startsWith("MESSAGE_") && (session.intents & MESSAGE_CONTENT) == 0
                        && !data.path("author").path("id").asText().equals(guild.bot)) {
                    // Messages that mention the bot lose their content here too, whereas Discord
                    // still delivers content for messages that mention the app, as well as for the
                    // app's own messages.
                    shown = data.deepCopy().put("content", "");
                    shown.putArray("embeds");
                    shown.putArray("attachments");
                    shown.putArray("components");
                }
                ObjectNode payload = Guild.JSON.createObjectNode().put("op", 0).put("t", type).put("s", ++session.sequence);
                payload.set("d", shown);
                session.sent.addLast(payload);
                if (session.sent.size() > 256) session.sent.removeFirst();
                if (session.connection != null) session.connection.send(payload);
            }
        }
    }

    /** Closes every connection with 4000, as when Discord drops one; the sessions stay resumable. */
    void disconnect() {
        synchronized (guild) {
            for (Identified session : sessions.values())
                if (session.connection != null) session.connection.close(4000, "Unknown error");
        }
    }

    void stop() {
        synchronized (guild) {
            for (Identified session : sessions.values())
                if (session.connection != null) session.connection.close(1001, "Going away");
            sessions.clear();
        }
    }

    // Public, because Jetty reaches the listener methods through method handles.
    public final class Connection implements Session.Listener.AutoDemanding {
        private final boolean compressed;
        private final Deflater deflater = new Deflater();
        private Session socket;
        private Identified session;

        Connection(boolean compressed) { this.compressed = compressed; }

        /** Sends happen under the guild's monitor, then the connection's, always in that order. */
        @Override public void onWebSocketOpen(Session socket) {
            ObjectNode hello = Guild.JSON.createObjectNode().put("op", 10).putNull("s").putNull("t");
            hello.putObject("d").put("heartbeat_interval", 41250);
            synchronized (guild) {
                synchronized (this) { this.socket = socket; }
                send(hello);
            }
        }

        @Override public void onWebSocketText(String text) {
            JsonNode message;
            try {
                message = Guild.JSON.readTree(text);
            } catch (Exception e) {
                close(4002, "Decode error");
                return;
            }
            JsonNode d = message.path("d");
            synchronized (guild) {
                switch (message.path("op").asInt(-1)) {
                    case 1 -> send(Guild.JSON.createObjectNode().put("op", 11).putNull("d"));
                    case 2 -> identify(d);
                    case 6 -> resume(d);
                    // Presence updates and member requests change nothing here.
                    case 3, 8 -> { }
                    // Voice state updates (op 4) land here and close the connection with 4001,
                    // while Discord accepts them.
                    default -> close(4001, "Unknown opcode");
                }
            }
        }

        private void identify(JsonNode d) {
            if (session != null) { close(4005, "Already authenticated"); return; }
            int intents = d.path("intents").asInt();
            if (!d.path("token").asText().equals(guild.token)) {
                output.print("[gateway] refused a wrong token (close 4004)");
                close(4004, "Authentication failed.");
                return;
            }
            if (guild.refusePrivileged && (intents & PRIVILEGED) != 0) {
                output.print("[gateway] refused privileged intents " + intents + " (close 4014)");
                close(4014, "Disallowed intent(s).");
                return;
            }
            session = new Identified(intents);
            session.connection = this;
            sessions.put(session.id, session);
            output.print("[gateway] identified with intents " + intents);
            ObjectNode ready = Guild.JSON.createObjectNode().put("v", 10).put("session_id", session.id)
                    .put("resume_gateway_url", url).put("session_type", "normal");
            ready.set("user", guild.users.get(guild.bot).deepCopy().put("verified", true).put("mfa_enabled", false));
            ready.putArray("guilds").addObject().put("id", guild.id).put("unavailable", true);
            ready.putObject("application").put("id", guild.bot).put("flags", 0);
            ready.putArray("private_channels");
            ready.putArray("relationships");
            ready.putObject("user_settings");
            dispatchOwn("READY", ready);
            dispatchOwn("GUILD_CREATE", guild.create((intents & GUILD_MEMBERS) != 0));
        }

        /** A known session resumes and gets what it missed; anything else is invalid. */
        private void resume(JsonNode d) {
            Identified known = sessions.get(d.path("session_id").asText());
            if (known == null || !d.path("token").asText().equals(guild.token)) {
                send(Guild.JSON.createObjectNode().put("op", 9).put("d", false));
                return;
            }
            session = known;
            if (known.connection != null && known.connection != this) known.connection.close(4000, "Resumed elsewhere");
            known.connection = this;
            int seen = d.path("seq").asInt();
            for (ObjectNode payload : new ArrayList<>(known.sent)) if (payload.path("s").asInt() > seen) send(payload);
            ObjectNode resumed = Guild.JSON.createObjectNode();
            resumed.putArray("_trace");
            dispatchOwn("RESUMED", resumed);
            output.print("[gateway] resumed");
        }

        private void dispatchOwn(String type, ObjectNode data) {
            ObjectNode payload = Guild.JSON.createObjectNode().put("op", 0).put("t", type).put("s", ++session.sequence);
            payload.set("d", data);
            session.sent.addLast(payload);
            send(payload);
        }

        /**
         * zlib-stream: one deflate stream for the whole connection, each payload ending with a
         * sync flush (the 00 00 FF FF suffix the client waits for).
         */
        void send(JsonNode payload) {
            synchronized (this) {
                if (socket == null || !socket.isOpen()) return;
                byte[] text = payload.toString().getBytes(StandardCharsets.UTF_8);
                if (!compressed) {
                    socket.sendText(payload.toString(), Callback.NOOP);
                    return;
                }
                deflater.setInput(text);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH)) > 0) out.write(buffer, 0, n);
                socket.sendBinary(ByteBuffer.wrap(out.toByteArray()), Callback.NOOP);
            }
        }

        void close(int code, String reason) {
            synchronized (this) {
                if (socket != null && socket.isOpen()) socket.close(code, reason, Callback.NOOP);
            }
        }

        @Override public void onWebSocketClose(int code, String reason) {
            synchronized (guild) {
                if (session != null && session.connection == this) session.connection = null;
            }
            synchronized (this) {
                socket = null;
                deflater.end();
            }
        }

        @Override public void onWebSocketError(Throwable cause) { }
    }
}
