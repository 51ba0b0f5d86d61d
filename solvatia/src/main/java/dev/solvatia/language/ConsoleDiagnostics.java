/*
 * Produces console error text in English or Turkish. Templates come from the loaded messages when
 * possible. Otherwise they come from the en and tr message files in the jar, which the nested
 * holder loads once, on first use. The reason method walks a failure's cause chain and picks a
 * template for config file errors, invalid settings, slash-name collisions and timeouts.
 * detectLanguage reads the raw config files with a regex, so a language can be found even when
 * settings can't be parsed.
 */
package dev.solvatia.language;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.Configuration;
import dev.solvatia.config.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConsoleDiagnostics {
    private ConsoleDiagnostics() {}

    private static final class Bundled {
        /**
         * A missing resource makes requireNonNull throw a NullPointerException, which the
         * IOException catch does not handle, so the holder's initialisation fails.
         */
        static final Map<String, Map<String, Object>> TEXT = load();

        static Map<String, Map<String, Object>> load() {
            Map<String, Map<String, Object>> packs = new HashMap<>();
            for (String lang : List.of("en", "tr")) {
                try (InputStream in = ConsoleDiagnostics.class.getClassLoader().getResourceAsStream("messages_" + lang + ".yml")) {
                    packs.put(lang, Configuration.parse(new String(Objects.requireNonNull(in).readAllBytes(), StandardCharsets.UTF_8)));
                } catch (IOException failure) {
                    throw new IllegalStateException("Bundled diagnostics unavailable", failure);
                }
            }
            return Map.copyOf(packs);
        }
    }

    public static String detectLanguage(Path folder) {
        String global = scalar(read(folder.resolve("config.yml")), "^lang");
        // The key pattern matches language only when it is indented by exactly two spaces.
        String bot = scalar(read(folder.resolve("bot.yml")), "^  language");
        // The lang value in config.yml wins when it is en or tr, then the bot.yml language; auto,
        // absent or unreadable values fall through to en.
        return Set.of("en", "tr").contains(global) ? global : Set.of("en", "tr").contains(bot) ? bot : "en";
    }

    private static String read(Path file) {
        try {
            // A file over 262144 bytes, or one that cannot be read, counts as empty, so scalar
            // returns auto.
            return Files.size(file) <= 262_144 ? Files.readString(file) : "";
        } catch (IOException ignored) {
            return "";
        }
    }

    private static String scalar(String text, String key) {
        // Matches a whole line such as lang: "tr" # note, with optional quotes and an optional
        // trailing comment; a value other than en, tr or auto does not match.
        Matcher match = Pattern.compile("(?m)" + key + ":\\s*[\"']?(en|tr|auto)[\"']?\\s*(?:#.*)?$").matcher(text);
        return match.find() ? match.group(1) : "auto";
    }

    public static String language(SolvaTia plugin) {
        try {
            Settings settings = plugin.settings();
            if (settings != null) {
                return Messages.language(settings.language(), "auto", settings.botLanguage());
            }
        } catch (RuntimeException ignored) { }
        // When settings are null or throw, the language recorded by the plugin is used, and
        // anything other than tr becomes en.
        return "tr".equals(plugin.diagnosticLanguage()) ? "tr" : "en";
    }

    public static String text(SolvaTia plugin, String key, Map<String, String> values) {
        Messages messages = null;
        try {
            messages = plugin.messages();
        } catch (RuntimeException ignored) { }
        return text(messages, language(plugin), key, values);
    }

    public static String text(Messages messages, String language, String key, Map<String, String> values) {
        String lang = "tr".equals(language) ? "tr" : "en";
        String template = messages == null ? null : messages.get(false, lang, key);
        // A template equal to its own key counts as missing. The bundled pack is tried next, and
        // if that also lacks the key, the key itself becomes the text.
        if (template == null || template.equals(key)) {
            template = String.valueOf(Bundled.TEXT.get(lang).getOrDefault(key, key));
        }
        Matcher slots = Pattern.compile("\\{([a-z_]+)}").matcher(template);
        StringBuffer out = new StringBuffer();
        while (slots.find()) {
            // Each {name} slot gets its value through safeMinecraft, and a slot with no value
            // keeps its literal {name}. For example, {line} with line=3 becomes 3.
            slots.appendReplacement(out, Matcher.quoteReplacement(Messages.safeMinecraft(values.getOrDefault(slots.group(1), slots.group()))));
        }
        slots.appendTail(out);
        // Removes & and § colour and format codes such as &a or §l from the result.
        return out.toString().replaceAll("(?i)[&§][0-9a-fk-or]", "");
    }

    private static final Pattern FILE = Pattern.compile("(?:(?:discord/)?messages_(?:en|tr)|config|bot)\\.yml");
    private static final Pattern SETTING = Pattern.compile("Invalid (setting|message|file): ([a-zA-Z0-9_./:-]+)");

    public static String reason(SolvaTia plugin, Throwable failure) {
        List<Throwable> chain = new ArrayList<>();
        // Collects at most 16 causes and stops early at a cause already seen, so a cyclic chain
        // ends.
        for (Throwable at = failure; at != null && chain.size() < 16 && !chain.contains(at); at = at.getCause()) {
            chain.add(at);
        }
        String file = "";
        for (Throwable at : chain) {
            String message = at.getMessage();
            // File errors take precedence over all other checks. The first FileFailure, or the
            // first message starting with "Invalid file: ", gives the file name. The name falls
            // back to configuration when no known file name appears.
            if (at instanceof Configuration.FileFailure || message != null && message.startsWith("Invalid file: ")) {
                Matcher match = FILE.matcher(message == null ? "" : message);
                file = match.find() ? match.group() : "configuration";
                break;
            }
        }
        if (!file.isEmpty()) {
            String position = "";
            for (Throwable at : chain) {
                if (at instanceof Configuration.SyntaxFailure syntax && syntax.line() > 0) {
                    position = text(plugin, "error-config-position", Map.of("line", Integer.toString(syntax.line()), "column", Integer.toString(syntax.column())));
                    break;
                }
            }
            return text(plugin, "error-config-file", Map.of("file", file, "position", position));
        }
        for (Throwable at : chain) {
            String message = at.getMessage();
            Matcher setting = SETTING.matcher(message == null ? "" : message);
            // matches() needs the whole message in the Invalid form; "Invalid setting:
            // giveaways.channel" yields giveaways.channel. Checks run cause by cause, so the
            // outermost matching cause decides.
            if (setting.matches()) {
                return text(plugin, "error-config-setting", Map.of("setting", setting.group(2)));
            }
            if (message != null && message.startsWith("Unmanaged slash name collision")) {
                return text(plugin, "error-command-collision", Map.of());
            }
            if (at instanceof TimeoutException || at instanceof SocketTimeoutException) {
                return text(plugin, "error-timeout", Map.of());
            }
        }
        return text(plugin, "error-unexpected", Map.of());
    }
}
