package dev.solvatia.config;

/** Staff notices. Empty channel and role ids mean none. */
public record ModerationSettings(
		String voiceChannel,
		boolean directMessage,
		boolean channelNotice,
		String noticeChannel,
		String checkLogChannel,
		String reportChannel,
		String reportRole) {
}
