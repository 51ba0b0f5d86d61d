package dev.solvatia.chat;

import dev.solvatia.language.Messages;
import dev.solvatia.lib.jda.api.utils.MarkdownSanitizer;

import java.awt.Color;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

/** Chat normalization and rendering helpers. */
public final class ChatText {
    /**
     * Slot names are lowercase letters and underscores only; any other braces in a template stay
     * literal.
     */
    private static final Pattern SLOT = Pattern.compile("\\{([a-z_]+)}");
    /** Hosts that serve Discord's own attachments and stickers. */
    private static final Set<String> MEDIA_HOSTS = Set.of("cdn.discordapp.com", "media.discordapp.net");

    /** One attachment or sticker of a Discord message; kind is image, video, file or sticker. */
    public record Attachment(String kind, String name, String url) {
    }

    /**
     * Strips color codes and invisible characters, collapses whitespace and caps the result at
     * limit code points, counting the ellipsis.
     */
    public static String plain(String text, int limit) {
        if (text == null) return "";
        // The &x&r&r&g&g&b&b form must go before the single-code pass, which would strip the pairs
        // and leave a stray "x".
        String value = text.replaceAll("(?i)[&§]x(?:[&§][0-9a-f]){6}", "")
                .replaceAll("(?i)[&§]#[0-9a-f]{6}", "")
                .replaceAll("(?i)[&§][0-9a-fk-or]", "")
                .replaceAll("[\\p{Cntrl}\\p{Cf}\\p{Zl}\\p{Zp}]", " ")
                .replace('\u00A7', ' ')
                .replaceAll("\\s+", " ").trim();
        // The limit is applied after normalization, so a null text or a limit of 0 or less always
        // yields an empty string.
        if (limit <= 0) return "";
        if (value.codePointCount(0, value.length()) > limit) {
            // This keeps limit - 1 code points to leave room for the ellipsis, and counting code
            // points keeps surrogate pairs intact.
            String cut = value.substring(0, value.offsetByCodePoints(0, limit - 1));
            int space = cut.lastIndexOf(' ');
            // Only backs off to a word boundary if that keeps at least a third of the cut. For
            // limit 10, "hello wonderful world" is cut to "hello won", the space at index 5 is at
            // least 3, so the result is "hello…".
            if (space >= Math.max(1, cut.length() / 3)) cut = cut.substring(0, space);
            value = cut.stripTrailing() + "…";
        }
        return value;
    }

    public static String discord(String template, String rank, String name, String message) {
        // Player text is escaped once, after final plaintext length limiting, then inserted as a value.
        String prefix = plain(rank, 64);
        // An empty rank drops the bold markers and the trailing space, so there is no stray "****"
        // before the name.
        Map<String, String> values = Map.of(
                "rank", prefix.isEmpty() ? "" : "**" + markdown(prefix) + "** ",
                "name", markdown(plain(name, 64)),
                "message", markdown(plain(message, 800)));
        return substitute(template, values);
    }

    private static String markdown(String value) {
        // Templates are raw Markdown, but every player-controlled value is literal.
        return Messages.safeDiscord(value).replaceAll("([#>+!()\\-])", "\\\\$1");
    }

    /** Fills {name} and {advancement}, escaped like event's values. */
    public static String advancement(String template, String name, String advancement) {
        return substitute(template, Map.of(
                "name", markdown(plain(name, 64)),
                "advancement", markdown(plain(advancement, 256))));
    }

    /** The name a webhook line is sent under: the rank, if any, then the player name; at most 80 characters. */
    public static String webhookName(String rank, String name) {
        String prefix = plain(rank, 64);
        return plain(prefix.isEmpty() ? name : prefix + " " + name, 80);
    }

    /** Fills {uuid} and {name} in the avatar address template. */
    public static String avatar(String template, UUID uuid, String name) {
        return substitute(template, Map.of("uuid", uuid.toString(),
                "name", URLEncoder.encode(name, StandardCharsets.UTF_8)));
    }

    /** A webhook line's text: the player's words only, Markdown taken literally. */
    public static String webhookBody(String clean) {
        return markdown(plain(clean, 800));
    }

    /** True only for an https address on Discord's media hosts. */
    public static boolean discordMedia(String url) {
        try {
            URI uri = new URI(url);
            return "https".equals(uri.getScheme()) && uri.getHost() != null && MEDIA_HOSTS.contains(uri.getHost());
        } catch (Exception invalid) {
            return false;
        }
    }

