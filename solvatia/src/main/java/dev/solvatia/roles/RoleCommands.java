/*
 * Runs the admin role commands on the plugin's io worker, after checking the sender's permission
 * on the primary thread. Each command branches on its definition key: status reads counts from the
 * store, preview and sync act on one linked player, sync-all starts a sweep, and cleanup takes two
 * steps. The cleanup preview stores a random token in one shared Preview, and the confirmation
 * consumes that token to start a cleanup sweep. Any rejection or other failure is passed to the
 * plugin's failure handling.
 */
package dev.solvatia.roles;

import dev.solvatia.SolvaTia;
import dev.solvatia.command.Definition;
import dev.solvatia.config.Settings;
import dev.solvatia.linking.Linking;
import dev.solvatia.storage.Store;

import org.bukkit.command.CommandSender;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The admin roles commands. They run before the router's permission checks, so each checks its
 * own permission.
 */
public final class RoleCommands {
    /** The last cleanup preview; confirm needs its token, within the confirmation timeout. */
    private record Preview(String token, String guild, Set<String> roles, Instant until) {}

    private final SolvaTia plugin;
    private final RoleEngine engine;
    private final RoleEngine.Transport transport;
    private final SecureRandom random = new SecureRandom();
    /**
     * Only the latest preview is kept, so a new preview invalidates the previous token; volatile
     * so that clears from close or from a confirmation reach the next task.
     */
    private volatile Preview preview;

    public RoleCommands(SolvaTia plugin, RoleEngine engine) {
        this.plugin = plugin;
        this.engine = engine;
        // Used here only to check that the bot is ready before the commands that read members'
        // roles.
        this.transport = new JdaRoleTransport(plugin);
    }

