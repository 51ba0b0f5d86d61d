package dev.solvatia.giveaway;

import dev.solvatia.storage.Store;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Giveaways, their entries and winners in their own SQLite file. A giveaway is DRAFT until its
 * message exists, then ACTIVE, and ends DRAWN or CANCELLED; announced records whether the final
 * state was shown on its message.
 */
public final class GiveawayStore implements AutoCloseable {
    /** roles is empty when any member may enter. */
    public record Giveaway(String id, String guild, String channel, String message, String state, String prize,
                           int winnerCount, long endsAt, boolean requireLinked, Set<String> roles, boolean announced) {}

    public record Winner(String discord, String name) {}

    /** The names match GiveawayService.EntryResult. */
    public enum Entry { JOINED, ALREADY, CLOSED, FULL }

    /** Giveaways handed out per pending() call. */
    private static final int PAGE = 50;
    /** Entrants one giveaway takes; the draw looks up at most 10 of them per tick. */
    static final int MAX_ENTRIES = 10_000;
    /** A giveaway runs from 10 seconds to 30 days. */
    private static final long MIN_SECONDS = 10, MAX_SECONDS = 30L * 24 * 3600;

    private final Connection db;

    public GiveawayStore(Path file) throws Exception {
        db = Store.open(file,
                """
                CREATE TABLE IF NOT EXISTS giveaways(id TEXT PRIMARY KEY,guild TEXT NOT NULL,
                channel TEXT NOT NULL,message TEXT NOT NULL,
                state TEXT NOT NULL CHECK(state IN ('DRAFT','ACTIVE','DRAWN','CANCELLED')),
                prize TEXT NOT NULL,winner_count INTEGER NOT NULL,ends_at INTEGER NOT NULL,
                require_linked INTEGER NOT NULL,roles TEXT NOT NULL,announced INTEGER NOT NULL)""",
                """
                CREATE TABLE IF NOT EXISTS giveaway_entries(giveaway TEXT NOT NULL,discord TEXT NOT NULL,
                entered_at INTEGER NOT NULL,PRIMARY KEY(giveaway,discord))""",
                """
                CREATE TABLE IF NOT EXISTS giveaway_winners(giveaway TEXT NOT NULL,position INTEGER NOT NULL,
                discord TEXT NOT NULL,name TEXT NOT NULL,PRIMARY KEY(giveaway,position))""");
    }

    /**
     * Throws IllegalArgumentException when the duration, winner count or prize is out of bounds:
     * 1 to 20 winners and a prize of 1 to 200 characters, the sizes the card's messages are
     * checked for.
     */
    public static void validate(long seconds, int winnerCount, String prize) {
        if (seconds < MIN_SECONDS || seconds > MAX_SECONDS || winnerCount < 1 || winnerCount > 20
                || prize == null || prize.isBlank() || prize.length() > 200)
            throw new IllegalArgumentException("Invalid giveaway");
    }

    /** The id is 32 lowercase hex digits, the shape GiveawayService requires of button ids. */
    public synchronized Giveaway create(String guild, String channel, long seconds, int winnerCount, String prize,
                                        boolean requireLinked, Collection<String> roles, long now) throws SQLException {
        Giveaway g = new Giveaway(UUID.randomUUID().toString().replace("-", ""), guild, channel, "", "DRAFT",
                prize, winnerCount, Math.addExact(now, Math.multiplyExact(seconds, 1000L)), requireLinked,
                Set.copyOf(roles), false);
        try (PreparedStatement s = db.prepareStatement("INSERT INTO giveaways VALUES(?,?,?,?,?,?,?,?,?,?,?)")) {
            s.setString(1, g.id());
            s.setString(2, g.guild());
            s.setString(3, g.channel());
            s.setString(4, g.message());
            s.setString(5, g.state());
            s.setString(6, g.prize());
            s.setInt(7, g.winnerCount());
            s.setLong(8, g.endsAt());
            s.setInt(9, g.requireLinked() ? 1 : 0);
            // Role ids are snowflakes, so a space never occurs inside one.
            s.setString(10, String.join(" ", g.roles()));
            s.setInt(11, 0);
            s.executeUpdate();
        }
        return g;
    }

