/*
 * Builds the Discord component containers for giveaways. These are the public card, with the
 * prize, the winners or winner count, a relative end time and enter and leave buttons; a leave
 * confirmation; and a one-line reply. All wording comes from the caller's Text renderer, so the
 * class holds no state and chooses no language itself.
 */
package dev.solvatia.giveaway;

import dev.solvatia.lib.jda.api.components.actionrow.ActionRow;
import dev.solvatia.lib.jda.api.components.buttons.Button;
import dev.solvatia.lib.jda.api.components.container.Container;
import dev.solvatia.lib.jda.api.components.separator.Separator;
import dev.solvatia.lib.jda.api.components.textdisplay.TextDisplay;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GiveawayView {
    private GiveawayView() {}
    public static Container card(Text text, GiveawayStore.Giveaway g, List<GiveawayStore.Winner> winners) {
        String key = g.state().equals("DRAWN") ? "giveaway-drawn" : g.state().equals("CANCELLED") ? "giveaway-cancelled" : "giveaway-open";
        // For a drawn giveaway the winners placeholder gets the winner names joined with commas,
        // or the no-winners text when the list is empty; in any other state it gets the configured
        // winner count.
        String names = winners.isEmpty() ? text.render("giveaway-no-winners", Map.of()) : String.join(", ", winners.stream().map(GiveawayStore.Winner::name).toList());
        // Unique placeholder so the Discord timestamp tag is inserted after rendering
        String marker = "DDTIME" + UUID.randomUUID().toString().replace("-", "");
        // The end time is in milliseconds and is floor-divided to seconds for the relative
        // timestamp tag, with 0 as the lowest value: endsAt 90500 gives <t:90:R>, and a negative
        // value gives <t:0:R>.
        String body = text.render(key, Map.of("prize", g.prize(), "winners", g.state().equals("DRAWN") ? names : Integer.toString(g.winnerCount()), "ends", marker))
                .replace(marker, "<t:" + Math.max(0, Math.floorDiv(g.endsAt(), 1000)) + ":R>");
        // Both buttons stay clickable only in ACTIVE or DRAFT; DRAWN, CANCELLED and any other
        // state disable them.
        boolean disabled = !g.state().equals("ACTIVE") && !g.state().equals("DRAFT");
        // Button ids dd:giveaway:<id> and dd:giveaway:leave:<id> carry the giveaway id back on
        // click. Cancelled cards get a grey accent and all others the blurple one.
        return Container.of(
                TextDisplay.of("## " + text.render("giveaway-title", Map.of()) + "\n" + body),
                Separator.createDivider(Separator.Spacing.SMALL),
                ActionRow.of(
                        Button.primary("dd:giveaway:" + g.id(), text.render("giveaway-enter", Map.of())).withDisabled(disabled),
                        Button.danger("dd:giveaway:leave:" + g.id(), text.render("giveaway-leave", Map.of())).withDisabled(disabled))
        ).withAccentColor(g.state().equals("CANCELLED") ? 0xAAAAAA : 0x5865F2);
    }
    /**
     * The same token ends both button ids, so a click on either one can be matched to this
     * confirmation.
     */
    public static Container confirmation(Text text, String token) {
        return Container.of(
                TextDisplay.of(text.render("giveaway-leave-confirm", Map.of())),
                ActionRow.of(
                        Button.danger("dd:giveaway:confirm:" + token, text.render("giveaway-leave", Map.of())),
                        Button.success("dd:giveaway:cancel:" + token, text.render("giveaway-leave-cancel", Map.of()))))
                .withAccentColor(0xED4245);
    }
    public static Container reply(Text text, String key) {
        return Container.of(TextDisplay.of(text.render(key, Map.of()))).withAccentColor(0x5865F2);
    }
    @FunctionalInterface public interface Text { String render(String key, Map<String, String> values); }
}