    /** Runs on the io worker; the permission is checked on the primary thread. */
    public void execute(CommandSender sender, Definition d, String[] args) {
        plugin.submit(() -> {
            // The check waits for the primary thread's answer, so a sender without permission is
            // refused before any store read.
            if (!plugin.mainValue(() -> sender.hasPermission(d.permission()))) throw new Linking.Rejected("no-permission");
            Settings s = plugin.settings();
            Store store = plugin.store();
            // Status, the cleanup preview and its confirmation still run with role sync off, since
            // a cleanup sweep does not need it.
            if (!s.roleSync().enabled() && Set.of("roles-preview", "roles-sync", "roles-sync-all").contains(d.key()))
                throw new Linking.Rejected("roles-disabled");
            switch (d.key()) {
                case "roles-status" -> {
                    Map<String, Long> counts = store.roleCounts(s.guild(), 0);
                    // Statuses with no targets show as 0; SUCCESS is reported as synced.
                    plugin.message(sender, "roles-status", Map.of("queued", count(counts, "QUEUED"),
                            "pending", count(counts, "PENDING"), "failed", count(counts, "FAILED"),
                            "synced", count(counts, "SUCCESS"), "absent", count(counts, "ABSENT")));
                    if (!s.roleSync().enabled()) plugin.message(sender, "roles-disabled", Map.of());
                    else if (!engine.failure().isEmpty()) plugin.message(sender, "roles-waiting", Map.of("reason", engine.failure()));
                    Optional<Store.RoleSweep> sweep = store.roleSweep(s.guild());
                    if (sweep.isPresent()) {
                        Map<String, Long> batch = store.roleCounts(s.guild(), sweep.get().batch());
                        // Done counts finished targets of the running sweep's batch; for example
                        // SUCCESS 40, ABSENT 5 and QUEUED 55 give 45 done of 100 total.
                        plugin.message(sender, sweep.get().cleanup() ? "roles-cleanup-running" : "roles-sweep", Map.of(
                                "done", Long.toString(batch.getOrDefault("SUCCESS", 0L) + batch.getOrDefault("ABSENT", 0L)),
                                "total", Long.toString(batch.values().stream().mapToLong(Long::longValue).sum())));
                    }
                }
                case "roles-preview", "roles-sync" -> {
                    // args[0] must be a UUID; a malformed one throws and is reported through the
                    // failure handler.
                    Store.Link link = store.byUuid(UUID.fromString(args[0])).orElseThrow(() -> new Linking.Rejected("not-linked"));
                    if (d.key().equals("roles-sync")) {
                        // Only queues the member; the engine's worker plans and applies it later,
                        // so no bot check is needed.
                        engine.enqueueMember(link.discord());
                        plugin.message(sender, "roles-sync-queued", Map.of("player", link.name()));
                        return null;
                    }
                    // A preview reads the member's roles through the bot, so it needs the bot
                    // ready.
                    ready();
                    // A plain sync plan with no cleanup roles; nothing is changed.
                    RoleEngine.Plan plan = engine.plan(link.discord(), false, Set.of());
                    if (plan.status().equals("PENDING")) plugin.message(sender, "roles-groups-unknown", Map.of("reason", plan.reason()));
                    else if (plan.status().equals("ABSENT")) plugin.message(sender, "roles-member-absent", Map.of());
                    else plugin.message(sender, "roles-preview", Map.of("player", link.name(), "add", names(plan.add()),
                            "remove", names(plan.remove())));
                }
                case "roles-sync-all" -> {
                    // False when a cleanup sweep is already running or no guild is set.
                    if (!engine.sweep(false, Set.of())) throw new Linking.Rejected("roles-sweep-busy");
                    plugin.message(sender, "roles-sync-started", Map.of());
                }
                case "roles-cleanup-preview" -> {
                    ready();
                    Set<String> roles = engine.cleanupRoles();
                    // 4 random bytes give an 8-character hex token.
                    String token = HexFormat.of().formatHex(bytes());
                    int seconds = s.confirmationTimeout();
                    long members = store.roleCleanupCount(s.guild());
                    // The roles and guild are captured so the confirmation can tell whether they
                    // changed; a 60-second timeout keeps the token valid for 60 seconds from now.
                    preview = new Preview(token, s.guild(), roles, plugin.clock().instant().plusSeconds(seconds));
                    plugin.message(sender, "roles-cleanup-preview", Map.of("members", Long.toString(members),
                            "roles", Integer.toString(roles.size()), "token", token, "seconds", Integer.toString(seconds)));
                }
                // Any other key is treated as the cleanup confirmation, with args[0] as the token.
                default -> {
                    // One use only; a changed guild or role set needs a new preview.
                    Preview p = preview;
                    // isAfter keeps the token valid up to and including the expiry instant.
                    if (p == null || !p.token().equals(args[0]) || plugin.clock().instant().isAfter(p.until())
                            || !p.guild().equals(s.guild()) || !p.roles().equals(engine.cleanupRoles()))
                        throw new Linking.Rejected("roles-cleanup-invalid");
                    // Cleared before the sweep starts, so the token cannot be used again even if
                    // starting the sweep fails.
                    preview = null;
                    engine.sweep(true, p.roles());
                    plugin.message(sender, "roles-cleanup-started", Map.of());
                }
            }
            return null;
        }).exceptionally(e -> { plugin.failed(sender, e); return null; });
    }

    /** Forgets the cleanup preview. */
    public void close() { preview = null; }

    private void ready() throws Linking.Rejected {
        if (!transport.ready()) throw new Linking.Rejected("setup-bot-unavailable");
    }

    private byte[] bytes() {
        byte[] token = new byte[4];
        random.nextBytes(token);
        return token;
    }

    private static String count(Map<String, Long> counts, String status) {
        return Long.toString(counts.getOrDefault(status, 0L));
    }

    private String names(Set<String> roles) {
        // Role names are sorted for stable output, and an empty set shows as "-".
        return roles.isEmpty() ? "-" : roles.stream().map(plugin.bot()::roleName).sorted().collect(Collectors.joining(", "));
    }
}
