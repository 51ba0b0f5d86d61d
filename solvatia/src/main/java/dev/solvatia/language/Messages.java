/*
 * Builds the message text for two surfaces, in-game (prefix "") and Discord (prefix "discord/"),
 * each in English and Turkish. load reads the user files from a folder and lets upgradeDefaults
 * migrate known old default values in place. It then checks every bundled key for length and
 * placeholders and stores four immutable packs. At run time get looks up raw text and render fills
 * {placeholders} with escaped values; validatePanel is a further check of rendered Discord texts
 * against size limits.
 */
package dev.solvatia.language;

import dev.solvatia.config.Configuration;
import dev.solvatia.discord.HelpView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Messages {
    /**
     * Keyed "en", "tr", "discord/en" and "discord/tr"; each inner map holds only keys present in
     * the bundled English file.
     */
    private final Map<String, Map<String, String>> packs;
    /**
     * Entries look like "discord/messages_tr.yml:help", for bundled keys the user file still
     * lacked after upgradeDefaults ran, so keys that migration added are not listed.
     */
    private final Set<String> missing;

    private Messages(Map<String, Map<String, String>> packs, Set<String> missing) {
        this.packs = Map.copyOf(packs);
        this.missing = Set.copyOf(missing);
    }

    public Set<String> missing() { return missing; }

    /**
     * True when upgradeDefaults should add this key from the defaults if the user file lacks it. A
     * key matches either an exact name or one of the prefixes, so "help-card-title" matches
     * through "help-card-".
     */
    public static boolean releaseKey(String key) {
        if (key.startsWith("chat-compatibility-") || Set.of("account-date", "account-roles", "copy-code-hint", "confirm-click-hint", "invite-click-hint", "help-admin-topics", "help-bot-language", "invite-auto-unavailable").contains(key)) return true;
        return List.of("error-", "chat-personal-", "chat-already-", "chat-enabled", "chat-disabled", "setting-unchanged", "help-prefix", "help-bot-guild", "help-topic-", "setup-", "startup-", "help-page", "help-card-", "giveaway-", "players-", "addresses-", "address-", "links-", "notice-", "help-chat-", "help-announce", "help-giveaway-").stream().anyMatch(key::startsWith) || Set.of("slash-players", "slash-ip", "slash-links", "help-community", "server-started", "information-channel-only", "link-welcome", "community-notice", "report-saved", "validation-result", "setup-guide", "reward-preview", "help-maintenance", "help-restart-notice", "help-support-report", "help-config-validate", "help-translations-validate", "help-setup", "help-rewards-preview").contains(key);
    }
	/**
	 * Throws IllegalArgumentException naming the offending file on the first failed check. Because
	 * get falls back to the key itself, an absent key is tested as its own name rather than as an
	 * empty string.
	 */
	public void validatePanel(String serverName) {
		for (String lang : List.of("en", "tr")) {
			try {
				// Both variants of the help card are built so any limit that HelpView enforces is
				// hit here rather than when a user opens help.
				HelpView.card(this, lang, true); HelpView.card(this, lang, false);
			} catch (IllegalArgumentException invalid) {
				throw new IllegalArgumentException("Invalid message: discord/messages_" + lang + ".yml:help-card");
			}
			String serverTitle = render(true, lang, "server-info-title", Map.of("server_name", serverName));
			// The help reply is checked as the longer of "help" and "commands-help", plus 2
			// characters, plus "help-server", against a 2000-character total.
			if (serverTitle.isBlank() || serverTitle.length() > 256 || get(true, lang, "server-info-players").isBlank() || get(true, lang, "server-info-players").length() > 256 || get(true, lang, "server-info-version").isBlank() || get(true, lang, "server-info-version").length() > 256 || Math.max(get(true, lang, "help").length(), get(true, lang, "commands-help").length()) + 2 + get(true, lang, "help-server").length() > 2000) throw new IllegalArgumentException("Invalid server/help text: discord/messages_" + lang + ".yml");
			// Worst-case giveaway values. render escapes each "*" to "\*", so the 200-character
			// prize becomes 400 characters. The 20 winners, 20×32+19×2 = 678 characters, become
			// 20×64+38 = 1318.
			Map<String, String> giveawayBounds = Map.of("prize", "*".repeat(200), "winners", String.join(", ", Collections.nCopies(20, "*".repeat(32))), "ends", "x".repeat(48));
			for (String key : List.of("giveaway-open", "giveaway-drawn", "giveaway-cancelled")) {
				if (render(true, lang, key, giveawayBounds).length() > 4096) {
					throw new IllegalArgumentException("Invalid message: discord/messages_" + lang + ".yml:" + key);
				}
			}
			String title = render(true, lang, "panel-title", Map.of("server_name", serverName));
			String body = get(true, lang, "panel-description"), privacy = get(true, lang, "panel-privacy");
			// Panel title, description and privacy text must be non-blank, the title at most 256,
			// and the three together plus 6 extra characters at most 4000.
			if (title.isBlank() || body.isBlank() || privacy.isBlank() || title.length() > 256 || 6 + title.length() + body.length() + privacy.length() > 4000) throw new IllegalArgumentException("Invalid panel text: discord/messages_" + lang + ".yml");
		}
	}

    /**
     * A global setting other than "auto" wins over everything. Otherwise a per-user preference
     * other than null or "auto" wins. Failing both, the locale decides: "tr", "TR", "tr_TR" and
     * "tr-CY" give "tr", while "trk" or null give "en".
     */
    public static String language(String global, String preference, String locale) {
        if (!global.equals("auto")) return global;
        if (preference != null && !preference.equals("auto")) return preference;
        return locale != null && locale.toLowerCase(Locale.ROOT).matches("tr([_-].*)?") ? "tr" : "en";
    }

    /**
     * A key absent from the pack returns the key itself, so a lookup never yields null for en or
     * tr.
     */
    public String get(boolean discord, String lang, String key) {
        return packs.get((discord ? "discord/" : "") + lang).getOrDefault(key, key);
    }

    public String render(boolean discord, String lang, String key, Map<String, String> values) {
        String template = get(discord, lang, key);
        // Colour codes are converted before values are inserted, so an "&a" inside a
        // player-supplied value stays literal text.
        if (!discord) template = template.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
        Matcher m = Pattern.compile("\\{([a-z_]+)}").matcher(template);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // An unknown placeholder is kept as its own text but still escaped. On Discord an
            // unfilled "{server_name}" therefore comes out as "{server\_name}".
            String v = values.getOrDefault(m.group(1), m.group());
            v = discord ? safeDiscord(v) : safeMinecraft(v);
            // quoteReplacement stops "$" or "\" inside a value from being read as group references
            // by appendReplacement.
            m.appendReplacement(out, Matcher.quoteReplacement(v));
        }
        m.appendTail(out);
        return out.toString();
    }

    public static String safeMinecraft(String s) {
        // Removing "§" keeps a value from starting its own colour code; control characters such as
        // newlines become spaces.
        return s.replace("§", "").replaceAll("[\\p{Cntrl}]", " ");
    }

    public static String safeDiscord(String s) {
        // Backslashes are doubled first so the escapes added afterwards are not doubled again. "@"
        // gets a zero-width space so it cannot form a mention, and "<" becomes a look-alike so
        // mention and emoji syntax cannot start.
        return s.replace("\\", "\\\\").replace("@", "@\u200b").replace("`", "ˋ")
                .replace("*", "\\*").replace("_", "\\_").replace("~", "\\~")
                .replace("|", "\\|").replace("[", "\\[").replace("]", "\\]")
                .replace("<", "‹").replaceAll("[\\p{Cntrl}]", " ");
    }

    /**
     * Only lowercase letters and underscores form a name, and repeats collapse, so "{a} {a} {B}"
     * yields just "a".
     */
    public static Set<String> placeholders(String s) {
        Set<String> set = new HashSet<>();
        Matcher m = Pattern.compile("\\{([a-z_]+)}").matcher(s);
        while (m.find()) set.add(m.group(1));
        return set;
    }

    /**
     * Accepts a user value whose placeholder set equals that of the bundled English text. On
     * Discord an "account" text may instead use "name" plus any of "discord" and "date".
     * "already-linked" may use none. For "linked", "account" and "confirm", placeholders that
     * match the older release file are also accepted.
     */
    private static boolean compatible(String surface, String lang, String key, String value, String bundled) throws IOException {
        if (placeholders(value).equals(placeholders(bundled))) return true;
        if (!surface.isEmpty() && key.equals("account") && placeholders(value).contains("name") && Set.of("name", "discord", "date").containsAll(placeholders(value))) return true;
        if (key.equals("already-linked") && placeholders(value).isEmpty()) return true;
        if (!Set.of("linked", "account", "confirm").contains(key)) return false;
        try (InputStream in = Messages.class.getClassLoader().getResourceAsStream("legacy/release-101/" + surface + "messages_" + lang + ".yml")) {
            Object old = Configuration.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).get(key);
            return old instanceof String text && placeholders(value).equals(placeholders(text));
        }
    }

    /**
     * Reads the four user files in order in-game en, in-game tr, Discord en, Discord tr. Any
     * invalid entry aborts the whole load with an IOException naming file and key.
     */
    public static Messages load(Path folder) throws IOException {
        Map<String, Map<String, String>> packs = new HashMap<>();
        Set<String> missing = new HashSet<>();
        for (String surface : List.of("", "discord/")) for (String lang : List.of("en", "tr")) {
            String file = surface + "messages_" + lang + ".yml";
            // The bundled English file is the reference for both languages: it fixes the accepted
            // key set and the expected placeholders, and it supplies the fallback for absent keys.
            Map<String, Object> bundled; try (InputStream in = Messages.class.getClassLoader().getResourceAsStream(surface + "messages_en.yml")) { if (in == null) throw new IOException("Missing messages"); bundled = Configuration.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
            Map<String, Object> custom = new HashMap<>(Configuration.read(folder.resolve(file)));
            Map<String, String> result = new HashMap<>();
            // Migration runs before the key loop, so upgraded and newly added values are the ones
            // validated.
            upgradeDefaults(surface, lang, custom);
            for (Map.Entry<String, Object> entry : bundled.entrySet()) {
                if (!custom.containsKey(entry.getKey())) missing.add(file + ":" + entry.getKey());
                Object v = custom.getOrDefault(entry.getKey(), entry.getValue());
                // In-game texts may reach 4000 characters. Discord limits are chosen per key: 256
                // for titles, 45 for code-label and modal-title, 80 for button labels, 100 for
                // footer and any "slash-" key, 1600 for the listed prompts, 3500 otherwise.
                // "slash-ip" gets 100, "help" gets 1600.
                int max = 4000;
                if (!surface.isEmpty()) max = switch (entry.getKey()) {
                    case "panel-title", "giveaway-title", "players-title", "addresses-title", "links-title", "address-java", "address-bedrock", "players-more" -> 256;
                    case "code-label" -> 45;
                    case "link", "account-button", "unlink", "confirm-button", "cancel-button" -> 80;
                    case "giveaway-enter", "giveaway-leave", "giveaway-leave-cancel" -> 80;
                    case "modal-title" -> 45;
                    case "footer" -> 100;
                    default -> entry.getKey().startsWith("slash-") ? 100 : switch (entry.getKey()) {
                        case "help", "status", "private-prompt", "commands-prompt", "commands-help", "panel-disabled", "panel-missing", "console-prefix", "console-rejected", "console-result" -> 1600;
                        default -> 3500;
                    };
                };
                // A value must be a string within its limit and placeholder-compatible, and on
                // Discord the giveaway button labels must not be blank.
                if (v instanceof String s && s.length() <= max && (surface.isEmpty() || !Set.of("giveaway-enter", "giveaway-leave", "giveaway-leave-cancel").contains(entry.getKey()) || !s.isBlank()) && compatible(surface, lang, entry.getKey(), s, (String) entry.getValue())) {
                    result.put(entry.getKey(), s);
                } else {
                    throw new IOException("Invalid message: " + file + ":" + entry.getKey());
                }
            }
            packs.put(surface + lang, Map.copyOf(result));
        }
        return new Messages(packs, missing);
    }
	/**
	 * Rewrites the user's map in place so that values which still equal an earlier shipped default
	 * become the current default, while edited values are kept. Keys that later versions added are
	 * filled in.
	 */
	private static void upgradeDefaults(String surface, String lang, Map<String, Object> custom) throws IOException {
		try (InputStream stream = Messages.class.getClassLoader().getResourceAsStream(surface + "messages_" + lang + ".yml")) {
			if (stream == null) throw new IOException("Missing server messages");
			Map<String, Object> current = Configuration.parse(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
			List<String> keys = surface.isEmpty()
				? List.of("panel-disabled", "help-panel-enable", "help-panel-disable")
				: List.of("server-info-title", "server-info-players", "server-info-version", "slash-server", "help-server", "panel-disabled", "commands-prompt", "commands-help");
			// Newer keys come from the bundled file of the same language, not the English
			// reference, so a Turkish file gains Turkish text.
			for (String key : keys) custom.putIfAbsent(key, current.get(key));
		}
		boolean tr = lang.equals("tr");
		Map<String, String> legacy = new HashMap<>();
		// A Discord status still reading either old form is replaced, keeping the
		// language-specific separator.
		if (!surface.isEmpty() && Set.of("SolvaTia v{version}: {state}", "SolvaTia v{version} • {state}").contains(custom.getOrDefault("status", ""))) custom.put("status", tr ? "SolvaTia {version} • {state}" : "SolvaTia {version}: {state}");
		if (surface.isEmpty()) {
			if (tr) legacy.put("bot-setup-incomplete", "&eBotu açmadan önce bot.yml içinde token ve guild-id ayarlayın, sonra /solvatia yönetim yenile çalıştırın.");
			legacy.put("link-code", tr ? "&7Eşleme kodunuz: &e{code} &7({minutes} dakika sonra geçersiz olur)." : "&7Your linking code: &e{code} &7(expires in {minutes} minutes).");
			legacy.put("account", tr ? "&7Minecraft: &f{name} &7| Discord: &f{discord} &7| Eşleme (UTC): &f{date}" : "&7Minecraft: &f{name} &7| Discord: &f{discord} &7| Linked (UTC): &f{date}");
			legacy.put("linked", tr ? "&aMinecraft ve Discord hesaplarınız eşlendi!" : "&aYour Minecraft and Discord accounts are now linked!");
		} else {
			legacy.put("account", tr ? "Minecraft: {name}\nDiscord: {discord}\nEşleme: {date}" : "Minecraft: {name}\nDiscord: {discord}\nLinked: {date}");
			legacy.put("linked", tr ? "Hesaplarınız eşlendi." : "Your accounts are now linked.");
			legacy.put("panel-description", tr ? "Minecraft ve Discord hesaplarınızı bağlayın.\nOyunda /discord eşle yazın, ardından Hesap Eşle butonuna basıp kodunuzu girin. Hesap bilgilerinizi yalnızca siz görürsünüz." : "Connect your Minecraft and Discord accounts.\nRun /discord link in-game, then select Link Account and enter your code. Only you can see your account details.");
		}
		try (InputStream in = Messages.class.getClassLoader().getResourceAsStream(surface + "messages_" + lang + ".yml")) {
			if (in == null) throw new IOException("Missing messages");
			Map<String, Object> defaults = Configuration.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			// On Discord an exact old "chat-to-minecraft" default is swapped for the current one.
			if (!surface.isEmpty() && Objects.equals(custom.get("chat-to-minecraft"), "&9[Discord] &7{role}&f{name} &8>> &7{message}")) custom.put("chat-to-minecraft", defaults.get("chat-to-minecraft"));
			try (InputStream previous = Messages.class.getClassLoader().getResourceAsStream("legacy/simplify-101/" + surface + "messages_" + lang + ".yml")) {
				// Each key whose value equals the entry in this older resource is reset to the
				// current default; keys absent from the current defaults are left alone.
				if (previous != null) Configuration.parse(new String(previous.readAllBytes(), StandardCharsets.UTF_8)).forEach((entryKey, value) -> { if (defaults.containsKey(entryKey) && Objects.equals(value, custom.get(entryKey))) custom.put(entryKey, defaults.get(entryKey)); });
			}
			try (InputStream previous = Messages.class.getClassLoader().getResourceAsStream("legacy/release-101/" + surface + "messages_" + lang + ".yml")) {
				if (previous != null) Configuration.parse(new String(previous.readAllBytes(), StandardCharsets.UTF_8)).forEach((entryKey, value) -> { if (defaults.containsKey(entryKey) && Objects.equals(value, custom.get(entryKey))) custom.put(entryKey, defaults.get(entryKey)); });
			}
			defaults.forEach((entryKey, value) -> { if (entryKey.startsWith("state-") || entryKey.startsWith("language-name-") || entryKey.equals("update-available") || entryKey.startsWith("chat-") || entryKey.equals("server-stopping") || releaseKey(entryKey)) custom.putIfAbsent(entryKey, value); });
			if (tr) {
				try (InputStream previous = Messages.class.getClassLoader().getResourceAsStream("legacy/" + surface + "messages_tr.yml")) {
					if (previous == null) throw new IOException("Missing legacy messages");
					Map<String, Object> shipped = Configuration.parse(new String(previous.readAllBytes(), StandardCharsets.UTF_8));
					// When the file already holds every key of the legacy Turkish file, all
					// remaining current defaults are added as well.
					boolean complete = custom.keySet().containsAll(shipped.keySet()); shipped.forEach((entryKey, value) -> { if (Objects.equals(value, custom.get(entryKey))) custom.put(entryKey, defaults.get(entryKey)); }); if (complete) defaults.forEach(custom::putIfAbsent);
				}
			}
			String numbered = tr ? "Minecraft ve Discord hesaplarınızı üç adımda bağlayın.\n\n1. Oyunda **/discord eşle** yazın.\n2. Aşağıdaki **Hesap Eşle** butonuna basın.\n3. Özel kodunuzu açılan forma girin." : "Connect your Minecraft and Discord accounts in three steps.\n\n1. Run **/discord link** in Minecraft.\n2. Select **Link Account** below.\n3. Enter your private code in the form.";
			String compact = tr ? "Minecraft hesabınızı Discord hesabınızla eşleştirmek için oyunda `/discord eşle` komutuyla kodunuzu alın ve aşağıdaki **Hesap Eşle** butonundan kodunuzu girin.\n**Hesap Eşle:** Oyun içindeki kodla hesaplarınızı bağlar.\n**Hesabım:** Eşlenen Minecraft ve Discord hesaplarınızı gösterir.\n**Eşlemeyi Kaldır:** Onayınızla mevcut bağlantıyı kaldırır." : "To connect your Minecraft and Discord accounts, get your code in-game with `/discord link`, then select **Link Account** below and enter your code.\n**Link Account:** Connects your accounts using your in-game code.\n**My Account:** Shows your linked Minecraft and Discord accounts.\n**Unlink:** Removes your existing link after confirmation.";
			// Both flags are computed before the legacy replacement below, which overwrites these
			// values and would stop them from matching.
			boolean oldPanel = !surface.isEmpty() && (Objects.equals(custom.get("panel-description"), legacy.get("panel-description")) || Objects.equals(custom.get("panel-description"), numbered) || Objects.equals(custom.get("panel-description"), compact));
			boolean oldAccount = Objects.equals(custom.get("account"), legacy.get("account")) || Objects.equals(custom.get("linked"), legacy.get("linked"));
			legacy.forEach((entryKey, value) -> { if (value.equals(custom.get(entryKey))) custom.put(entryKey, defaults.get(entryKey)); });
			// The older Turkish in-game linking code text, which lacked the expiry part, is
			// upgraded as well.
			if (tr && surface.isEmpty() && Objects.equals(custom.get("link-code"), "&7Eşleme kodunuz: &e{code}")) custom.put("link-code", defaults.get("link-code"));
			if (oldPanel) custom.put("panel-description", defaults.get("panel-description"));
			// The separate privacy line is added only for users coming from one of the old panel
			// descriptions.
			if (!surface.isEmpty() && oldPanel) custom.putIfAbsent("panel-privacy", defaults.get("panel-privacy"));
			if (surface.isEmpty() && oldAccount) custom.putIfAbsent("discord-account", defaults.get("discord-account"));
		}
	}
}
