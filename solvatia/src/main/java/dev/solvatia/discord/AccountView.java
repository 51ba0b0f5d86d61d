/*
 * Builds the text of a linked-account message and the card that asks a user to confirm unlinking.
 * details formats the link time in the configured zone, renders the "account" template, adds a
 * separate date line only when that template has no date placeholder, and then appends a role list
 * limited in length. confirmation renders the countdown text above a danger confirm button and a
 * success cancel button. The nonce is embedded in both button IDs, after a "dd:confirm:" or
 * "dd:cancel:" prefix.
 */
package dev.solvatia.discord;

import dev.solvatia.chat.ChatText;
import dev.solvatia.config.AccountSettings;
import dev.solvatia.language.Messages;
import dev.solvatia.lib.jda.api.components.actionrow.ActionRow;
import dev.solvatia.lib.jda.api.components.buttons.Button;
import dev.solvatia.lib.jda.api.components.container.Container;
import dev.solvatia.lib.jda.api.components.textdisplay.TextDisplay;
import dev.solvatia.storage.Store;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Renders linked accounts and unlink confirmations in Discord components. */
public final class AccountView {
    private AccountView() {
    }

    /** Creates an account message from stored link data, the Discord name and optional role names. */
    public static String details(
            Messages messages,
            String language,
            Store.Link link,
            String discord,
            AccountSettings settings,
            List<String> roleNames
    ) {
        // Only the exact code "tr" selects Turkish with a day-first pattern. Every other language
        // code, including unknown ones, falls back to English with a month-first pattern.
        Locale locale = language.equals("tr") ? Locale.forLanguageTag("tr-TR") : Locale.ENGLISH;
        String pattern = language.equals("tr") ? "d MMMM yyyy, HH:mm z" : "MMMM d, yyyy, HH:mm z";
        String date = DateTimeFormatter.ofPattern(pattern, locale).withZone(settings.zone()).format(link.linkedAt());
        String text = messages.render(true, language, "account", Map.of(
                "name", link.name(),
                "discord", discord,
                "date", date
        ));
        // The check runs against the raw template's placeholders, not the rendered text, so the
        // date is shown once whether or not the template includes it.
        if (!Messages.placeholders(messages.get(true, language, "account")).contains("date")) {
            text += "\n" + messages.render(true, language, "account-date", Map.of("date", date));
        }
        if (settings.showRoles() && !roleNames.isEmpty()) {
            StringBuilder roles = new StringBuilder();
            for (String role : roleNames) {
                // Each role name is reduced by ChatText.plain with a limit of 100 and then escaped
                // for Discord before its length is measured.
                String safe = Messages.safeDiscord(ChatText.plain(role, 100));
                // The +2 reserves room for the ", " separator. With 1,190 characters already
                // present and a 9-character role, 1,190 + 9 + 2 = 1,201 > 1,200 ends the loop, and
                // later roles are dropped even if they are shorter.
                if (roles.length() + safe.length() + 2 > 1_200) {
                    break;
                }
                if (!roles.isEmpty()) {
                    roles.append(", ");
                }
                roles.append(safe);
            }
            // If the first role alone exceeds the cap, nothing is collected and no roles line is
            // added.
            if (!roles.isEmpty()) {
                text += "\n" + messages.get(true, language, "account-roles") + " " + roles;
            }
        }
        // The message is rejected with an exception instead of being cut short, so callers must
        // handle overlong templates or role data.
        if (text.length() > 3_900) {
            throw new IllegalArgumentException("Account message too long");
        }
        return text;
    }

    /** Creates a destructive confirmation card. */
    public static Container confirmation(Messages messages, String language, String nonce, int seconds) {
        return Container.of(
                        TextDisplay.of(messages.render(true, language, "confirm", Map.of("seconds", Integer.toString(seconds)))),
                        ActionRow.of(
                                Button.danger("dd:confirm:" + nonce, messages.get(true, language, "confirm-button")),
                                Button.success("dd:cancel:" + nonce, messages.get(true, language, "cancel-button"))
                        )
                )
                .withAccentColor(0xED4245);
    }
}
