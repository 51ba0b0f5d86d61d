/*
 * Builds the help embed: a title, a description, and three fields for account, server and
 * community, and other commands, all taken from message keys.
 */
package dev.solvatia.discord;

import dev.solvatia.language.Messages;
import dev.solvatia.lib.jda.api.EmbedBuilder;
import dev.solvatia.lib.jda.api.entities.MessageEmbed;

/** Renders the help card. */
public final class HelpView {
    private HelpView() {
    }

    /** Creates a Discord embed describing account, server and other commands. */
    public static MessageEmbed card(Messages messages, String language, boolean panel) {
        return new EmbedBuilder()
                .setColor(0x5865F2)
                .setTitle(messages.get(true, language, "help-card-title"))
                .setDescription(messages.get(true, language, panel ? "help" : "commands-help"))
                .addField(
                        messages.get(true, language, "help-card-accounts"),
                        messages.get(true, language, "help-card-account-commands"),
                        false
                )
                .addField(
                        messages.get(true, language, "help-card-server"),
                        messages.get(true, language, "help-server") + "\n" + messages.get(true, language, "help-community"),
                        false
                )
                .addField(
                        messages.get(true, language, "help-card-other"),
                        messages.get(true, language, "help-card-other-commands"),
                        false
                )
                .build();
    }
}
