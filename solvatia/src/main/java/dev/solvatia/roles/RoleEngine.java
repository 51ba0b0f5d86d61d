package dev.solvatia.roles;

import dev.solvatia.config.RoleSettings;
import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;
import dev.solvatia.util.PluginThreads;

import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Keeps the managed Discord roles of linked members in line with their groups. Targets are queued
 * in the store; one worker thread takes the due ones.
 */
public final class RoleEngine {
    /** Reaches members' roles in the guild. */
    public interface Transport {
        /** True while the bot is connected to the guild the settings name. */
        boolean ready();
        /** True while member joins are reported; otherwise every link is swept periodically. */
        boolean memberEvents();
        /** The member's role ids, or empty when the member is not in the guild. */
        Optional<Set<String>> roles(String discord) throws Exception;
        void change(String discord, Set<String> add, Set<String> remove) throws Exception;
        /** Throws unless the role exists and the bot may give and take it. */
        void validate(String role) throws Exception;
    }

    /**
     * What a sync of one member does: status SUCCESS with the roles to add and remove, ABSENT
     * (not in the guild, or unlinked outside a cleanup) or PENDING (groups unknown, for reason).
     */
    public record Plan(String status, String reason, Set<String> add, Set<String> remove) {
        static Plan none(String status, String reason) { return new Plan(status, reason, Set.of(), Set.of()); }
    }

    /** Failed changes and unknown groups are tried again after this. */
    static final Duration RETRY = Duration.ofSeconds(30);
    /** Without member events every link is swept this often. */
    static final Duration PERIOD = Duration.ofMinutes(30);

    private final Store store;
    private final Supplier<Settings> settings;
    private final Transport transport;
    private final Clock clock;
    private final Consumer<Throwable> errors;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(
            PluginThreads.factory("SolvaTia-roles"));
    /** Keeps at most one wake-up waiting in the worker's queue. */
    private final AtomicBoolean queued = new AtomicBoolean();
    private volatile GroupProvider provider;
    private volatile String failure = "";
    private volatile boolean started;
    private volatile boolean closed;
    private volatile Instant lastSweep = Instant.EPOCH;
    /** The role settings of the worker's last round; read and written on the worker only. */
    private RoleSettings seen;

    public RoleEngine(Store store, Supplier<Settings> settings, GroupProvider provider, Transport transport,
                      Clock clock, Consumer<Throwable> errors) {
        this.store = store;
        this.settings = settings;
        this.provider = provider;
        this.transport = transport;
        this.clock = clock;
        this.errors = errors;
    }

    /**
     * Refuses settings the engine cannot apply. Role sync that is off needs nothing, and while the
     * bot is not connected the roles cannot be checked against the guild.
     */
    public void validateSettings(Settings next) throws Exception {
        // Roles of another guild cannot be checked against the one connected now.
        if (!next.roleSync().enabled() || !transport.ready() || !next.guild().equals(settings.get().guild())) return;
        for (String role : next.roleSync().managedIds()) {
            try { transport.validate(role); }
            catch (Exception e) { throw Settings.invalid(next.roleSync().linkedRoles().contains(role) ? "role-sync.linked-role-ids" : "role-sync.groups"); }
        }
    }

    /** Due targets are taken every 5 seconds, and at once after refresh or a queued target. */
    public void start() {
        if (closed) return;
        started = true;
        try { worker.scheduleWithFixedDelay(this::work, 0, 5, TimeUnit.SECONDS); }
        catch (RejectedExecutionException ignored) { }
    }

    /** Never blocks: callers may hold the bot's monitor, and it is also called after close. */
    public void refresh() {
        if (!started || closed || !queued.compareAndSet(false, true)) return;
        try { worker.execute(() -> { queued.set(false); work(); }); }
        catch (RejectedExecutionException e) { queued.set(false); }
    }

    /** Called on the primary thread, so the store is only read on the worker. */
    public void enqueue(UUID uuid) {
        later(() -> { Optional<Store.Link> link = store.byUuid(uuid); if (link.isPresent()) queue(link.get().discord()); return null; });
    }

    public void enqueueMember(String discord) {
        later(() -> { queue(discord); return null; });
    }

