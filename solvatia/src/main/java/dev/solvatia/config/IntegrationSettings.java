package dev.solvatia.config;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Status card and companion plugin logs, from the status-card and plugin-logs sections of bot.yml.
 * statusInterval is in seconds; logEvents holds the enabled event keys, such as dyclaim.claims.
 */
public record IntegrationSettings(
		boolean statusCard,
		int statusInterval,
		String statusChannel,
		String logChannel,
		Set<String> logEvents) {
	/** The event keys PluginLogs asks about; each is a switch under plugin-logs. */
	private static final List<String> EVENTS = List.of("dyclaim.claims", "dyclaim.trust", "dyclaim.transfers",
			"dyhomes.warps", "dyhomes.public-homes", "dyhomes.teleports", "dyrtp.teleports");

	/** Whether events of this key are logged. */
	public boolean logs(String event) {
		return logEvents.contains(event);
	}

	static IntegrationSettings read(Map<String, Object> b) {
		Set<String> events = new HashSet<>();
		for (String event : EVENTS) if (Settings.bool(b, "plugin-logs." + event, false)) events.add(event);
		return new IntegrationSettings(
				Settings.bool(b, "status-card.enabled", false),
				Settings.number(b, "status-card.interval-seconds", 60, 10, 3600),
				Settings.id(b, "status-card.channel-id"),
				Settings.id(b, "plugin-logs.channel-id"),
				Set.copyOf(events));
	}
}
