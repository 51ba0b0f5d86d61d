/*
 * Builds the public panel as a Components V2 container tagged with MARKER, and wraps it as either
 * new-message or edit data. It also recognizes existing panels. card combines the rendered
 * heading, description and privacy text, an optional avatar thumbnail, and link, unlink and
 * account buttons. Both wrappers disable all mentions, and update also clears content and embeds
 * so an older message can be turned into the card. recognizable accepts a message from the given
 * author that has either the marked container with one of two exact button ID sets, or an embed
 * footer containing "dd:panel:v1".
 */
package dev.solvatia.discord;

import dev.solvatia.language.Messages;
import dev.solvatia.lib.jda.api.components.Component;
import dev.solvatia.lib.jda.api.components.actionrow.ActionRow;
import dev.solvatia.lib.jda.api.components.buttons.Button;
import dev.solvatia.lib.jda.api.components.container.Container;
import dev.solvatia.lib.jda.api.components.container.ContainerChildComponent;
import dev.solvatia.lib.jda.api.components.section.Section;
import dev.solvatia.lib.jda.api.components.separator.Separator;
import dev.solvatia.lib.jda.api.components.textdisplay.TextDisplay;
import dev.solvatia.lib.jda.api.components.thumbnail.Thumbnail;
import dev.solvatia.lib.jda.api.entities.Message;
import dev.solvatia.lib.jda.api.utils.messages.MessageCreateBuilder;
import dev.solvatia.lib.jda.api.utils.messages.MessageCreateData;
import dev.solvatia.lib.jda.api.utils.messages.MessageEditBuilder;
import dev.solvatia.lib.jda.api.utils.messages.MessageEditData;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Builds and recognizes the public panel. */
public final class PanelView {
    /**
     * Set as the container's unique ID by card and matched in recognizable. Changing it makes
     * existing panels unrecognizable.
     */
    public static final int MARKER = 0x445944;
    /**
     * Matches the three button IDs that card creates. The second set adds "dd:panel:brand", which
     * card never creates but recognizable still accepts.
     */
    private static final Set<String> BUTTONS = Set.of("dd:panel:link", "dd:panel:account", "dd:panel:unlink");
    private static final Set<String> LABELED_BUTTONS = Set.of(
            "dd:panel:brand", "dd:panel:link", "dd:panel:account", "dd:panel:unlink"
    );

    private PanelView() {
    }

    /** Creates the public panel card. */
    public static Container card(Messages messages, String language, String serverName, String avatar) {
        messages.validatePanel(serverName);
        String heading = messages.render(true, language, "panel-title", Map.of("server_name", serverName));
        String body = messages.get(true, language, "panel-description");
        String privacy = messages.get(true, language, "panel-privacy");
        // The "## " prefix renders the heading as a Markdown heading, and a blank line separates
        // the body from the privacy text.
        TextDisplay text = TextDisplay.of("## " + heading + "\n" + body + "\n\n" + privacy);
        // Without an avatar the text stands alone.
        ContainerChildComponent header = avatar != null && !avatar.isBlank()
                ? Section.of(Thumbnail.fromUrl(avatar).withDescription("Discord"), text)
                : text;
        return Container.of(
                        header,
                        Separator.createDivider(Separator.Spacing.SMALL), ActionRow.of(
                                Button.primary("dd:panel:link", messages.get(true, language, "link")),
                                Button.danger("dd:panel:unlink", messages.get(true, language, "unlink")),
                                Button.secondary("dd:panel:account", messages.get(true, language, "account-button"))
                        )
                )
                .withAccentColor(0xFF55FF)
                .withUniqueId(MARKER);
    }

    /** Converts the shared card to creation data. */
    public static MessageCreateData create(Container card) {
        // An empty allowed-mentions list stops names in the panel text from pinging anyone.
        return new MessageCreateBuilder().setComponents(card).useComponentsV2().setAllowedMentions(List.of()).build();
    }

    /** Converts the shared card to edit data. */
    public static MessageEditData update(Container card) {
        // Content is set to null and embeds to an empty list because a Components V2 message
        // cannot also carry content or embeds.
        return new MessageEditBuilder().setContent(null).setEmbeds(List.of()).setComponents(card).useComponentsV2().setAllowedMentions(List.of()).build();
    }

    /** Checks whether a message is a panel sent by the given author, including legacy embed panels. */
    public static boolean recognizable(Message message, String authorId) {
        if (!message.getAuthor().getId().equals(authorId)) {
            return false;
        }
        // Only top-level containers are checked for the marker.
        boolean card = message.getComponents().stream().anyMatch(component ->
                component.getType() == Component.Type.CONTAINER
                        && component.getUniqueId() == MARKER);
        Set<String> ids = new HashSet<>();
        // Button IDs are collected from the whole component tree into a set. Set equality means
        // any extra or missing button fails the match.
        message.getComponentTree().findAll(Button.class).forEach(button -> ids.add(button.getCustomId()));
        if (card && (ids.equals(BUTTONS) || ids.equals(LABELED_BUTTONS))) {
            return true;
        }
        // An embed footer containing "dd:panel:v1" is enough on its own, without any container or
        // buttons.
        return message.getEmbeds().stream().anyMatch(embed ->
                embed.getFooter() != null && embed.getFooter().getText() != null
                        && embed.getFooter().getText().contains("dd:panel:v1"));
    }
}
