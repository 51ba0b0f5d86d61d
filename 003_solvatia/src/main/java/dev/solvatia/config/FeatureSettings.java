package dev.solvatia.config;

import java.util.List;
import java.util.Set;

/** Ticket threads, alerts and the whois command. Empty channel and role ids mean none. */
public record FeatureSettings(Tickets tickets, Alerts alerts, Whois whois) {
	public record Tickets(String channel, boolean privateThreads, String pingRole) {
	}

	/** lowTps and memoryPercent of 0 turn their checks off; milestones ascend. */
	public record Alerts(
			boolean enabled,
			int lowTps,
			int memoryPercent,
			List<Integer> milestones,
			int cooldownMinutes,
			String channel,
			String pingRole) {
	}

	/** With no roles, the command needs the Manage Server permission. */
	public record Whois(Set<String> roles) {
	}
}
