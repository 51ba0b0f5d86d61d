package dev.solvatia.config;

import java.util.List;
import java.util.Map;

/**
 * Boost rewards, from the boost-rewards section of bot.yml: commands run when a linked member
 * starts boosting, endCommands when a recorded boost ends or its link is removed.
 */
public record BoostSettings(
		boolean enabled,
		List<String> commands,
		List<String> endCommands) {
	static BoostSettings read(Map<String, Object> b) {
		return new BoostSettings(
				Settings.bool(b, "boost-rewards.enabled", false),
				Settings.commands(b, "boost-rewards.commands"),
				Settings.commands(b, "boost-rewards.end-commands"));
	}
}
