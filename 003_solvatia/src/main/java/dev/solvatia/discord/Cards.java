package dev.solvatia.discord;

import dev.solvatia.lib.jda.api.components.container.Container;
import dev.solvatia.lib.jda.api.components.textdisplay.TextDisplay;
import dev.solvatia.lib.jda.api.entities.MessageEmbed;

/** Components-v2 cards: a text in a container with an accent colour. */
public final class Cards {
    private Cards() {}

    public static Container text(String text, int color) {
        return Container.of(TextDisplay.of(text)).withAccentColor(color);
    }

    /** The embed's content as a card, so a card message can be edited with it. */
    public static Container of(MessageEmbed embed) {
        throw new UnsupportedOperationException("issue 14");
    }
}
