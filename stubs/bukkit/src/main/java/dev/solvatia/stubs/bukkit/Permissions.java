// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package dev.solvatia.stubs.bukkit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The permissions a plugin.yml declares, with their defaults and children. A granted permission
 * grants its children (a child marked false is denied), recursively; per-player overrides are
 * applied after the defaults. Undeclared nodes belong to operators only.
 */
final class Permissions {
    private enum Default { TRUE, FALSE, OP, NOT_OP }

    private record Node(Default fallback, Map<String, Boolean> children) {}

    private final Map<String, Node> declared = new HashMap<>();

    Permissions(Map<?, ?> yml) {
        Default fallback = yml.get("default-permission") == null ? Default.OP : parse(yml.get("default-permission"));
        if (yml.get("permissions") instanceof Map<?, ?> permissions) declare(permissions, fallback);
    }

    private void declare(Map<?, ?> permissions, Default fallback) {
        permissions.forEach((name, value) -> {
            Map<?, ?> body = value instanceof Map<?, ?> map ? map : Map.of();
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (body.get("children") instanceof Map<?, ?> map) {
                map.forEach((child, granted) -> {
                    // A child given as a map is a nested declaration, granted by its parent.
                    if (granted instanceof Map<?, ?>) declare(Map.of(child, granted), fallback);
                    children.put(lower(child), !(granted instanceof Boolean b) || b);
                });
            } else if (body.get("children") instanceof List<?> list) {
                list.forEach(child -> children.put(lower(child), true));
            }
            Default own = body.get("default") == null ? fallback : parse(body.get("default"));
            declared.put(lower(name), new Node(own, children));
        });
    }

    private static Default parse(Object value) {
        String text = lower(value).replace("_", "").replace(" ", "");
        return switch (text) {
            case "true" -> Default.TRUE;
            case "false" -> Default.FALSE;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> Default.OP;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> Default.NOT_OP;
            default -> throw new IllegalArgumentException("Unknown permission default: " + value);
        };
    }

    private static String lower(Object value) { return String.valueOf(value).toLowerCase(Locale.ROOT); }

    /** Whether a player with this operator status and these overrides has the node. */
    boolean has(String node, boolean op, Map<String, Boolean> overrides) {
        String name = lower(node);
        Map<String, Boolean> values = new HashMap<>();
        declared.forEach((declaredName, permission) -> {
            if (grants(permission.fallback(), op)) set(values, declaredName, true, new HashSet<>());
        });
        overrides.forEach((overridden, value) -> set(values, lower(overridden), value, new HashSet<>()));
        Boolean value = values.get(name);
        if (value != null) return value;
        Node permission = declared.get(name);
        return permission == null ? op : grants(permission.fallback(), op);
    }

    private static boolean grants(Default fallback, boolean op) {
        return switch (fallback) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    private void set(Map<String, Boolean> values, String name, boolean value, Set<String> seen) {
        values.put(name, value);
        Node permission = declared.get(name);
        if (permission == null || !seen.add(name)) return;
        // Children of a denied permission get the opposite of their marking.
        permission.children().forEach((child, granted) -> set(values, child, granted == value, seen));
    }
}
