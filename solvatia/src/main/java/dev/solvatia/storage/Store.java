/*
 * Keeps the plugin's state in one SQLite database: Minecraft–Discord account links, language
 * preferences, the single panel and status-card locations, console message receipts, managed
 * command ids, and per-guild role sync targets with resumable sweeps. The constructor checks
 * integrity, backs up older schema versions, migrates them to version 3 and creates or validates
 * every table in one transaction. Every public instance method that uses the connection is
 * synchronized, so all access to it is serialized; multi-statement writes turn auto-commit off and
 * restore it in a finally block. A volatile writable flag, cleared when certain writes fail, makes
 * later guarded mutations throw while reads keep working. Each committed link change bumps an
 * in-memory generation, refreshes tracked reward generations and calls a listener, so callers can
 * compare snapshots taken before and after.
 */
package dev.solvatia.storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class Store implements AutoCloseable {
    /**
     * One connection for the store's whole life; its auto-commit mode is switched per transaction,
     * so any method that turns it off must turn it back on before returning, or later
     * single-statement writes would silently join an open transaction.
     */
    private final Connection db;

    /**
     * One row of the links table. version is a fresh random UUID string per link and acts as a
     * compare token: unlink and updateDiscordName only act when the stored version still matches,
     * so a stale Link cannot touch a newer link for the same player.
     */
    public record Link(UUID uuid, String discord, String name, Instant linkedAt,
                       String version, String discordName) {
        /**
         * Leaves the Discord display name empty.
         */
        public Link(UUID uuid, String discord, String name, Instant linkedAt, String version) {
            this(uuid, discord, name, linkedAt, version, "");
        }

        /**
         * Normalizes a null display name to an empty string, so the NOT NULL column and later
         * equality checks never meet null.
         */
        public Link {
            discordName = discordName == null ? "" : discordName;
        }
    }

    /**
     * Location of the one panel message, stored as row id 1 of panel_state.
     */
    public record Panel(String guild, String channel, String message) {
    }

    /**
     * Pairs a lookup result with a counter value read under the same lock, so a caller that later
     * reads a different value knows a link changed in between.
     */
    public record LinkSnapshot(Optional<Link> link, long generation) {
    }

    /**
     * One row of role_targets. revision is checked by roleCurrent and roleFinish, so work done for
     * an older queued revision is not recorded; due is stored as epoch milliseconds.
     */
    public record RoleTarget(String guild, String discord, long revision, Instant due, String status,
                             boolean cleanup, long batch) {
    }

    /**
     * Stored progress of a guild-wide role pass; the cursors start empty and hold the last id
     * processed, so a pass can resume after a restart.
     */
    public record RoleSweep(String guild, boolean cleanup, String linkCursor,
                            String targetCursor, int phase, long batch) {
    }

    /**
     * Thrown by link when its validity check fails just before commit; as an SQLException it takes
     * the same rollback path, but link leaves the store writable for it.
     */
    public static final class Revoked extends SQLException {
        public Revoked() {
            super("Owner context revoked before commit");
        }
    }

    /**
     * Incremented once per committed link change; read by linkGeneration and snapshotByDiscord.
     */
    private final AtomicLong linkGeneration = new AtomicLong();
    /**
     * Source of unique reward generation numbers; it starts at 0, so the first number handed out
     * is 1 and -1 can mean untracked.
     */
    private final AtomicLong rewardSequence = new AtomicLong();
    /**
     * Generation per Discord id, only for ids registered through rewardSnapshot; held to 256
     * entries.
     */
    private final ConcurrentHashMap<String, Long> rewardGenerations =
            new ConcurrentHashMap<>();
    /**
     * Called with the Discord id after each committed link change; the no-op default means
     * linkChanged never checks for null, and volatile makes a listener set on another thread
     * visible.
     */
    private volatile Consumer<String> linkListener = discord -> {
    };

    public long linkGeneration() {
        return linkGeneration.get();
    }

    /**
     * Synchronized, so no link change can commit between the lookup and the counter read, since
     * every link change runs under the same lock.
     */
    public synchronized LinkSnapshot snapshotByDiscord(String id) throws SQLException {
        return new LinkSnapshot(byDiscord(id), linkGeneration.get());
    }

    public void linkListener(Consumer<String> listener) {
        linkListener = Objects.requireNonNull(listener);
    }

    /**
     * Gives -1 for ids never registered by rewardSnapshot or dropped from the map since.
     */
    public long rewardGeneration(String discord) {
        return rewardGenerations.getOrDefault(discord, -1L);
    }

    /**
     * Registers the id on first call with the next sequence number and returns the stored
     * generation. Example: with the sequence at 4, a first call for id A stores 5; a later link
     * change for A stores the next number, say 6, so a caller holding 5 sees the change.
     */
    public synchronized LinkSnapshot rewardSnapshot(String discord) throws SQLException {
        Optional<Link> link = byDiscord(discord);
        if (!rewardGenerations.containsKey(discord)) {
            // At 256 tracked ids, one existing key, whichever the map's iteration yields first, is
            // removed before adding; that id then reads as -1 until registered again.
            if (rewardGenerations.size() >= 256) {
                rewardGenerations.remove(rewardGenerations.keys().nextElement());
            }
            rewardGenerations.put(discord, rewardSequence.incrementAndGet());
        }
        return new LinkSnapshot(link, rewardGeneration(discord));
    }

    /**
     * Called only after a commit, so counters and the listener never reflect a rolled-back write.
     * computeIfPresent renumbers only ids already tracked and leaves others unregistered.
     */
    private void linkChanged(String discord) {
        linkGeneration.incrementAndGet();
        rewardGenerations.computeIfPresent(discord,
                (ignored, sequence) -> rewardSequence.incrementAndGet());
        // Runs on the calling thread while the store's monitor is held, because every caller is a
        // synchronized method.
        linkListener.accept(discord);
    }

    /**
     * Cleared after failed writes and never set back to true here, so once false every
     * requireWrite-guarded method throws until a new Store is built; reads are unaffected.
     */
    private volatile boolean writable = true;

    /**
     * Opens a feature's own SQLite file, creating its folder, and runs its schema statements: a
     * lock held elsewhere is waited for up to 3 s, and writes go through a write-ahead log synced
     * in full. A failure closes the file again.
     */
    public static Connection open(Path file, String... schema) throws Exception {
        // toAbsolutePath gives even a bare file name a parent folder to create.
        Files.createDirectories(file.toAbsolutePath().getParent());
        // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL.
        Class.forName("org.sqlite.JDBC");
        Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
        try (Statement s = db.createStatement()) {
            s.execute("PRAGMA busy_timeout=3000");
            s.execute("PRAGMA journal_mode=WAL");
            s.execute("PRAGMA synchronous=FULL");
            // Schema statements run with auto-commit on, so each commits on its own and a later
            // failure leaves earlier ones applied.
            for (String statement : schema) s.execute(statement);
        } catch (SQLException e) {
            db.close();
            throw e;
        }
        return db;
    }

    public Store(Path file) throws Exception {
        Files.createDirectories(file.getParent());
        Class.forName("org.sqlite.JDBC");
        db = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
        try (Statement s = db.createStatement()) {
            s.execute("PRAGMA busy_timeout=3000");
            s.execute("PRAGMA foreign_keys=ON");
            // quick_check returns a single row reading ok for a sound file; anything else aborts
            // startup before any schema change is made.
            try (var r = s.executeQuery("PRAGMA quick_check")) {
                if (!r.next() || !r.getString(1).equals("ok"))
                    throw new SQLException("Database integrity check failed");
            }
            s.execute("CREATE TABLE IF NOT EXISTS schema_version(version INTEGER NOT NULL)");
            // 0 stands for a file with no version row, such as a brand-new database.
            int schema = 0;
            try (var r = s.executeQuery("SELECT version FROM schema_version")) {
                if (r.next()) {
                    schema = r.getInt(1);
                    // Exactly one row with a value from 1 to 3 is accepted; a second row or any
                    // other value rejects the file.
                    if (schema < 1 || schema > 3 || r.next())
                        throw new SQLException("Unsupported database schema");
                }
            }
            // Older schemas are copied aside before they are migrated
            if (schema > 0 && schema < 3) {
                // VACUUM INTO writes a full copy of the database; for a file named store.db at
                // schema 1 the copy is store.db.backup-schema1- followed by a random UUID in the
                // same folder, so repeated starts never reuse a name.
                Path backup = file.toAbsolutePath().resolveSibling(file.getFileName()
                        + ".backup-schema" + schema + "-" + UUID.randomUUID());
                try (PreparedStatement copy = db.prepareStatement("VACUUM INTO ?")) {
                    copy.setString(1, backup.toString());
                    copy.execute();
                }
            }
            // A version-3 file without either reward table gets one copy before
            // initializeLinkRewardFacts creates and fills them; the count is 0 only when neither
            // exists.
            if (schema == 3) {
                boolean needsRewardBackup;
                try (var rows = s.executeQuery("""
                        SELECT COUNT(*) FROM sqlite_master WHERE type='table'
                        AND name IN ('link_reward_seen','link_reward_origins')""")) {
                    needsRewardBackup = rows.next() && rows.getInt(1) == 0;
                }
                if (needsRewardBackup) {
                    Path backup = file.toAbsolutePath().resolveSibling(file.getFileName()
                            + ".backup-reward-observations-" + UUID.randomUUID());
                    try (PreparedStatement copy = db.prepareStatement("VACUUM INTO ?")) {
                        copy.setString(1, backup.toString());
                        copy.execute();
                    }
                }
            }
            // Set before the transaction starts, since SQLite does not allow switching into WAL
            // mode inside an open transaction.
            s.execute("PRAGMA journal_mode=WAL");
            s.execute("PRAGMA synchronous=FULL");
            db.setAutoCommit(false);
            s.execute("""
                    CREATE TABLE IF NOT EXISTS links(
                    uuid TEXT PRIMARY KEY, discord TEXT NOT NULL UNIQUE,
                    name TEXT NOT NULL, linked_at TEXT NOT NULL,
                    version TEXT NOT NULL UNIQUE, discord_name TEXT NOT NULL DEFAULT '')""");
            // CREATE TABLE IF NOT EXISTS never alters an existing table, so an existing links
            // table's columns are checked here.
            Set<String> columns = new HashSet<>();
            try (var r = s.executeQuery("PRAGMA table_info(links)")) {
                while (r.next()) columns.add(r.getString("name"));
            }
            if (!columns.containsAll(Set.of("uuid", "discord", "name", "linked_at", "version")))
                throw new SQLException("Invalid database schema");
            // Only a schema-1 file may lack discord_name and gets it added with an empty default;
            // any other version without it is rejected.
            if (!columns.contains("discord_name")) {
                if (schema != 1) throw new SQLException("Invalid database schema");
                s.execute("ALTER TABLE links ADD COLUMN discord_name TEXT NOT NULL DEFAULT ''");
            }
            // Whatever version was read, the row now holds 3.
            if (schema == 0) s.execute("INSERT INTO schema_version VALUES(3)");
            else if (schema < 3) s.execute("UPDATE schema_version SET version=3");
            // The CHECK limits language to three values; preference() with any other value fails
            // and clears writable.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS player_preferences(
                    uuid TEXT PRIMARY KEY, language TEXT NOT NULL
                    CHECK(language IN ('en','tr','auto')))""");
            // CHECK(id=1) allows a single row, which panel() overwrites in place.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS panel_state(id INTEGER PRIMARY KEY CHECK(id=1),
                    guild TEXT NOT NULL, channel TEXT NOT NULL, message TEXT NOT NULL)""");
            s.execute("CREATE TABLE IF NOT EXISTS console_receipts(message TEXT PRIMARY KEY, accepted_at TEXT NOT NULL, result TEXT NOT NULL)");
            s.execute("CREATE TABLE IF NOT EXISTS managed_commands(id TEXT PRIMARY KEY, guild TEXT NOT NULL)");
            s.execute("CREATE TABLE IF NOT EXISTS status_card(id INTEGER PRIMARY KEY CHECK(id=1), channel TEXT NOT NULL, message TEXT NOT NULL)");
            // A version-3 file must already have all four role tables with the expected columns;
            // table_info on a missing table returns no rows, so a missing table fails the same
            // check. Older versions skip this and get the tables created below.
            if (schema == 3) {
                Set<String> cols = new HashSet<>();
                try (var r = s.executeQuery("PRAGMA table_info(role_targets)")) {
                    while (r.next()) cols.add(r.getString("name"));
                }
                if (!cols.containsAll(Set.of("guild", "discord", "revision", "dirty", "due",
                        "status", "cleanup", "batch")))
                    throw new SQLException("Invalid role schema");
                for (String table : List.of("role_history", "role_sweeps", "role_cleanup_roles")) {
                    Set<String> found = new HashSet<>();
                    try (var r = s.executeQuery("PRAGMA table_info(" + table + ")")) {
                        while (r.next()) found.add(r.getString("name"));
                    }
                    Set<String> required = table.equals("role_sweeps")
                            ? Set.of("guild", "cleanup", "link_cursor", "target_cursor", "phase", "batch")
                            : Set.of("guild", "role");
                    if (!found.containsAll(required))
                        throw new SQLException("Invalid role schema");
                }
            }
            s.execute("CREATE TABLE IF NOT EXISTS role_history(guild TEXT NOT NULL,role TEXT NOT NULL,PRIMARY KEY(guild,role))");
            s.execute("CREATE TABLE IF NOT EXISTS role_targets(guild TEXT NOT NULL,discord TEXT NOT NULL,revision INTEGER NOT NULL,dirty INTEGER NOT NULL,due INTEGER NOT NULL,status TEXT NOT NULL,cleanup INTEGER NOT NULL,batch INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(guild,discord))");
            // Matches roleNext's filter on dirty and due and its ordering by due.
            s.execute("CREATE INDEX IF NOT EXISTS role_due ON role_targets(dirty,due)");
            s.execute("CREATE TABLE IF NOT EXISTS role_sweeps(guild TEXT PRIMARY KEY,cleanup INTEGER NOT NULL,link_cursor TEXT NOT NULL,target_cursor TEXT NOT NULL,phase INTEGER NOT NULL,batch INTEGER NOT NULL)");
            s.execute("CREATE TABLE IF NOT EXISTS role_cleanup_roles(guild TEXT NOT NULL,role TEXT NOT NULL,PRIMARY KEY(guild,role))");
            initializeLinkRewardFacts(s);
            // Receipts still marked accepted never had a result recorded before the last shutdown,
            // so their outcome is reset to unknown.
            s.execute("UPDATE console_receipts SET result='unknown' WHERE result='accepted'");
            db.commit();
            // Back to auto-commit, so later single-statement writes commit at once.
            db.setAutoCommit(true);
        } catch (Exception e) {
            try {
                if (!db.getAutoCommit()) db.rollback();
            } catch (SQLException rollback) {
                e.addSuppressed(rollback);
            }
            db.close();
            throw e;
        }
    }

    /**
     * Creates and validates the two first-link tables and seeds them from current links; runs
     * inside the constructor's transaction.
     */
    private static void initializeLinkRewardFacts(Statement s) throws SQLException {
        Set<String> existing = new HashSet<>();
        try (var rows = s.executeQuery("""
                SELECT name FROM sqlite_master WHERE type='table'
                AND name IN ('link_reward_seen','link_reward_origins')""")) {
            while (rows.next()) existing.add(rows.getString(1));
        }
        // Both tables or neither are accepted; exactly one means a partial earlier setup and is
        // rejected.
        if (existing.size() == 1)
            throw new SQLException("Incomplete first-link observation schema");
        s.execute("""
                CREATE TABLE IF NOT EXISTS link_reward_seen(
                kind TEXT NOT NULL CHECK(kind IN ('minecraft','discord')),
                identity TEXT NOT NULL,PRIMARY KEY(kind,identity))""");
        s.execute("""
                CREATE TABLE IF NOT EXISTS link_reward_origins(
                version TEXT PRIMARY KEY NOT NULL,uuid TEXT NOT NULL,
                discord TEXT NOT NULL)""");
        // table_info's pk column gives each key column's 1-based position and 0 for other columns,
        // so the check demands a key of exactly kind then identity for link_reward_seen and
        // version alone for link_reward_origins.
        for (String table : List.of("link_reward_seen", "link_reward_origins")) {
            Set<String> columns = new HashSet<>();
            Map<String, Integer> key = new HashMap<>();
            try (var rows = s.executeQuery("PRAGMA table_info(" + table + ")")) {
                while (rows.next()) {
                    columns.add(rows.getString("name"));
                    if (rows.getInt("pk") > 0) key.put(rows.getString("name"), rows.getInt("pk"));
                }
            }
            Map<String, Integer> expected = table.equals("link_reward_seen")
                    ? Map.of("kind", 1, "identity", 2)
                    : Map.of("version", 1);
            Set<String> required = table.equals("link_reward_seen")
                    ? Set.of("kind", "identity")
                    : Set.of("version", "uuid", "discord");
            if (!key.equals(expected) || !columns.containsAll(required))
                throw new SQLException("Invalid first-link observation schema");
        }
        // Every identity already linked is marked seen, so no existing player or Discord account
        // can later count as a first link; OR IGNORE makes re-running this on each start a no-op.
        s.execute("""
                INSERT OR IGNORE INTO link_reward_seen SELECT 'minecraft',uuid FROM links""");
        s.execute("""
                INSERT OR IGNORE INTO link_reward_seen SELECT 'discord',discord FROM links""");
    }

    /**
     * True only when this exact link, matched on version, player and Discord id, was recorded as a
     * first link when created; relinking the same pair makes a new version that is not found.
     */
    public synchronized boolean firstRewardEligible(Link link) throws SQLException {
        try (var statement = db.prepareStatement("""
                SELECT 1 FROM link_reward_origins WHERE version=? AND uuid=? AND discord=?""")) {
            statement.setString(1, link.version());
            statement.setString(2, link.uuid().toString());
            statement.setString(3, link.discord());
            try (var rows = statement.executeQuery()) {
                return rows.next();
            }
        }
    }

    /**
     * Runs inside link's transaction, so its rows roll back with a failed link. Each INSERT OR
     * IGNORE returns 1 when the identity is new and 0 when it was seen before.
     */
    private void observeRewardOrigin(Link link) throws SQLException {
        int minecraft;
        int discord;
        try (var statement = db.prepareStatement("""
                INSERT OR IGNORE INTO link_reward_seen VALUES(?,?)""")) {
            statement.setString(1, "minecraft");
            statement.setString(2, link.uuid().toString());
            minecraft = statement.executeUpdate();
            statement.setString(1, "discord");
            statement.setString(2, link.discord());
            discord = statement.executeUpdate();
        }
        // Only a link whose both identities were never seen before counts as a first link
        if (minecraft == 1 && discord == 1) {
            // Example: a player first linking Discord account D records an origin; after unlinking
            // and linking to a new account E, the player insert returns 0, so E's link records
            // none.
            try (var statement = db.prepareStatement("""
                    INSERT INTO link_reward_origins VALUES(?,?,?)""")) {
                statement.setString(1, link.version());
                statement.setString(2, link.uuid().toString());
                statement.setString(3, link.discord());
                statement.executeUpdate();
            }
        }
    }

    public boolean writable() {
        return writable;
    }

    /**
     * Called first by guarded mutations, before any statement runs.
     */
    private void requireWrite() throws SQLException {
        if (!writable) throw new SQLException("Data mutations unavailable");
    }

    public synchronized Optional<Link> byUuid(UUID uuid) throws SQLException {
        return find("uuid", uuid.toString());
    }

    public synchronized Optional<Link> byDiscord(String id) throws SQLException {
        return find("discord", id);
    }

    /**
     * Callers pass only uuid or discord as the column; both are unique, so at most one row
     * matches. linked_at is parsed back with Instant.parse, matching the Instant.toString form
     * link() writes.
     */
    private Optional<Link> find(String column, String value) throws SQLException {
        try (PreparedStatement s = db.prepareStatement("SELECT * FROM links WHERE " + column + "=?")) {
            s.setString(1, value);
            try (var r = s.executeQuery()) {
                return r.next() ? Optional.of(new Link(UUID.fromString(r.getString("uuid")), r.getString("discord"), r.getString("name"), Instant.parse(r.getString("linked_at")), r.getString("version"), r.getString("discord_name"))) : Optional.empty();
            }
        }
    }

    /**
     * Minecraft names ignore case, and links.name is neither unique nor case-insensitive, so the
     * most recently linked row with that name wins.
     */
    public synchronized Optional<Link> byName(String name) throws SQLException {
        try (PreparedStatement s = db.prepareStatement("SELECT * FROM links WHERE name=? COLLATE NOCASE ORDER BY linked_at DESC LIMIT 1")) {
            s.setString(1, name);
            try (var r = s.executeQuery()) {
                return r.next() ? Optional.of(new Link(UUID.fromString(r.getString("uuid")), r.getString("discord"), r.getString("name"), Instant.parse(r.getString("linked_at")), r.getString("version"), r.getString("discord_name"))) : Optional.empty();
            }
        }
    }

    /** The status card's location: the channel id at index 0 and the message id at index 1. */
    public synchronized Optional<String[]> statusCard() throws SQLException {
        // Reads the single row id 1 written by statusCard(String, String).
        try (Statement s = db.createStatement(); var r = s.executeQuery("SELECT channel,message FROM status_card WHERE id=1")) {
            return r.next() ? Optional.of(new String[] {r.getString(1), r.getString(2)}) : Optional.empty();
        }
    }

    /** Replaces the stored status card location; there is one card per plugin. */
    public synchronized void statusCard(String channel, String message) throws SQLException {
        requireWrite();
        try (PreparedStatement s = db.prepareStatement("""
                INSERT INTO status_card VALUES(1,?,?)
                ON CONFLICT(id) DO UPDATE SET channel=excluded.channel,message=excluded.message""")) {
            s.setString(1, channel);
            s.setString(2, message);
            s.executeUpdate();
        } catch (SQLException e) {
            // A failed write clears writable, so later guarded mutations throw.
            writable = false;
            throw e;
        }
    }

    public synchronized Link link(UUID uuid, String discord, String name, Instant now) throws SQLException {
        // No validity check, so a successful insert always commits.
        return link(uuid, discord, name, now, () -> true);
    }

    public synchronized Link link(UUID uuid, String discord, String name, Instant now,
                                  BooleanSupplier valid) throws SQLException {
        // No Discord display name is given, so an empty one is stored.
        return link(uuid, discord, name, "", now, valid);
    }

    public synchronized Link link(UUID uuid, String discord, String name, String discordName,
                                  Instant now) throws SQLException {
        return link(uuid, discord, name, discordName, now, () -> true);
    }

    /**
     * Inserts the link, records first-link facts and requeues role targets in one transaction,
     * commits only if valid still returns true, then notifies. Throws IllegalArgumentException for
     * a bad display name before any transaction starts.
     */
    public synchronized Link link(UUID uuid, String discord, String name, String discordName,
                                  Instant now, BooleanSupplier valid) throws SQLException {
        requireWrite();
        discordName = checkedDiscordName(discordName);
        // A fresh version per link, used later by unlink and updateDiscordName as the compare
        // token.
        Link link = new Link(uuid, discord, name, now, UUID.randomUUID().toString(), discordName);
        db.setAutoCommit(false);
        try (PreparedStatement s = db.prepareStatement("INSERT INTO links(uuid,discord,name,linked_at,version,discord_name) VALUES(?,?,?,?,?,?)")) {
            s.setString(1, uuid.toString());
            s.setString(2, discord);
            s.setString(3, name);
            s.setString(4, now.toString());
            s.setString(5, link.version);
            s.setString(6, discordName);
            // A player or Discord id that is already linked breaks the primary key or UNIQUE
            // constraint, which SQLite reports as error code 19.
            s.executeUpdate();
            observeRewardOrigin(link);
            // Requeues this Discord id's targets in every guild: the revision bump voids work
            // already in flight, and due 0 makes them eligible at once.
            try (PreparedStatement dirty = db.prepareStatement("UPDATE role_targets SET revision=revision+1,dirty=1,due=0,status='QUEUED' WHERE discord=?")) {
                dirty.setString(1, discord);
                dirty.executeUpdate();
            }
            // Checked after all writes and just before commit, so a caller can still cancel; a
            // RuntimeException from the supplier also rolls back.
            if (!valid.getAsBoolean()) {
                throw new Revoked();
            }
            db.commit();
            // Only after commit, so listeners never see a rolled-back link.
            linkChanged(discord);
            return link;
        } catch (SQLException | RuntimeException e) {
            try {
                db.rollback();
            } catch (SQLException rollback) {
                writable = false;
                e.addSuppressed(rollback);
            }
            // Revocations and constraint violations (SQLite code 19) keep the store writable
            if (e instanceof SQLException sql && !(e instanceof Revoked) && sql.getErrorCode() != 19) writable = false;
            throw e;
        } finally {
            try {
                db.setAutoCommit(true);
            } catch (SQLException e) {
                writable = false;
                throw e;
            }
        }
    }

    /**
     * Deletes only when uuid and version both still match, returning false when the link is gone
     * or was replaced; only then are the Discord id's role targets requeued and listeners told.
     * Any SQL failure clears writable.
     */
    public synchronized boolean unlink(Link expected) throws SQLException {
        requireWrite();
        db.setAutoCommit(false);
        try (PreparedStatement s = db.prepareStatement("DELETE FROM links WHERE uuid=? AND version=?")) {
            s.setString(1, expected.uuid.toString());
            s.setString(2, expected.version);
            boolean removed = s.executeUpdate() == 1;
            if (removed) {
                try (PreparedStatement dirty = db.prepareStatement("UPDATE role_targets SET revision=revision+1,dirty=1,due=0,status='QUEUED' WHERE discord=?")) {
                    dirty.setString(1, expected.discord());
                    dirty.executeUpdate();
                }
            }
            db.commit();
            if (removed) linkChanged(expected.discord());
            return removed;
        } catch (SQLException e) {
            try {
                db.rollback();
            } catch (SQLException rollback) {
                e.addSuppressed(rollback);
            }
            writable = false;
            throw e;
        } finally {
            db.setAutoCommit(true);
        }
    }

    public synchronized Map<UUID, String> preferences() throws SQLException {
        Map<UUID, String> map = new HashMap<>();
        // Columns are read by position as uuid then language, the table's declared order.
        try (Statement s = db.createStatement(); var r = s.executeQuery("SELECT * FROM player_preferences")) {
            while (r.next()) map.put(UUID.fromString(r.getString(1)), r.getString(2));
        }
        return map;
    }

    public synchronized void preference(UUID uuid, String language) throws SQLException {
        requireWrite();
        // Upsert: a player's existing language is replaced rather than duplicated.
        try (PreparedStatement s = db.prepareStatement("""
                INSERT INTO player_preferences VALUES(?,?)
                ON CONFLICT(uuid) DO UPDATE SET language=excluded.language""")) {
            s.setString(1, uuid.toString());
            s.setString(2, language);
            s.executeUpdate();
        } catch (SQLException e) {
            writable = false;
            throw e;
        }
    }

    public synchronized Optional<Panel> panel() throws SQLException {
        // Reads the single row id 1 written by panel(Panel).
        try (Statement s = db.createStatement(); var r = s.executeQuery("SELECT guild,channel,message FROM panel_state WHERE id=1")) {
            return r.next() ? Optional.of(new Panel(r.getString(1), r.getString(2), r.getString(3))) : Optional.empty();
        }
    }

    public synchronized void panel(Panel panel) throws SQLException {
        requireWrite();
        // Replaces every field of row 1, so only one panel location is ever stored.
        try (PreparedStatement s = db.prepareStatement("""
                INSERT INTO panel_state VALUES(1,?,?,?)
                ON CONFLICT(id) DO UPDATE SET guild=excluded.guild,
                channel=excluded.channel,message=excluded.message""")) {
            s.setString(1, panel.guild);
            s.setString(2, panel.channel);
            s.setString(3, panel.message);
            s.executeUpdate();
        } catch (SQLException e) {
            writable = false;
            throw e;
        }
    }

    /**
     * Records a console message id once; true only for an id not seen within the retention window.
     * Each statement commits on its own.
     */
    public synchronized boolean accept(String id, Instant now) throws SQLException {
        requireWrite();
        try (PreparedStatement clean = db.prepareStatement("DELETE FROM console_receipts WHERE accepted_at<?")) {
            // Drops receipts older than 30 days by comparing Instant.toString text, so an id may
            // be accepted again once its receipt has been pruned.
            clean.setString(1, now.minus(Duration.ofDays(30)).toString());
            clean.executeUpdate();
        }
        try (Statement s = db.createStatement(); var r = s.executeQuery("SELECT count(*) FROM console_receipts")) {
            // After pruning, 20000 stored receipts reject any new id; this leaves writable
            // unchanged.
            if (r.next() && r.getInt(1) >= 20000) throw new SQLException("Receipt capacity reached");
        }
        // OR IGNORE turns a repeated id into an update count of 0, returned as false.
        try (PreparedStatement s = db.prepareStatement("INSERT OR IGNORE INTO console_receipts VALUES(?,?,'accepted')")) {
            s.setString(1, id);
            s.setString(2, now.toString());
            return s.executeUpdate() == 1;
        }
    }

    public synchronized void result(String id, String result) throws SQLException {
        // An id with no receipt matches no row and changes nothing.
        try (PreparedStatement s = db.prepareStatement("UPDATE console_receipts SET result=? WHERE message=?")) {
            s.setString(1, result);
            s.setString(2, id);
            s.executeUpdate();
        }
    }

    /**
     * Reads the old row first to learn the Discord id; name<>? skips a same-name write, so the
     * counter and listener move only on a real change and a missing player updates nothing.
     */
    public synchronized void updateName(UUID uuid, String name) throws SQLException {
        requireWrite();
        Optional<Link> previous = byUuid(uuid);
        try (PreparedStatement s = db.prepareStatement("""
                UPDATE links SET name=? WHERE uuid=? AND name<>?""")) {
            s.setString(1, name);
            s.setString(2, uuid.toString());
            s.setString(3, name);
            if (s.executeUpdate() > 0 && previous.isPresent()) linkChanged(previous.get().discord());
        }
    }

    /**
     * Compare-and-set on player, Discord id and version; empty when no row matched, otherwise the
     * re-read link, kept only if it still has the same Discord id and version.
     */
    public synchronized Optional<Link> updateDiscordName(Link expected, String discordName)
            throws SQLException {
        requireWrite();
        discordName = checkedDiscordName(discordName);
        try (PreparedStatement s = db.prepareStatement("""
                UPDATE links SET discord_name=? WHERE uuid=? AND discord=? AND version=?""")) {
            s.setString(1, discordName);
            s.setString(2, expected.uuid.toString());
            s.setString(3, expected.discord);
            s.setString(4, expected.version);
            if (s.executeUpdate() != 1) return Optional.empty();
            return byUuid(expected.uuid).filter(current -> current.discord.equals(expected.discord)
                    && current.version.equals(expected.version));
        } catch (SQLException e) {
            writable = false;
            throw e;
        }
    }

    /**
     * null becomes empty; more than 100 UTF-16 units or any ISO control character throws
     * IllegalArgumentException.
     */
    private static String checkedDiscordName(String name) {
        if (name == null) return "";
        if (name.length() > 100 || name.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Invalid Discord username");
        return name;
    }

    public synchronized Set<String> commands(String guild) throws SQLException {
        Set<String> ids = new HashSet<>();
        try (PreparedStatement s = db.prepareStatement("SELECT id FROM managed_commands WHERE guild=?")) {
            s.setString(1, guild);
            try (var r = s.executeQuery()) {
                while (r.next()) ids.add(r.getString(1));
            }
        }
        return ids;
    }

    /**
     * Values go in table order, id then guild; OR IGNORE leaves an id already stored under its
     * first guild.
     */
    public synchronized void command(String guild, String id) throws SQLException {
        requireWrite();
        try (PreparedStatement s = db.prepareStatement("INSERT OR IGNORE INTO managed_commands VALUES(?,?)")) {
            s.setString(1, id);
            s.setString(2, guild);
            s.executeUpdate();
        }
    }

    public synchronized void forgetCommand(String id) throws SQLException {
        requireWrite();
        // An unknown id deletes nothing.
        try (PreparedStatement s = db.prepareStatement("DELETE FROM managed_commands WHERE id=?")) {
            s.setString(1, id);
            s.executeUpdate();
        }
    }

    /**
     * Keyset paging by uuid text: pass an empty cursor first, then the last uuid of the previous
     * page; with limit 2 returning a then b, the next call uses b. Limits outside 1–100 throw.
     */
    public synchronized List<Link> linksPage(String cursor, int limit) throws SQLException {
        if (limit < 1 || limit > 100) throw new IllegalArgumentException();
        List<Link> out = new ArrayList<>();
        try (PreparedStatement s = db.prepareStatement("SELECT * FROM links WHERE uuid>? ORDER BY uuid LIMIT ?")) {
            s.setString(1, cursor);
            s.setInt(2, limit);
            try (var r = s.executeQuery()) {
                while (r.next()) out.add(new Link(UUID.fromString(r.getString("uuid")), r.getString("discord"), r.getString("name"), Instant.parse(r.getString("linked_at")), r.getString("version"), r.getString("discord_name")));
            }
        }
        return List.copyOf(out);
    }

    public synchronized Set<String> roleHistory(String guild) throws SQLException {
        Set<String> out = new HashSet<>();
        try (PreparedStatement s = db.prepareStatement("SELECT role FROM role_history WHERE guild=?")) {
            s.setString(1, guild);
            try (var r = s.executeQuery()) {
                while (r.next()) out.add(r.getString(1));
            }
        }
        // Returns an unmodifiable copy.
        return Set.copyOf(out);
    }

    /**
     * Capacity is checked on the union before writing. Example: 2000 stored roles plus 60 given
     * ids, 10 already stored, make 2050, above 2048, so nothing is written. A failure rolls the
     * batch back as a whole.
     */
    public synchronized void roleRemember(String guild, Set<String> ids) throws SQLException {
        requireWrite();
        Set<String> all = new HashSet<>(roleHistory(guild));
        all.addAll(ids);
        if (all.size() > 2048) throw new SQLException("Role history capacity reached");
        db.setAutoCommit(false);
        try (PreparedStatement s = db.prepareStatement("INSERT OR IGNORE INTO role_history VALUES(?,?)")) {
            for (String id : ids) {
                s.setString(1, guild);
                s.setString(2, id);
                s.addBatch();
            }
            s.executeBatch();
            db.commit();
        } catch (SQLException e) {
            db.rollback();
            throw e;
        } finally {
            db.setAutoCommit(true);
        }
    }

    public synchronized void roleQueue(String guild, String discord, Instant now, boolean cleanup,
                                       long batch) throws SQLException {
        requireWrite();
        // A new target starts at revision 1, dirty and due now; an existing one gets revision plus
        // one and is queued again. batch 0 keeps the stored batch: stored 7 with 0 stays 7, with 9
        // becomes 9.
        try (PreparedStatement s = db.prepareStatement("""
                INSERT INTO role_targets VALUES(?,?,1,1,?,'QUEUED',?,?)
                ON CONFLICT(guild,discord) DO UPDATE SET revision=revision+1,dirty=1,
                due=excluded.due,status='QUEUED',cleanup=excluded.cleanup,
                batch=CASE WHEN excluded.batch>0 THEN excluded.batch ELSE role_targets.batch END""")) {
            s.setString(1, guild);
            s.setString(2, discord);
            s.setLong(3, now.toEpochMilli());
            s.setInt(4, cleanup ? 1 : 0);
            s.setLong(5, batch);
            s.executeUpdate();
        }
    }

    public synchronized Optional<RoleTarget> roleNext(Instant now, boolean enabled) throws SQLException {
        // An empty guild matches targets in every guild.
        return roleNext(now, enabled, "");
    }

    /**
     * The earliest-due dirty target that is due now; when enabled is false only cleanup targets
     * qualify. Ties on due break by guild then Discord id, so the choice is stable.
     */
    public synchronized Optional<RoleTarget> roleNext(Instant now, boolean enabled,
                                                      String guild) throws SQLException {
        try (PreparedStatement s = db.prepareStatement("""
                SELECT * FROM role_targets WHERE dirty=1 AND due<=?
                AND (?=1 OR cleanup=1) AND (?='' OR guild=?)
                ORDER BY due,guild,discord LIMIT 1""")) {
            s.setLong(1, now.toEpochMilli());
            s.setInt(2, enabled ? 1 : 0);
            s.setString(3, guild);
            s.setString(4, guild);
            try (var r = s.executeQuery()) {
                return r.next() ? Optional.of(roleTarget(r)) : Optional.empty();
            }
        }
    }

    /**
     * Maps the current row of a role_targets query, turning due back into an Instant and cleanup
     * into a boolean.
     */
    private static RoleTarget roleTarget(ResultSet r) throws SQLException {
        return new RoleTarget(r.getString("guild"), r.getString("discord"), r.getLong("revision"),
                Instant.ofEpochMilli(r.getLong("due")), r.getString("status"),
                r.getInt("cleanup") == 1, r.getLong("batch"));
    }

    /**
     * True only while the row keeps the same revision, is still dirty and has the same cleanup
     * flag; any requeue since bumps the revision and makes it false.
     */
    public synchronized boolean roleCurrent(RoleTarget target) throws SQLException {
        try (PreparedStatement s = db.prepareStatement("""
                SELECT revision,dirty,cleanup FROM role_targets
                WHERE guild=? AND discord=?""")) {
            s.setString(1, target.guild());
            s.setString(2, target.discord());
            try (var r = s.executeQuery()) {
                return r.next() && r.getLong(1) == target.revision() && r.getInt(2) == 1
                        && (r.getInt(3) == 1) == target.cleanup();
            }
        }
    }

    /**
     * Writes the outcome only if the revision is unchanged, returning false when the target was
     * requeued meanwhile; passing dirty true with a later due leaves it for roleNext to retry.
     * Statuses outside the four listed throw IllegalArgumentException.
     */
    public synchronized boolean roleFinish(RoleTarget target, String status, Instant due, boolean dirty)
            throws SQLException {
        requireWrite();
        if (!Set.of("SUCCESS", "PENDING", "FAILED", "ABSENT").contains(status))
            throw new IllegalArgumentException();
        try (PreparedStatement s = db.prepareStatement("""
                UPDATE role_targets SET status=?,due=?,dirty=?
                WHERE guild=? AND discord=? AND revision=?""")) {
            s.setString(1, status);
            s.setLong(2, due.toEpochMilli());
            s.setInt(3, dirty ? 1 : 0);
            s.setString(4, target.guild());
            s.setString(5, target.discord());
            s.setLong(6, target.revision());
            return s.executeUpdate() == 1;
        }
    }

    /**
     * Keyset paging by Discord id within one guild, same cursor rule as linksPage; limits outside
     * 1–100 throw.
     */
    public synchronized List<RoleTarget> roleTargetsPage(String guild, String cursor, int limit)
            throws SQLException {
        if (limit < 1 || limit > 100) throw new IllegalArgumentException();
        List<RoleTarget> out = new ArrayList<>();
        try (PreparedStatement s = db.prepareStatement("""
                SELECT * FROM role_targets WHERE guild=? AND discord>?
                ORDER BY discord LIMIT ?""")) {
            s.setString(1, guild);
            s.setString(2, cursor);
            s.setInt(3, limit);
            try (var r = s.executeQuery()) {
                while (r.next()) out.add(roleTarget(r));
            }
        }
        return List.copyOf(out);
    }

    /**
     * Counts per status; batch 0 counts all of the guild's targets, any other value only that
     * batch.
     */
    public synchronized Map<String, Long> roleCounts(String guild, long batch) throws SQLException {
        Map<String, Long> counts = new HashMap<>();
        try (PreparedStatement s = db.prepareStatement("""
                SELECT status,count(*) FROM role_targets
                WHERE guild=? AND (?=0 OR batch=?) GROUP BY status""")) {
            s.setString(1, guild);
            s.setLong(2, batch);
            s.setLong(3, batch);
            try (var r = s.executeQuery()) {
                while (r.next()) counts.put(r.getString(1), r.getLong(2));
            }
        }
        return Map.copyOf(counts);
    }

    /**
     * Counts Discord ids that are linked or targeted in this guild; links carry no guild, and
     * UNION drops duplicates. Example: links D1 and D2 with targets D2 and D3 give 3.
     */
    public synchronized long roleCleanupCount(String guild) throws SQLException {
        try (PreparedStatement s = db.prepareStatement("""
                SELECT count(*) FROM (SELECT discord FROM links
                UNION SELECT discord FROM role_targets WHERE guild=?)""")) {
            s.setString(1, guild);
            try (var r = s.executeQuery()) {
                return r.next() ? r.getLong(1) : 0;
            }
        }
    }

    public synchronized Optional<RoleSweep> roleSweep(String guild) throws SQLException {
        try (PreparedStatement s = db.prepareStatement("SELECT * FROM role_sweeps WHERE guild=?")) {
            s.setString(1, guild);
            try (var r = s.executeQuery()) {
                return r.next() ? Optional.of(new RoleSweep(guild, r.getInt("cleanup") == 1,
                        r.getString("link_cursor"), r.getString("target_cursor"),
                        r.getInt("phase"), r.getLong("batch"))) : Optional.empty();
            }
        }
    }

    /**
     * Roles recorded for the guild's current cleanup sweep; returns an unmodifiable copy.
     */
    public synchronized Set<String> roleCleanupRoles(String guild) throws SQLException {
        Set<String> roles = new HashSet<>();
        try (PreparedStatement s = db.prepareStatement(
                "SELECT role FROM role_cleanup_roles WHERE guild=?")) {
            s.setString(1, guild);
            try (var r = s.executeQuery()) {
                while (r.next()) roles.add(r.getString(1));
            }
        }
        return Set.copyOf(roles);
    }

    /**
     * Starts or restarts the guild's sweep with empty cursors and phase 0, and replaces its
     * cleanup role set in the same transaction; the given roles are stored only for a cleanup
     * sweep.
     */
    public synchronized void roleSweepStart(String guild, boolean cleanup, long batch,
                                            Set<String> roles) throws SQLException {
        requireWrite();
        db.setAutoCommit(false);
        try {
            try (PreparedStatement s = db.prepareStatement("""
                    INSERT INTO role_sweeps VALUES(?,?,'','',0,?)
                    ON CONFLICT(guild) DO UPDATE SET cleanup=excluded.cleanup,
                    link_cursor='',target_cursor='',phase=0,batch=excluded.batch""")) {
                s.setString(1, guild);
                s.setInt(2, cleanup ? 1 : 0);
                s.setLong(3, batch);
                s.executeUpdate();
                try (PreparedStatement clear = db.prepareStatement(
                        "DELETE FROM role_cleanup_roles WHERE guild=?")) {
                    clear.setString(1, guild);
                    clear.executeUpdate();
                }
                if (cleanup) try (PreparedStatement insert = db.prepareStatement(
                        "INSERT INTO role_cleanup_roles VALUES(?,?)")) {
                    for (String role : roles) {
                        insert.setString(1, guild);
                        insert.setString(2, role);
                        insert.addBatch();
                    }
                    insert.executeBatch();
                }
                db.commit();
            }
        } catch (SQLException e) {
            db.rollback();
            throw e;
        } finally {
            db.setAutoCommit(true);
        }
    }

    /**
     * Saves cursors only while the stored sweep still has the same batch and cleanup flag; once a
     * newer sweep has started, the old one's progress matches no row and is ignored.
     */
    public synchronized void roleSweepProgress(RoleSweep sweep) throws SQLException {
        requireWrite();
        try (PreparedStatement s = db.prepareStatement("""
                UPDATE role_sweeps SET link_cursor=?,target_cursor=?,phase=?
                WHERE guild=? AND batch=? AND cleanup=?""")) {
            s.setString(1, sweep.linkCursor());
            s.setString(2, sweep.targetCursor());
            s.setInt(3, sweep.phase());
            s.setString(4, sweep.guild());
            s.setLong(5, sweep.batch());
            s.setInt(6, sweep.cleanup() ? 1 : 0);
            s.executeUpdate();
        }
    }

    /**
     * Ends the guild's sweep; for cleanup, roleForgetHistory runs first in the same transaction,
     * and if targets are still pending its exception rolls everything back, keeping the sweep row.
     */
    public synchronized void roleSweepDone(String guild, boolean cleanup) throws SQLException {
        requireWrite();
        db.setAutoCommit(false);
        try {
            if (cleanup) roleForgetHistory(guild);
            try (PreparedStatement s = db.prepareStatement("DELETE FROM role_sweeps WHERE guild=?")) {
                s.setString(1, guild);
                s.executeUpdate();
            }
            try (PreparedStatement s = db.prepareStatement(
                    "DELETE FROM role_cleanup_roles WHERE guild=?")) {
                s.setString(1, guild);
                s.executeUpdate();
            }
            db.commit();
        } catch (SQLException e) {
            db.rollback();
            throw e;
        } finally {
            db.setAutoCommit(true);
        }
    }

    /**
     * Turns the guild's cleanup targets back into normal queued targets with a new revision, so
     * in-flight cleanup work is voided, and drops only a cleanup sweep with its role set, all in
     * one transaction.
     */
    public synchronized void roleCancelCleanup(String guild) throws SQLException {
        requireWrite();
        db.setAutoCommit(false);
        try {
            try (PreparedStatement s = db.prepareStatement("""
                    UPDATE role_targets SET cleanup=0,dirty=1,revision=revision+1,
                    due=0,status='QUEUED' WHERE guild=? AND cleanup=1""")) {
                s.setString(1, guild);
                s.executeUpdate();
            }
            try (PreparedStatement s = db.prepareStatement(
                    "DELETE FROM role_sweeps WHERE guild=? AND cleanup=1")) {
                s.setString(1, guild);
                s.executeUpdate();
            }
            try (PreparedStatement s = db.prepareStatement(
                    "DELETE FROM role_cleanup_roles WHERE guild=?")) {
                s.setString(1, guild);
                s.executeUpdate();
            }
            db.commit();
        } catch (SQLException e) {
            db.rollback();
            throw e;
        } finally {
            db.setAutoCommit(true);
        }
    }

    /**
     * Clears the guild's remembered roles only when no target is dirty and all have status SUCCESS
     * or ABSENT; otherwise it throws and deletes nothing.
     */
    public synchronized void roleForgetHistory(String guild) throws SQLException {
        requireWrite();
        try (PreparedStatement pending = db.prepareStatement("""
                SELECT count(*) FROM role_targets WHERE guild=?
                AND (dirty=1 OR status NOT IN ('SUCCESS','ABSENT'))""")) {
            pending.setString(1, guild);
            try (var r = pending.executeQuery()) {
                if (r.next() && r.getLong(1) != 0) throw new SQLException("Role cleanup incomplete");
            }
        }
        try (PreparedStatement s = db.prepareStatement("DELETE FROM role_history WHERE guild=?")) {
            s.setString(1, guild);
            s.executeUpdate();
        }
    }

    @Override
    public synchronized void close() throws SQLException {
        db.close();
    }
}
