/*
 * Builds three informational embeds that share one colour: the online-player list from a
 * ServerInfo.PlayersSnapshot, the configured Java and Bedrock addresses, and the configured public
 * links. Each card falls back to a language-specific "empty" message when it has nothing to list.
 * Player names, address values and link names pass through Messages.safeDiscord before they are
 * shown.
 */
package dev.solvatia.discord;

import dev.solvatia.config.CommunitySettings;
import dev.solvatia.language.Messages;
import dev.solvatia.lib.jda.api.EmbedBuilder;
import dev.solvatia.lib.jda.api.entities.MessageEmbed;

import java.util.Map;
import java.util.stream.Collectors;

/** Builds administrator-configured community informational cards. */
public final class CommunityInfo {
    private CommunityInfo() {
    }

    /** Creates the online-player list from a captured snapshot. */
    public static MessageEmbed players(
            Messages messages,
            String language,
            ServerInfo.PlayersSnapshot snapshot
    ) {
        // Joining an empty name list yields an empty string, and that empty string selects the
        // fallback message below.
        String names = snapshot.names().stream().map(Messages::safeDiscord)
                .collect(Collectors.joining(", "));
        if (names.isEmpty()) {
            names = messages.get(true, language, "players-empty");
        }
        // capturePlayers keeps at most 100 names, so for 130 visible players the card lists 100
        // names and a "players-more" line with count 30. If the list is empty but online is above
        // zero, the empty message and the more line both appear.
        if (snapshot.online() > snapshot.names().size()) {
            names += "\n" + messages.render(true, language, "players-more", Map.of(
                    "count", Integer.toString(snapshot.online() - snapshot.names().size())
            ));
        }
        return new EmbedBuilder()
                .setColor(0x5865F2)
                .setTitle(messages.render(true, language, "players-title", Map.of("count", Integer.toString(snapshot.online()))))
                .setDescription(names)
                .build();
    }

    /** Creates a card listing configured Java and Bedrock addresses. */
    public static MessageEmbed addresses(Messages messages, String language, CommunitySettings settings) {
        EmbedBuilder builder = new EmbedBuilder()
                .setColor(0x5865F2)
                .setTitle(messages.get(true, language, "addresses-title"));
        // An empty configured address skips its field entirely rather than showing a blank value.
        if (!settings.javaAddress().isEmpty()) {
            builder.addField(messages.get(true, language, "address-java"), Messages.safeDiscord(settings.javaAddress()), false);
        }
        if (!settings.bedrockAddress().isEmpty()) {
            builder.addField(messages.get(true, language, "address-bedrock"), Messages.safeDiscord(settings.bedrockAddress()), false);
        }
        // No fields means neither address was configured, so the description carries the empty
        // message instead.
        if (builder.getFields().isEmpty()) {
            builder.setDescription(messages.get(true, language, "addresses-empty"));
        }
        return builder.build();
    }

    /** Creates a card listing administrator-approved public links. */
    public static MessageEmbed links(Messages messages, String language, CommunitySettings settings) {
        EmbedBuilder builder = new EmbedBuilder()
                .setColor(0x5865F2)
                .setTitle(messages.get(true, language, "links-title"));
        for (CommunitySettings.Link link : settings.links()) {
            // The link name is escaped, but the URL is only altered by replacing @, ( and ) with
            // their percent-encoded forms. Every other character of the URL is left exactly as
            // configured.
            builder.addField(Messages.safeDiscord(link.name()), link.url()
                            .replace("@", "%40")
                            .replace("(", "%28")
                            .replace(")", "%29"),
                    false);
        }
        // With an empty links list the loop adds nothing, and the empty message fills the
        // description.
        if (builder.getFields().isEmpty()) {
            builder.setDescription(messages.get(true, language, "links-empty"));
        }
        return builder.build();
    }
}
