package dev.solvatia.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Role synchronization, from the role-sync section of bot.yml: linkedRoles go to every linked
 * account, and groups maps LuckPerms group names to Discord role ids.
 */
public record RoleSettings(
		boolean enabled,
		boolean memberEvents,
		Set<String> linkedRoles,
		Map<String, String> groups) {
	/** The role ids the plugin gives and takes away. */
	public Set<String> managedIds() {
		Set<String> managed = new HashSet<>(linkedRoles);
		managed.addAll(groups.values());
		return Set.copyOf(managed);
	}

	/**
	 * A managed role may be neither the @everyone role, whose id is the guild id, nor a role that
	 * the console trusts, since syncing would then hand out console access.
	 */
	static RoleSettings read(
			Map<String, Object> b,
			String guildId,
			Set<String> consoleRoleIds) {
		Set<String> linked = Settings.ids(b, "role-sync.linked-role-ids", 20);
		for (String id : linked) {
			if (id.equals(guildId) || consoleRoleIds.contains(id)) {
				throw Settings.invalid("role-sync.linked-role-ids");
			}
		}
		Object raw = Settings.get(b, "role-sync.groups", Map.of());
		if (!(raw instanceof Map<?, ?> map) || map.size() > 100) {
			throw Settings.invalid("role-sync.groups");
		}
		Map<String, String> groups = new HashMap<>();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			if (!(entry.getKey() instanceof String group)
					|| !group.matches("[A-Za-z0-9_.-]{1,64}")
					|| !(entry.getValue() instanceof String id)
					|| !Settings.snowflake(id)
					|| id.equals(guildId)
					|| consoleRoleIds.contains(id)) {
				throw Settings.invalid("role-sync.groups");
			}
			groups.put(group, id);
		}
		return new RoleSettings(
				Settings.bool(b, "role-sync.enabled", false),
				Settings.bool(b, "role-sync.member-events", false),
				linked,
				Map.copyOf(groups));
	}
}