    /**
     * Appends one clickable label per item to the rendered line: the label for its kind, opening
     * its address, with the hover text and the item's name on hover.
     */
    public static void attachments(TextComponent render, List<Attachment> items, Function<String, String> label,
                                   String hover) {
        for (Attachment item : items) {
            render.addExtra(" ");
            TextComponent part = new TextComponent(plain(label.apply(item.kind()), 64));
            part.setColor(ChatColor.AQUA);
            part.setBold(false);
            part.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, item.url()));
            String name = plain(item.name(), 64);
            part.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new Text(name.isEmpty() ? hover : hover + "\n" + name)));
            render.addExtra(part);
        }
    }

    public static String event(String template, String name, String death) {
        return substitute(template, Map.of(
                "name", markdown(plain(name, 64)),
                "death", markdown(plain(death, 1200))));
    }

    /**
     * A single pass over the template. Unknown slots become empty, and quoteReplacement keeps "$"
     * and "\" in values literal. A value that contains "{name}" is not expanded again.
     */
    public static String substitute(String template, Map<String, String> values) {
        Matcher m = SLOT.matcher(template);
        StringBuffer out = new StringBuffer();
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(values.getOrDefault(m.group(1), "")));
        m.appendTail(out);
        return out.toString();
    }

    public static String reply(String author, String message) {
        String name = identity(author);
        // An empty or blank author means the message is not a reply, so only the body is returned.
        return name.isEmpty() ? body(message) : plain("↪ " + name + " — " + body(message), 800);
    }

    /** Message body as plain text with Discord Markdown stripped. */
    private static String body(String value) {
        // Limiting runs before sanitizing to bound the input. A second plain pass cleans up any
        // whitespace the sanitizer leaves and applies the cap again.
        return plain(MarkdownSanitizer.sanitize(plain(value, 800)), 800);
    }

    private static String identity(String value) {
        return plain(value, 64).replace("**", "");
    }

    /** Case-insensitive, word-bounded check whether the message mentions the name. */
    public static boolean names(String message, String name) {
        // The lookarounds use ASCII word characters. Because of (?i), "Steve" matches in "hi
        // steve!" but not in "steve2".
        return name != null && !name.isBlank()
                && Pattern.compile("(?i)(?<![a-z0-9_])" + Pattern.quote(name) + "(?![a-z0-9_])")
                        .matcher(message).find();
    }

    public static TextComponent minecraft(String template, String role, int color, String name, String message) {
        return minecraft(template, role, color, name, message, "");
    }

    public static TextComponent minecraft(String template, String role, int color, String name, String message,
                                          String replyAuthor) {
        // Layout/style comes from the template; user-controlled values are inserted as plain text only.
        // The role prefix is drawn in the role color.
        Map<String, String> values = Map.of("role", identity(role),
                "name", identity(name), "message", reply(replyAuthor, message));
        TextComponent result = new TextComponent();
        Matcher slots = SLOT.matcher(template);
        int end = 0;
        // This tracks the last legacy color in the template, so a value takes the color of the
        // text just before its slot.
        ChatColor current = ChatColor.WHITE;
        while (slots.find()) {
            String literal = template.substring(end, slots.start()).replaceAll("[\\r\\n]", " ");
            for (BaseComponent part : TextComponent.fromLegacyText(current + ChatColor.translateAlternateColorCodes('&', literal))) {
                part.setBold(false); // Admin &l must not affect or leak past chat formatting
                result.addExtra(part);
                current = part.getColor();
            }
            String value = values.getOrDefault(slots.group(1), "");
            if (slots.group(1).equals("role") && !value.isEmpty()) value = value + " "; // separator, not identity data
            TextComponent part = new TextComponent(value);
            part.setBold(false);
            // Only the role slot uses the role color; every other value inherits the surrounding
            // template color.
            part.setColor(slots.group(1).equals("role") ? readableColor(color) : current);
            result.addExtra(part);
            end = slots.end();
        }
        for (BaseComponent part : TextComponent.fromLegacyText(
                current + ChatColor.translateAlternateColorCodes('&', template.substring(end)))) {
            part.setBold(false);
            result.addExtra(part);
        }
        return result;
    }

    public static ChatColor readableColor(int rgb) {
        // A color of 0 is shown as gray rather than black. The mask drops any alpha bits:
        // 0xFF3498DB becomes 0x3498DB.
        return rgb == 0 ? ChatColor.GRAY : ChatColor.of(new Color(rgb & 0xFFFFFF));
    }
}