    public void requestSweep() {
        later(() -> { sweep(false, Set.of()); return null; });
    }

    /** An available provider sweeps every link, so targets that waited for groups go on at once. */
    public void provider(GroupProvider next) {
        provider = next;
        if (next.available()) requestSweep();
        refresh();
    }

    /** Empty while role sync can run; otherwise why it waits or failed last. */
    public String failure() {
        return provider.available() ? failure : "provider-unavailable";
    }

    /**
     * Starts a sweep of every link and target, as a cleanup of the given roles or a plain sync. A
     * plain sync does not replace a running cleanup, which visits them all too. False when none
     * started.
     */
    public boolean sweep(boolean cleanup, Set<String> roles) throws SQLException {
        Settings s = settings.get();
        if (s.guild().isEmpty() || !cleanup && !s.roleSync().enabled()) return false;
        Optional<Store.RoleSweep> running = store.roleSweep(s.guild());
        if (!cleanup && running.isPresent() && running.get().cleanup()) return false;
        store.roleSweepStart(s.guild(), cleanup, clock.millis(), roles);
        lastSweep = clock.instant();
        refresh();
        return true;
    }

    /** The roles a cleanup removes: those managed now and those managed before. */
    public Set<String> cleanupRoles() throws SQLException {
        Set<String> roles = new HashSet<>(store.roleHistory(settings.get().guild()));
        roles.addAll(settings.get().roleSync().managedIds());
        return Set.copyOf(roles);
    }

    /**
     * Computes what a sync of the member would change now, changing nothing. Outside a cleanup an
     * unlinked member keeps its roles; with role sync off a linked one does too.
     */
    public Plan plan(String discord, boolean cleanup, Set<String> cleanupRoles) throws Exception {
        RoleSettings r = settings.get().roleSync();
        Optional<Store.Link> link = store.byDiscord(discord);
        if (link.isEmpty() ? !cleanup : !r.enabled()) return Plan.none(link.isEmpty() ? "ABSENT" : "SUCCESS", "");
        Set<String> desired = Set.of();
        if (link.isPresent()) {
            GroupProvider.Result groups = provider.groups(link.get().uuid(), Map.of());
            if (!groups.reason().isEmpty()) return Plan.none("PENDING", groups.reason());
            desired = desired(r, groups.groups());
        }
        Optional<Set<String>> held = transport.roles(discord);
        if (held.isEmpty()) return Plan.none("ABSENT", "");
        Set<String> add = new HashSet<>(desired);
        add.removeAll(held.get());
        // Only managed roles, and in a cleanup the roles it removes, are ever taken away.
        Set<String> removable = new HashSet<>(r.managedIds());
        removable.addAll(cleanupRoles);
        Set<String> remove = new HashSet<>(held.get());
        remove.retainAll(removable);
        remove.removeAll(desired);
        return new Plan("SUCCESS", "", Set.copyOf(add), Set.copyOf(remove));
    }

    /** Every linked account gets the linked roles, plus the role mapped to each of its groups; names match in any case. */
    static Set<String> desired(RoleSettings r, Set<String> groups) {
        Set<String> desired = new HashSet<>(r.linkedRoles());
        Set<String> lower = new HashSet<>();
        groups.forEach(group -> lower.add(group.toLowerCase(Locale.ROOT)));
        r.groups().forEach((group, role) -> { if (lower.contains(group.toLowerCase(Locale.ROOT))) desired.add(role); });
        return desired;
    }

    private void queue(String discord) throws SQLException {
        Settings s = settings.get();
        if (!s.roleSync().enabled() || s.guild().isEmpty()) return;
        store.roleQueue(s.guild(), discord, clock.instant(), false, 0);
        refresh();
    }

    private void later(Callable<Void> task) {
        if (closed) return;
        try {
            worker.execute(() -> {
                try { task.call(); } catch (Exception e) { errors.accept(e); }
            });
        } catch (RejectedExecutionException ignored) { }
    }

