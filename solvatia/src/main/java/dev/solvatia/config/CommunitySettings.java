package dev.solvatia.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Community information: the addresses, links and /server fields from the community section of
 * config.yml, and the channels that answer information commands from that of bot.yml.
 */
public record CommunitySettings(
		List<Field> fields,
		String javaAddress,
		String bedrockAddress,
		List<Link> links,
		Set<String> channels) {
	private static final Set<String> INFORMATION = Set.of("server", "players", "ip", "links");

	/** An extra field of the /server card. */
	public record Field(String name, String value) {
	}

	/** A public link of the /links card. */
	public record Link(String name, String url) {
	}

	/**
	 * The information commands answer only in the listed channels, or in any channel when none is
	 * listed. Other actions are not limited here.
	 */
	public boolean allows(String action, String channelId) {
		return !INFORMATION.contains(action) || channels.isEmpty() || channels.contains(channelId);
	}

	/**
	 * The limits keep the cards within Discord's embed limits even when escaping doubles every
	 * character: the /server card already has two fields.
	 */
	static CommunitySettings read(Map<String, Object> c, Map<String, Object> b) {
		List<Field> fields = new ArrayList<>();
		for (Object entry : Settings.list(c, "community.fields", 8)) {
			fields.add(new Field(
					text(entry, "name", 64, "community.fields"),
					text(entry, "value", 200, "community.fields")));
		}
		List<Link> links = new ArrayList<>();
		for (Object entry : Settings.list(c, "community.links", 10)) {
			String url = text(entry, "url", 200, "community.links");
			// The url is shown unescaped, so only a plain https address is accepted.
			if (!Settings.https(url)) throw Settings.invalid("community.links");
			links.add(new Link(text(entry, "name", 64, "community.links"), url));
		}
		return new CommunitySettings(
				List.copyOf(fields),
				Settings.bounded(c, "community.java-address", "", 100),
				Settings.bounded(c, "community.bedrock-address", "", 100),
				List.copyOf(links),
				Settings.ids(b, "community.channel-ids", 25));
	}

	/** A non-blank string without control characters, at most limit long. */
	private static String text(Object entry, String key, int limit, String path) {
		if (!(entry instanceof Map<?, ?> map)
				|| !(map.get(key) instanceof String value)
				|| value.isBlank()
				|| value.length() > limit
				|| value.chars().anyMatch(Character::isISOControl)) {
			throw Settings.invalid(path);
		}
		return value;
	}
}
