package dev.solvatia.config;

import java.util.Map;
import java.util.Set;

/**
 * Giveaways, from the giveaways section of bot.yml. A member may enter if allowedRoles is empty
 * or the member holds at least one of them.
 */
public record GiveawaySettings(
		boolean enabled,
		String channel,
		boolean requireLinked,
		Set<String> allowedRoles) {
	/** The giveaway channel must differ from the console and panel channels. */
	static GiveawaySettings read(Map<String, Object> b) {
		String channel = Settings.id(b, "giveaways.channel-id");
		if (!channel.isEmpty()
				&& (channel.equals(Settings.id(b, "panel.channel-id"))
				|| channel.equals(Settings.id(b, "console.channel-id")))) {
			throw Settings.invalid("giveaways.channel-id");
		}
		return new GiveawaySettings(
				Settings.bool(b, "giveaways.enabled", false),
				channel,
				Settings.bool(b, "giveaways.require-linked", true),
				Settings.ids(b, "giveaways.allowed-role-ids", 20));
	}
}
