package dev.solvatia.config;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Map;

/** The Discord account card, from the account section of bot.yml. */
public record AccountSettings(ZoneId zone, boolean showRoles) {
	/** The time zone is a region id such as Europe/Istanbul, or an offset such as UTC+3. */
	static AccountSettings read(Map<String, Object> b) {
		ZoneId zone;
		try {
			zone = ZoneId.of(Settings.bounded(b, "account.time-zone", "UTC", 64));
		} catch (DateTimeException e) {
			throw Settings.invalid("account.time-zone");
		}
		return new AccountSettings(zone, Settings.bool(b, "account.show-roles", false));
	}
}
