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
        StringBuilder text = new StringBuilder("## ").append(embed.getTitle());
        for (MessageEmbed.Field field : embed.getFields())
            text.append("\n**").append(field.getName()).append(":** ").append(field.getValue());
        // A timestamp tag shows the time in each reader's own time zone.
        if (embed.getTimestamp() != null)
            text.append("\n-# <t:").append(embed.getTimestamp().toEpochSecond()).append(":R>");
        return text(text.toString(), embed.getColorRaw());
    }
}