    /** Only a DRAFT becomes ACTIVE, with the id of its posted message. */
    public synchronized boolean activate(String id, String message) throws SQLException {
        try (PreparedStatement s = db.prepareStatement(
                "UPDATE giveaways SET state='ACTIVE',message=? WHERE id=? AND state='DRAFT'")) {
            s.setString(1, message);
            s.setString(2, id);
            return s.executeUpdate() == 1;
        }
    }

    public synchronized Optional<Giveaway> find(String id) throws SQLException {
        try (PreparedStatement s = db.prepareStatement("SELECT * FROM giveaways WHERE id=?")) {
            s.setString(1, id);
            try (var r = s.executeQuery()) {
                return r.next() ? Optional.of(giveaway(r)) : Optional.empty();
            }
        }
    }

    /** Pulls the end of an ACTIVE giveaway forward to now; the next tick draws it. */
    public synchronized boolean end(String id, long now) throws SQLException {
        try (PreparedStatement s = db.prepareStatement(
                "UPDATE giveaways SET ends_at=MIN(ends_at,?) WHERE id=? AND state='ACTIVE'")) {
            s.setLong(1, now);
            s.setString(2, id);
            return s.executeUpdate() == 1;
        }
    }

    /** A DRAFT or ACTIVE giveaway becomes CANCELLED, to be announced by the next tick. */
    public synchronized boolean cancel(String id) throws SQLException {
        try (PreparedStatement s = db.prepareStatement(
                "UPDATE giveaways SET state='CANCELLED',announced=0 WHERE id=? AND state IN ('DRAFT','ACTIVE')")) {
            s.setString(1, id);
            return s.executeUpdate() == 1;
        }
    }

    public synchronized List<Giveaway> list() throws SQLException {
        List<Giveaway> out = new ArrayList<>();
        try (Statement s = db.createStatement(); var r = s.executeQuery("SELECT * FROM giveaways ORDER BY ends_at,id")) {
            while (r.next()) out.add(giveaway(r));
        }
        return List.copyOf(out);
    }

    public synchronized boolean entered(String id, String actor) throws SQLException {
        try (PreparedStatement s = db.prepareStatement(
                "SELECT 1 FROM giveaway_entries WHERE giveaway=? AND discord=?")) {
            s.setString(1, id);
            s.setString(2, actor);
            try (var r = s.executeQuery()) {
                return r.next();
            }
        }
    }

    /** False when the giveaway is no longer open or the actor had not entered. */
    public synchronized boolean leave(String id, String actor, long now) throws SQLException {
        try (PreparedStatement s = db.prepareStatement("""
                DELETE FROM giveaway_entries WHERE giveaway=? AND discord=? AND EXISTS(
                SELECT 1 FROM giveaways WHERE id=? AND state='ACTIVE' AND ends_at>?)""")) {
            s.setString(1, id);
            s.setString(2, actor);
            s.setString(3, id);
            s.setLong(4, now);
            return s.executeUpdate() == 1;
        }
    }

    /** CLOSED unless the giveaway is ACTIVE and before its end; FULL once MAX_ENTRIES entered. */
    public synchronized Entry enter(String id, String actor, long now) throws SQLException {
        Optional<Giveaway> g = find(id);
        if (g.isEmpty() || !g.get().state().equals("ACTIVE") || g.get().endsAt() <= now) return Entry.CLOSED;
        if (entered(id, actor)) return Entry.ALREADY;
        try (PreparedStatement s = db.prepareStatement("SELECT COUNT(*) FROM giveaway_entries WHERE giveaway=?")) {
            s.setString(1, id);
            try (var r = s.executeQuery()) {
                if (r.next() && r.getInt(1) >= MAX_ENTRIES) return Entry.FULL;
            }
        }
        try (PreparedStatement s = db.prepareStatement("INSERT INTO giveaway_entries VALUES(?,?,?)")) {
            s.setString(1, id);
            s.setString(2, actor);
            s.setLong(3, now);
            s.executeUpdate();
        }
        return Entry.JOINED;
    }

