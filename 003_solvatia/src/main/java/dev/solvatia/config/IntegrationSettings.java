package dev.solvatia.config;

import java.util.Set;

/**
 * Status card and companion plugin logs. statusInterval is in seconds; logEvents holds the
 * enabled event keys, such as dyclaim.claims.
 */
public record IntegrationSettings(
		boolean statusCard,
		int statusInterval,
		String statusChannel,
		String logChannel,
		Set<String> logEvents) {
	/** Whether events of this key are logged. */
	public boolean logs(String event) {
		return logEvents.contains(event);
	}
}
