package dev.solvatia.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Ticket threads, alerts and the whois command, from the tickets, alerts and whois sections of
 * bot.yml. Empty channel and role ids mean none.
 */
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

	static FeatureSettings read(Map<String, Object> b) {
		// Milestones must be whole player counts in strictly ascending order, as Alerts keeps the
		// last one reached.
		List<Integer> milestones = new ArrayList<>();
		for (Object v : Settings.list(b, "alerts.player-milestones", 20)) {
			if (!(v instanceof Integer n) || n < 1 || !milestones.isEmpty() && n <= milestones.get(milestones.size() - 1))
				throw Settings.invalid("alerts.player-milestones");
			milestones.add(n);
		}
		return new FeatureSettings(
				new Tickets(Settings.id(b, "tickets.channel-id"),
						Settings.bool(b, "tickets.private-threads", true),
						Settings.id(b, "tickets.ping-role-id")),
				new Alerts(Settings.bool(b, "alerts.enabled", false),
						Settings.number(b, "alerts.low-tps", 15, 0, 20),
						Settings.number(b, "alerts.memory-percent", 90, 0, 100),
						List.copyOf(milestones),
						Settings.number(b, "alerts.cooldown-minutes", 30, 0, 1440),
						Settings.id(b, "alerts.channel-id"),
						Settings.id(b, "alerts.ping-role-id")),
				new Whois(Settings.ids(b, "whois.role-ids", 20)));
	}
}