    /**
     * With role sync off only cleanup targets are taken. Nothing is taken while the bot is not
     * ready, so queued targets wait for it. A changed mapping, or a period without member events,
     * sweeps every link; a running sweep moves on by one page per round.
     */
    private void work() {
        if (closed) return;
        try {
            Settings s = settings.get();
            if (!transport.ready()) return;
            RoleSettings r = s.roleSync();
            if (r.enabled() && (seen != null && !seen.equals(r)
                    || !transport.memberEvents() && clock.instant().isAfter(lastSweep.plus(PERIOD))))
                sweep(false, Set.of());
            seen = r;
            // At most 20 targets per round, so a sweep's next page is not held up.
            boolean more = advance(s.guild());
            for (int i = 0; !closed; i++) {
                Optional<Store.RoleTarget> next = store.roleNext(clock.instant(), r.enabled(), s.guild());
                if (next.isEmpty()) break;
                if (i == 20) { more = true; break; }
                apply(next.get());
            }
            if (more) refresh();
        } catch (Exception e) {
            failure = e.getClass().getSimpleName();
            errors.accept(e);
        }
    }

    /**
     * Links are queued page by page (phase 0), then the other targets (phase 1). A cleanup ends,
     * and forgets the roles it removed, only once every target is done. True while a page was
     * taken.
     */
    private boolean advance(String guild) throws SQLException {
        Optional<Store.RoleSweep> found = store.roleSweep(guild);
        if (found.isEmpty()) return false;
        Store.RoleSweep sweep = found.get();
        Instant now = clock.instant();
        if (sweep.phase() == 0) {
            List<Store.Link> page = store.linksPage(sweep.linkCursor(), 100);
            for (Store.Link link : page) store.roleQueue(guild, link.discord(), now, sweep.cleanup(), sweep.batch());
            store.roleSweepProgress(new Store.RoleSweep(guild, sweep.cleanup(), page.isEmpty() ? sweep.linkCursor()
                    : page.get(page.size() - 1).uuid().toString(), "", page.isEmpty() ? 1 : 0, sweep.batch()));
            return true;
        }
        if (sweep.phase() == 1) {
            List<Store.RoleTarget> page = store.roleTargetsPage(guild, sweep.targetCursor(), 100);
            // Targets this sweep queued for their link are not queued twice.
            for (Store.RoleTarget target : page)
                if (target.batch() != sweep.batch()) store.roleQueue(guild, target.discord(), now, sweep.cleanup(), sweep.batch());
            store.roleSweepProgress(new Store.RoleSweep(guild, sweep.cleanup(), sweep.linkCursor(), page.isEmpty()
                    ? sweep.targetCursor() : page.get(page.size() - 1).discord(), page.isEmpty() ? 2 : 1, sweep.batch()));
            return true;
        }
        Map<String, Long> counts = store.roleCounts(guild, 0);
        if (sweep.cleanup() && (counts.containsKey("QUEUED") || counts.containsKey("PENDING") || counts.containsKey("FAILED")))
            return false;
        store.roleSweepDone(guild, sweep.cleanup());
        return false;
    }

    /**
     * Unknown groups and failed changes leave the target dirty, due again after RETRY. A target
     * requeued while its plan was made (a link or unlink) is left to be planned again.
     */
    private void apply(Store.RoleTarget target) throws SQLException {
        Instant now = clock.instant();
        Plan plan;
        try {
            plan = plan(target.discord(), target.cleanup(), target.cleanup() ? store.roleCleanupRoles(target.guild()) : Set.of());
            // Given roles are remembered first, so a later cleanup finds them even if this fails.
            if (!plan.add().isEmpty()) store.roleRemember(target.guild(), plan.add());
            if (!store.roleCurrent(target)) return;
            if (!plan.add().isEmpty() || !plan.remove().isEmpty()) transport.change(target.discord(), plan.add(), plan.remove());
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            failure = e.getClass().getSimpleName();
            errors.accept(e);
            store.roleFinish(target, "FAILED", now.plus(RETRY), true);
            return;
        }
        failure = plan.reason();
        boolean pending = plan.status().equals("PENDING");
        store.roleFinish(target, plan.status(), pending ? now.plus(RETRY) : now, pending);
    }

    /** Runs after the plugin stopped taking io and main-thread work; a step under way gets 2 seconds. */
    public void close() {
        closed = true;
        worker.shutdownNow();
        try { worker.awaitTermination(2, TimeUnit.SECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
