/*
 * Turns two parsed configuration maps into an immutable, validated record. c holds the general
 * settings and b the bot settings, and an environment value can override the bot token. Each field
 * is read by a helper that walks a dotted path and falls back to a default when the key is absent.
 * A present value of the wrong type or outside its range throws an IllegalArgumentException naming
 * only the path. needsRestart compares two records to tell whether the running bot connection must
 * be rebuilt.
 */
package dev.solvatia.config;

import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Validated configuration settings. */
public record Settings(
		String prefix,
		String language,
		String serverName,
		String invite,
		boolean linking,
		int codeLength,
		int codeExpiry,
		int cooldown,
		int attempts,
		int attemptWindow,
		int confirmationTimeout,
		boolean botEnabled,
		String token,
		String tokenSource,
		String guild,
		String botLanguage,
		String botPrefix,
		boolean prefixEnabled,
		String activity,
		String panelChannel,
		boolean consoleEnabled,
		String consoleChannel,
		boolean commandsEnabled,
		boolean administrator,
		Set<String> roles,
		String panelImage,
		boolean updateChecks,
		ChatSettings chat,
		RoleSettings roleSync,
		BoostSettings boostRewards,
		boolean panelEnabled,
		CommunitySettings community,
		LinkRewardSettings linkRewards,
		ToolsSettings tools,
		GiveawaySettings giveaways,
		AccountSettings accounts,
		IntegrationSettings integrations,
		ModerationSettings moderation,
		FeatureSettings features) {
	/**
	 * Leaves out every field except the two languages, so logging the record never prints the
	 * token.
	 */
	@Override
	public String toString() {
		return "Settings[language=" + language
				+ ", botLanguage=" + botLanguage + ", token=REDACTED]";
	}

	/**
	 * True when any value the bot reads only at startup differs: token, guild, bot language,
	 * prefix or command switches, the chat-to-Minecraft flag, or whether the member intent is
	 * needed.
	 */
	public boolean needsRestart(Settings other) {
		return !token.equals(other.token)
				|| !guild.equals(other.guild)
				|| !botLanguage.equals(other.botLanguage)
				|| prefixEnabled != other.prefixEnabled
				|| commandsEnabled != other.commandsEnabled
				|| chat.toMinecraft() != other.chat.toMinecraft()
				|| memberIntentRequested()
				!= other.memberIntentRequested();
	}

	/**
	 * && binds tighter than ||, so role sync needs member events turned on, while boost rewards
	 * alone are enough.
	 */
	public boolean memberIntentRequested() {
		return roleSync.enabled() && roleSync.memberEvents()
				|| boostRewards.enabled();
	}

	public static Settings read(
			Map<String, Object> c,
			Map<String, Object> b,
			String environment) {
		// Both versions are only range-checked here; their values are not kept in the record.
		number(c, "config-version", 1, 1, 2);
		number(b, "config-version", 1, 1, 2);
		String lang = choice(
				c, "lang", "auto", Set.of("en", "tr", "auto"));
		String invite = string(c, "discord.invite-url", "");
		validateInvite(invite);
		String panel = id(b, "panel.channel-id");
		String console = id(b, "console.channel-id");
		// An empty panel id never clashes, so two unset channels pass.
		if (!panel.isEmpty() && panel.equals(console)) {
			throw invalid("console.channel-id");
		}
		Object raw = get(
				b, "console.commands.allowed-role-ids", List.of());
		if (!(raw instanceof List<?> list)
				|| list.size() > 100) {
			throw invalid("console.commands.allowed-role-ids");
		}
		Set<String> roles = new HashSet<>();
		for (Object v : list) {
			// Empty strings are skipped so a placeholder entry is allowed; any other non-snowflake
			// fails, and duplicates collapse in the set.
			if (v instanceof String blank && blank.isEmpty()) continue;
			if (!(v instanceof String s) || !snowflake(s)) {
				throw invalid("console.commands.allowed-role-ids");
			}
			roles.add(s);
		}
		String token = string(b, "token", "");
		String source = "file";
		// A non-blank environment value wins over the file, and tokenSource records which one was
		// used.
		if (environment != null && !environment.isBlank()) {
			token = environment;
			source = "environment";
		}
		if (token.length() > 512 || token.chars().anyMatch(Character::isISOControl)) {
			throw invalid("token");
		}
		return new Settings(
				bounded(c, "prefix", "&7[&9DyDiscord&7]", 128),
				lang,
				bounded(c, "server-name", "Minecraft Server", 100),
				invite,
				bool(c, "linking.enabled", true),
				number(c, "linking.code-length", 6, 6, 16),
				number(
						c, "linking.code-expiry-seconds",
						300, 30, 900),
				number(
						c,
						"linking.generation-cooldown-seconds",
						30, 5, 300),
				number(c, "linking.max-attempts", 5, 1, 10),
				number(
						c,
						"linking.attempt-window-seconds",
						300, 30, 900),
				number(
						c,
						"linking.confirmation-timeout-seconds",
						30, 10, 120),
				bool(b, "enabled", false),
				token,
				source,
				id(b, "guild-id"),
				botLanguage(b, lang),
				choice(
						b,
						"bot.prefix",
						"dy!", Set.of("dy!")),
				bool(b, "bot.prefix-commands-enabled", true),
				"",
				panel,
				bool(b, "console.enabled", false),
				console,
				bool(
						b, "console.commands.enabled", true),
				bool(
						b,
						"console.commands.allow-administrator",
						true),
				Set.copyOf(roles),
				image(b),
				bool(c, "updates.enabled", true),
				ChatSettings.read(b, panel, console),
				RoleSettings.read(b, id(b, "guild-id"), roles),
				BoostSettings.read(b),
				bool(b, "panel.enabled", true),
				CommunitySettings.read(c, b),
				LinkRewardSettings.read(c, b),
				ToolsSettings.read(c, b),
				GiveawaySettings.read(b),
				AccountSettings.read(b),
				IntegrationSettings.read(b),
				ModerationSettings.read(b),
				FeatureSettings.read(b));
	}

	/**
	 * auto follows the game language: tr gives tr, while en or auto gives en.
	 */
	private static String botLanguage(
			Map<String, Object> values, String game) {
		String selected = choice(
				values,
				"bot.language",
				"auto", Set.of("auto", "en", "tr"));
		return selected.equals("auto")
				? (game.equals("tr") ? "tr" : "en")
				: selected;
	}

	private static String image(Map<String, Object> values) {
		String value = bounded(
				values, "panel.image-url", "", 2048);
		if (value.isEmpty()) return value;
		// An invalid() thrown inside the try is also caught below and rethrown with the same path,
		// so callers see one message either way.
		try {
			URI uri = URI.create(value);
			if (!"https".equals(uri.getScheme())
					|| uri.getHost() == null
					|| uri.getRawUserInfo() != null
					|| uri.getPort() != -1
					|| value.chars().anyMatch(
							Character::isISOControl)) {
				throw invalid("panel.image-url");
			}
			return value;
		} catch (IllegalArgumentException e) {
			throw invalid("panel.image-url");
		}
	}

	public static void validateInvite(String value) {
		if (value.isEmpty()) return;
		try {
			URI u = new URI(value);
			String p = u.getRawPath();
			if (value.length() > 200
					|| !"https".equals(u.getScheme())
					|| u.getUserInfo() != null
					|| u.getPort() != -1
					|| u.getQuery() != null
					|| u.getFragment() != null
					|| (!"discord.gg".equals(u.getHost())
					|| !p.matches("/[A-Za-z0-9-]{2,64}"))
					&& (!"discord.com".equals(u.getHost())
					|| !p.matches(
							"/invite/[A-Za-z0-9-]{2,64}"))
					) {
				throw invalid("discord.invite-url");
			}
		} catch (URISyntaxException e) {
			throw invalid("discord.invite-url");
		}
	}

	/**
	 * 17 to 20 digits with no leading zero, and at most 64 bits as an unsigned value:
	 * 99999999999999999999 has 20 digits but is over 2^64, so it is rejected.
	 */
	public static boolean snowflake(String s) {
		return s != null
				&& s.matches("[1-9][0-9]{16,19}")
				&& new BigInteger(s).bitLength() <= 64;
	}

	public static Object get(
			Map<String, Object> map,
			String path,
			Object fallback) {
		// A missing key or a non-map on the way returns the fallback, but a key present with a
		// null value returns null, which the typed helpers then reject.
		Object v = map;
		for (String k : path.split("\\.")) {
			if (!(v instanceof Map<?, ?> m) || !m.containsKey(k)) {
				return fallback;
			}
			v = m.get(k);
		}
		return v;
	}

	static String string(
			Map<String, Object> m, String p, String d) {
		Object v = get(m, p, d);
		if (v instanceof String s) return s;
		throw invalid(p);
	}

	static String bounded(
			Map<String, Object> m,
			String p,
			String d,
			int limit) {
		String s = string(m, p, d);
		if (s.length() > limit
				|| s.chars().anyMatch(Character::isISOControl)) {
			throw invalid(p);
		}
		return s;
	}

	static String id(Map<String, Object> m, String p) {
		String s = string(m, p, "");
		if (!s.isEmpty() && !snowflake(s)) throw invalid(p);
		return s;
	}

	static String choice(
			Map<String, Object> m,
			String p,
			String d,
			Set<String> values) {
		String s = string(m, p, d);
		if (!values.contains(s)) throw invalid(p);
		return s;
	}

	static boolean bool(
			Map<String, Object> m, String p, boolean d) {
		Object v = get(m, p, d);
		if (v instanceof Boolean b) return b;
		throw invalid(p);
	}

	static int number(
			Map<String, Object> m,
			String p,
			int d,
			int min,
			int max) {
		// The double-versus-int check rejects fractions and out-of-int values: 6.5 fails, and
		// 3000000000 wraps to a negative int that differs from its double.
		Object v = get(m, p, d);
		if (!(v instanceof Number n)
				|| n.doubleValue() != n.intValue()
				|| n.intValue() < min
				|| n.intValue() > max) {
			throw invalid(p);
		}
		return n.intValue();
	}

	/** A list of at most limit entries; a missing one is empty. */
	static List<?> list(Map<String, Object> m, String p, int limit) {
		if (!(get(m, p, List.of()) instanceof List<?> list) || list.size() > limit) {
			throw invalid(p);
		}
		return list;
	}

	/**
	 * Quoted snowflakes, as for console.commands.allowed-role-ids: empty strings are skipped and
	 * duplicates collapse.
	 */
	static Set<String> ids(Map<String, Object> m, String p, int limit) {
		Set<String> ids = new HashSet<>();
		for (Object v : list(m, p, limit)) {
			if (v instanceof String blank && blank.isEmpty()) continue;
			if (!(v instanceof String s) || !snowflake(s)) throw invalid(p);
			ids.add(s);
		}
		return Set.copyOf(ids);
	}

	/**
	 * At most ten console commands of up to 256 characters each. One leading / is removed, as the
	 * console does not take it.
	 */
	static List<String> commands(Map<String, Object> m, String p) {
		List<String> commands = new ArrayList<>();
		for (Object v : list(m, p, 10)) {
			if (!(v instanceof String s)) throw invalid(p);
			// Only one slash is removed, so "//say" keeps "/say", and "/" alone becomes blank and
			// is rejected.
			String command = s.startsWith("/") ? s.substring(1) : s;
			if (command.isBlank() || command.length() > 256
					|| command.chars().anyMatch(Character::isISOControl)) {
				throw invalid(p);
			}
			commands.add(command);
		}
		return List.copyOf(commands);
	}

	/** An https address with a host, and no user info or port. */
	static boolean https(String value) {
		// Unlike image, this returns false instead of throwing and applies no length or
		// control-character limit.
		try {
			URI uri = new URI(value);
			return "https".equals(uri.getScheme())
					&& uri.getHost() != null
					&& uri.getRawUserInfo() == null
					&& uri.getPort() == -1;
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Returned rather than thrown so callers write throw invalid(...); the message holds the path
	 * but never the rejected value.
	 */
	public static IllegalArgumentException invalid(String path) {
		return new IllegalArgumentException("Invalid setting: " + path);
	}
}
