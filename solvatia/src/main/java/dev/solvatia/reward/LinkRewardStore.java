package dev.solvatia.reward;

import dev.solvatia.storage.Store;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * First-link reward receipts in their own SQLite file, one per link version. 'seeded' marks a link
 * that existed before the receipts did, 'pending' a reward whose commands are owed and
 * 'delivered' one whose commands were handed to the server.
 */
public final class LinkRewardStore implements AutoCloseable {
    private final Connection db;
    /** Cleared after a failed write; nothing sets it back. */
    private volatile boolean healthy = true;

    public LinkRewardStore(Path file) throws Exception {
        db = Store.open(file,
                """
                CREATE TABLE IF NOT EXISTS link_reward_receipts(version TEXT PRIMARY KEY,
                uuid TEXT NOT NULL,discord TEXT NOT NULL,
                state TEXT NOT NULL CHECK(state IN ('seeded','pending','delivered')),
                changed_at INTEGER NOT NULL)""");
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

    /** Records a first link's reward as owed; a receipt that already exists keeps its state. */
    public synchronized void owe(Store.Link link, long now) throws SQLException {
        update("INSERT OR IGNORE INTO link_reward_receipts VALUES(?,?,?,'pending',?)",
                link.version(), link.uuid().toString(), link.discord(), now);
    }

    /** The owed rewards, oldest first: link version to discord id. */
    public synchronized Map<String, String> pending() throws SQLException {
        Map<String, String> owed = new LinkedHashMap<>();
        try (Statement s = db.createStatement(); var r = s.executeQuery(
                "SELECT version,discord FROM link_reward_receipts WHERE state='pending' ORDER BY changed_at")) {
            while (r.next()) owed.put(r.getString(1), r.getString(2));
        }
        return owed;
    }

    /** Marks an owed reward delivered; false when it was not owed. */
    public synchronized boolean deliver(String version, long now) throws SQLException {
        return update("UPDATE link_reward_receipts SET state='delivered',changed_at=? WHERE version=? AND state='pending'",
                now, version) == 1;
    }

    private int update(String sql, Object... values) throws SQLException {
        try (PreparedStatement s = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) s.setObject(i + 1, values[i]);
            return s.executeUpdate();
        } catch (SQLException e) {
            healthy = false;
            throw e;
        }
    }

    public boolean healthy() { return healthy; }

    @Override public synchronized void close() throws SQLException {
        healthy = false;
        db.close();
    }
}
