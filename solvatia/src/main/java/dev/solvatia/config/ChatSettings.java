package dev.solvatia.config;

import java.util.Map;

/** The chat bridge settings, from the chat section of bot.yml. Colours are RGB values. */
public record ChatSettings(
		String channel,
		boolean toDiscord,
		boolean toMinecraft,
		boolean join,
		boolean quit,
		boolean death,
		boolean firstJoin,
		boolean advancement,
		int joinColor,
		int quitColor,
		int deathColor,
		int firstJoinColor,
		int advancementColor,
		boolean webhook,
		String avatar,
		boolean attachments) {
	/**
	 * The chat channel may be neither the panel nor the console channel: console channel messages
	 * go only to the console relay.
	 */
	static ChatSettings read(
			Map<String, Object> b,
			String panelChannel,
			String consoleChannel) {
		String channel = Settings.id(b, "chat.channel-id");
		if (!channel.isEmpty()
				&& (channel.equals(panelChannel) || channel.equals(consoleChannel))) {
			throw Settings.invalid("chat.channel-id");
		}
		return new ChatSettings(
				channel,
				Settings.bool(b, "chat.to-discord", false),
				Settings.bool(b, "chat.to-minecraft", false),
				Settings.bool(b, "chat.join", false),
				Settings.bool(b, "chat.quit", false),
				Settings.bool(b, "chat.death", false),
				Settings.bool(b, "chat.first-join", false),
				Settings.bool(b, "chat.advancement", false),
				color(b, "chat.join-color", "#57F287"),
				color(b, "chat.quit-color", "#ED4245"),
				color(b, "chat.death-color", "#99AAB5"),
				color(b, "chat.first-join-color", "#FEE75C"),
				color(b, "chat.advancement-color", "#5865F2"),
				Settings.bool(b, "chat.webhook", false),
				avatar(b),
				Settings.bool(b, "chat.attachments", false));
	}

	/** Written as #RRGGBB. */
	private static int color(Map<String, Object> b, String path, String fallback) {
		String value = Settings.string(b, path, fallback);
		if (!value.matches("#[0-9A-Fa-f]{6}")) throw Settings.invalid(path);
		return Integer.parseInt(value.substring(1), 16);
	}

	/**
	 * Empty, or an https template in which {uuid} and {name} stand for the player. The
	 * placeholders are swapped for plain text before the address is checked, since braces are not
	 * valid in a URI.
	 */
	private static String avatar(Map<String, Object> b) {
		String value = Settings.bounded(b, "chat.avatar-url", "", 512);
		if (!value.isEmpty()
				&& !Settings.https(value.replace("{uuid}", "uuid").replace("{name}", "name"))) {
			throw Settings.invalid("chat.avatar-url");
		}
		return value;
	}
}
