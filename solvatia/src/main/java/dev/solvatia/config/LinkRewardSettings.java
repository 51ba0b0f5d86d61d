package dev.solvatia.config;

import java.util.List;
import java.util.Map;

/** First-link rewards, from the link-rewards section of config.yml. */
public record LinkRewardSettings(boolean enabled, List<String> commands) {
	/** Nothing is read from b. */
	static LinkRewardSettings read(Map<String, Object> c, Map<String, Object> b) {
		return new LinkRewardSettings(
				Settings.bool(c, "link-rewards.enabled", false),
				Settings.commands(c, "link-rewards.commands"));
	}
}
