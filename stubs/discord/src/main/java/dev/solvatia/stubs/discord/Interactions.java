// Part of the Discord stand-in (Discord's REST API and gateway on loopback, for tests and trials).
package dev.solvatia.stubs.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Interactions users start, their callbacks and original responses, and the modals the bot opened. */
final class Interactions {
    /** One interaction; callback is the type of its answer, 0 until it is answered. */
    static final class Pending {
        final String id;
        final String token = UUID.randomUUID().toString().replace("-", "");
        final String user;
        final String channel;
        final int type;
        /** The message a component was clicked on, or null. */
        final String source;
        int callback;
        String original;

        Pending(String id, String user, String channel, int type, String source) {
            this.id = id;
            this.user = user;
            this.channel = channel;
            this.type = type;
            this.source = source;
        }
    }

    /** A modal the bot opened for a user, submitted at most once. */
    record Modal(String user, String channel, JsonNode body) {}

    final Map<String, Pending> byId = new LinkedHashMap<>();
    final Map<String, Pending> byToken = new LinkedHashMap<>();
    final Map<String, Modal> modals = new LinkedHashMap<>();
    private final Guild guild;

    Interactions(Guild guild) {
        this.guild = guild;
    }

    /** A new interaction as INTERACTION_CREATE carries it, with the member's permissions in the channel. */
    ObjectNode start(String user, String channel, int type, ObjectNode data, String source) {
        Pending pending = new Pending(guild.snowflake(), user, channel, type, source);
        byId.put(pending.id, pending);
        byToken.put(pending.token, pending);
        ObjectNode member = guild.member(user, true)
                .put("permissions", Long.toUnsignedString(guild.permissions(user, channel)));
        ObjectNode interaction = Guild.JSON.createObjectNode().put("id", pending.id).put("application_id", guild.bot)
                .put("type", type).put("token", pending.token).put("version", 1).put("guild_id", guild.id)
                .put("channel_id", channel).put("locale", "en-US").put("guild_locale", "en-US").put("context", 0)
                .put("app_permissions", Long.toUnsignedString(guild.permissions(guild.bot, channel)));
        interaction.putObject("guild").put("id", guild.id).put("locale", "en-US").putArray("features");
        interaction.set("channel", guild.channels.get(channel).deepCopy());
        interaction.set("member", member);
        interaction.set("data", data);
        interaction.putObject("authorizing_integration_owners").put("0", guild.id);
        interaction.putArray("entitlements");
        if (source != null) interaction.set("message", guild.messages.get(source).deepCopy());
        return interaction;
    }
}
