package dev.solvatia.boost;

import dev.solvatia.storage.Store;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Boost receipts in their own SQLite file, one per Discord member and link version. A receipt is
 * 'start' while its start commands are owed, 'active' once they ran, 'end' while its end commands
 * are owed and 'ended' once they ran. The player's name is kept so end commands can name a player
 * whose link is gone.
 */
public final class BoostStore implements AutoCloseable {
    /** An owed receipt: start is true when its start commands are owed, false for its end commands. */
    public record Receipt(String discord, String version, String uuid, String name, boolean start) {}

    private final Connection db;
    /** Cleared after a failed read or write; nothing sets it back. */
    private volatile boolean healthy = true;

    public BoostStore(Path file) throws Exception {
        db = Store.open(file,
                """
                CREATE TABLE IF NOT EXISTS boost_receipts(discord TEXT NOT NULL,version TEXT NOT NULL,
                uuid TEXT NOT NULL,name TEXT NOT NULL,state TEXT NOT NULL CHECK(state IN ('start','active','end','ended')),
                changed_at INTEGER NOT NULL,PRIMARY KEY(discord,version))""");
    }

    public boolean healthy() { return healthy; }

    /**
     * Records what the member's boost and link now owe, in one transaction. Only the receipt of a
     * boosting member's current link stays wanted: it is created or restarted as 'start', or goes
     * back to 'active' while its end commands were still owed. Every other receipt ends: one whose
     * start commands never ran is 'ended' at once, an 'active' one owes its end commands.
     */
    public synchronized void record(String discord, Store.Link link, boolean boosting, long now) throws SQLException {
        db.setAutoCommit(false);
        try {
            if (link != null) update("UPDATE boost_receipts SET name=? WHERE discord=? AND version=?",
                    link.name(), discord, link.version());
            update("""
                    UPDATE boost_receipts SET state=CASE state WHEN 'start' THEN 'ended' ELSE 'end' END,changed_at=?
                    WHERE discord=? AND version<>? AND state IN ('start','active')""",
                    now, discord, boosting ? link.version() : "");
            if (boosting) update("""
                    INSERT INTO boost_receipts VALUES(?,?,?,?,'start',?) ON CONFLICT(discord,version) DO UPDATE
                    SET state=CASE state WHEN 'ended' THEN 'start' WHEN 'end' THEN 'active' ELSE state END,
                    changed_at=excluded.changed_at""",
                    discord, link.version(), link.uuid().toString(), link.name(), now);
            db.commit();
        } catch (SQLException e) {
            db.rollback();
            throw e;
        } finally {
            db.setAutoCommit(true);
        }
    }

    /** The member's receipts whose commands are owed, oldest first. */
    public synchronized List<Receipt> owed(String discord) throws SQLException {
        List<Receipt> owed = new ArrayList<>();
        try (PreparedStatement s = db.prepareStatement(
                "SELECT version,uuid,name,state FROM boost_receipts WHERE discord=? AND state IN ('start','end') ORDER BY changed_at")) {
            s.setString(1, discord);
            try (var r = s.executeQuery()) {
                while (r.next()) owed.add(new Receipt(discord, r.getString(1), r.getString(2), r.getString(3), r.getString(4).equals("start")));
            }
        } catch (SQLException e) {
            healthy = false;
            throw e;
        }
        return owed;
    }

    /** Members with a receipt that is owed or active, whose boost or link may still change it. */
    public synchronized List<String> openMembers() throws SQLException {
        List<String> members = new ArrayList<>();
        try (Statement s = db.createStatement();
             var r = s.executeQuery("SELECT DISTINCT discord FROM boost_receipts WHERE state<>'ended'")) {
            while (r.next()) members.add(r.getString(1));
        } catch (SQLException e) {
            healthy = false;
            throw e;
        }
        return members;
    }

    /** Marks an owed receipt's commands as run; false when they were no longer owed. */
    public synchronized boolean done(Receipt receipt, long now) throws SQLException {
        return update("UPDATE boost_receipts SET state=?,changed_at=? WHERE discord=? AND version=? AND state=?",
                receipt.start() ? "active" : "ended", now, receipt.discord(), receipt.version(),
                receipt.start() ? "start" : "end") == 1;
    }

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

    private int update(String sql, Object... values) throws SQLException {
        try (PreparedStatement s = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) s.setObject(i + 1, values[i]);
            return s.executeUpdate();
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
