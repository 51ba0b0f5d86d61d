package dev.solvatia.config;

import java.util.Map;

/** Staff notices, from the moderation section of bot.yml. Empty channel and role ids mean none. */
public record ModerationSettings(
		String voiceChannel,
		boolean directMessage,
		boolean channelNotice,
		String noticeChannel,
		String checkLogChannel,
		String reportChannel,
		String reportRole) {
	static ModerationSettings read(Map<String, Object> b) {
		return new ModerationSettings(
				Settings.id(b, "moderation.voice-channel-id"),
				Settings.bool(b, "moderation.direct-message", true),
				Settings.bool(b, "moderation.channel-notice", false),
				Settings.id(b, "moderation.notice-channel-id"),
				Settings.id(b, "moderation.check-log-channel-id"),
				Settings.id(b, "moderation.report-channel-id"),
				Settings.id(b, "moderation.report-role-id"));
	}
}
