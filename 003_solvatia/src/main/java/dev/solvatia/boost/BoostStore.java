package dev.solvatia.boost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Boost receipts in their own SQLite file, one per Discord member and link version. A receipt is
 * 'start' while its start commands are owed, 'active' once they ran, 'end' while its end commands
 * are owed and 'ended' once they ran.
 */
public final class BoostStore implements AutoCloseable {
    private final Connection db;
    /** Cleared after a failed read or write; nothing sets it back. */
    private volatile boolean healthy = true;

    public BoostStore(Path file) throws Exception {
        Files.createDirectories(file.getParent());
        Class.forName("org.sqlite.JDBC");
        db = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
        try (Statement s = db.createStatement()) {
            s.execute("PRAGMA busy_timeout=3000");
            s.execute("PRAGMA journal_mode=WAL");
            s.execute("PRAGMA synchronous=FULL");
            s.execute("""
                    CREATE TABLE IF NOT EXISTS boost_receipts(discord TEXT NOT NULL,version TEXT NOT NULL,
                    uuid TEXT NOT NULL,state TEXT NOT NULL CHECK(state IN ('start','active','end','ended')),
                    changed_at INTEGER NOT NULL,PRIMARY KEY(discord,version))""");
        } catch (SQLException e) {
            db.close();
            throw e;
        }
    }

    public boolean healthy() { return healthy; }

    /** Receipts whose start or end commands are still owed. */
    public synchronized int pending() throws SQLException {
        try (Statement s = db.createStatement();
             var r = s.executeQuery("SELECT count(*) FROM boost_receipts WHERE state IN ('start','end')")) {
            return r.next() ? r.getInt(1) : 0;
        } catch (SQLException e) {
            healthy = false;
            throw e;
        }
    }

    @Override public synchronized void close() throws SQLException {
        healthy = false;
        db.close();
    }
}