    /**
     * One page, ordered by id after the cursor ("" starts at the beginning), of the giveaways a tick
     * may have work for: every ACTIVE one (the caller draws those whose end passed) and every DRAWN
     * or CANCELLED one not yet announced.
     */
    public synchronized List<Giveaway> pending(String guild, String channel, String cursor) throws SQLException {
        List<Giveaway> out = new ArrayList<>();
        try (PreparedStatement s = db.prepareStatement("""
                SELECT * FROM giveaways WHERE guild=? AND channel=? AND id>?
                AND (state='ACTIVE' OR state IN ('DRAWN','CANCELLED') AND announced=0)
                ORDER BY id LIMIT ?""")) {
            s.setString(1, guild);
            s.setString(2, channel);
            s.setString(3, cursor);
            s.setInt(4, PAGE);
            try (var r = s.executeQuery()) {
                while (r.next()) out.add(giveaway(r));
            }
        }
        return List.copyOf(out);
    }

    public synchronized List<Winner> winners(String id) throws SQLException {
        List<Winner> out = new ArrayList<>();
        try (PreparedStatement s = db.prepareStatement(
                "SELECT discord,name FROM giveaway_winners WHERE giveaway=? ORDER BY position")) {
            s.setString(1, id);
            try (var r = s.executeQuery()) {
                while (r.next()) out.add(new Winner(r.getString(1), r.getString(2)));
            }
        }
        return List.copyOf(out);
    }

    /** Marks a DRAWN or CANCELLED giveaway as shown on its message. */
    public synchronized boolean announced(String id) throws SQLException {
        try (PreparedStatement s = db.prepareStatement(
                "UPDATE giveaways SET announced=1 WHERE id=? AND state IN ('DRAWN','CANCELLED')")) {
            s.setString(1, id);
            return s.executeUpdate() == 1;
        }
    }

    public synchronized List<String> entrants(String id) throws SQLException {
        List<String> out = new ArrayList<>();
        try (PreparedStatement s = db.prepareStatement(
                "SELECT discord FROM giveaway_entries WHERE giveaway=? ORDER BY entered_at,discord")) {
            s.setString(1, id);
            try (var r = s.executeQuery()) {
                while (r.next()) out.add(r.getString(1));
            }
        }
        return List.copyOf(out);
    }

    /**
     * An ACTIVE giveaway becomes DRAWN with these winners, in one transaction. Fewer winners than
     * its count, even none, are accepted. False when it was no longer ACTIVE.
     */
    public synchronized boolean commitDraw(String id, List<Winner> winners) throws SQLException {
        db.setAutoCommit(false);
        try {
            try (PreparedStatement s = db.prepareStatement(
                    "UPDATE giveaways SET state='DRAWN',announced=0 WHERE id=? AND state='ACTIVE'")) {
                s.setString(1, id);
                if (s.executeUpdate() != 1) {
                    db.rollback();
                    return false;
                }
            }
            try (PreparedStatement s = db.prepareStatement("INSERT INTO giveaway_winners VALUES(?,?,?,?)")) {
                for (int i = 0; i < winners.size(); i++) {
                    s.setString(1, id);
                    s.setInt(2, i);
                    s.setString(3, winners.get(i).discord());
                    s.setString(4, winners.get(i).name());
                    s.addBatch();
                }
                s.executeBatch();
            }
            db.commit();
            return true;
        } catch (SQLException e) {
            db.rollback();
            throw e;
        } finally {
            db.setAutoCommit(true);
        }
    }

    private static Giveaway giveaway(ResultSet r) throws SQLException {
        String roles = r.getString("roles");
        return new Giveaway(r.getString("id"), r.getString("guild"), r.getString("channel"), r.getString("message"),
                r.getString("state"), r.getString("prize"), r.getInt("winner_count"), r.getLong("ends_at"),
                r.getInt("require_linked") == 1, roles.isEmpty() ? Set.of() : Set.copyOf(Arrays.asList(roles.split(" "))),
                r.getInt("announced") == 1);
    }

    @Override public synchronized void close() throws SQLException {
        db.close();
    }
}
