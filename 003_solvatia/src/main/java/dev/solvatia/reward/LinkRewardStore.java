package dev.solvatia.reward;

import dev.solvatia.storage.Store;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * First-link reward receipts in their own SQLite file, one per link version. 'seeded' marks a link
 * that existed before the receipts did, 'pending' a reward whose commands are owed and
 * 'delivered' one whose commands ran.
 */
public final class LinkRewardStore implements AutoCloseable {
    private final Connection db;
    /** Cleared after a failed write; nothing sets it back. */
    private volatile boolean healthy = true;

    public LinkRewardStore(Path file) throws Exception {
        Files.createDirectories(file.getParent());
        Class.forName("org.sqlite.JDBC");
        db = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
        try (Statement s = db.createStatement()) {
            s.execute("PRAGMA busy_timeout=3000");
            s.execute("PRAGMA journal_mode=WAL");
            s.execute("PRAGMA synchronous=FULL");
            s.execute("""
                    CREATE TABLE IF NOT EXISTS link_reward_receipts(version TEXT PRIMARY KEY,
                    uuid TEXT NOT NULL,discord TEXT NOT NULL,
                    state TEXT NOT NULL CHECK(state IN ('seeded','pending','delivered')),
                    changed_at INTEGER NOT NULL)""");
        } catch (SQLException e) {
            db.close();
            throw e;
        }
    }

    /**
     * Records every link already in the store as seeded, so rewards are never paid for links made
     * before this file knew them. A receipt that already exists keeps its state.
     */
    public synchronized void seedExisting(Store links) throws SQLException {
        long now = System.currentTimeMillis();
        String cursor = "";
        for (List<Store.Link> page = links.linksPage(cursor, 100); !page.isEmpty(); page = links.linksPage(cursor, 100)) {
            db.setAutoCommit(false);
            try (PreparedStatement s = db.prepareStatement(
                    "INSERT OR IGNORE INTO link_reward_receipts VALUES(?,?,?,'seeded',?)")) {
                for (Store.Link link : page) {
                    s.setString(1, link.version());
                    s.setString(2, link.uuid().toString());
                    s.setString(3, link.discord());
                    s.setLong(4, now);
                    s.addBatch();
                }
                s.executeBatch();
                db.commit();
            } catch (SQLException e) {
                db.rollback();
                healthy = false;
                throw e;
            } finally {
                db.setAutoCommit(true);
            }
            cursor = page.get(page.size() - 1).uuid().toString();
        }
    }

    public boolean healthy() { return healthy; }

    @Override public synchronized void close() throws SQLException {
        healthy = false;
        db.close();
    }
}
