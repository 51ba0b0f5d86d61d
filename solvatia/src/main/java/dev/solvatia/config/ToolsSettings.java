package dev.solvatia.config;

import java.util.Map;

/** Settings of the community tools. No tool reads a setting yet, so there is nothing to hold. */
public record ToolsSettings() {
	static ToolsSettings read(Map<String, Object> c, Map<String, Object> b) {
		return new ToolsSettings();
	}
}
