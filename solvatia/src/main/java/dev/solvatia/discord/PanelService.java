package dev.solvatia.discord;

import dev.solvatia.storage.Store;

import java.sql.SQLException;
import java.util.List;

/**
 * The account panel message, one recorded per guild and channel in the store. The record is
 * cached, so current() and url() are safe on any thread; a message id of "pending" marks a panel
 * that needs repair.
 */
public final class PanelService {
    /** The Discord side of the panel, bound to one bot session. */
    public interface Transport {
        /** False only when the message is gone. */
        boolean exists(Store.Panel panel) throws Exception;

        void update(Store.Panel panel) throws Exception;

        void disable(Store.Panel panel) throws Exception;

        /** Ids of the bot's recognizable panel messages among the channel's last 100. */
        List<String> recover(String channel) throws Exception;

        /** Posts a new panel and returns its message id. */
        String create(String channel) throws Exception;
    }

    private final Store store;
    private volatile Store.Panel current;

    public PanelService(Store store) throws SQLException {
        this.store = store;
        this.current = store.panel().orElse(null);
    }

    /** The recorded panel, or null when none is recorded. */
    public Store.Panel current() {
        return current;
    }

    /**
     * Edits the recorded panel in place while it still exists in this guild and channel. Otherwise
     * the record is marked pending first, then the newest panel among the channel's recent
     * messages is reused, or a new one is posted, and recorded.
     */
    public synchronized void refresh(String guild, String channel, Transport transport) throws Exception {
        Store.Panel panel = current;
        if (panel != null && panel.guild().equals(guild) && panel.channel().equals(channel)
                && !panel.message().equals("pending") && transport.exists(panel)) {
            transport.update(panel);
            return;
        }
        // Recorded before posting: a panel posted whose id never reached the store is found
        // again by the next refresh instead of being posted twice.
        record(new Store.Panel(guild, channel, "pending"));
        List<String> found = transport.recover(channel);
        if (found.isEmpty()) {
            record(new Store.Panel(guild, channel, transport.create(channel)));
            return;
        }
        // History comes newest first, so the newest panel is kept.
        Store.Panel recovered = new Store.Panel(guild, channel, found.get(0));
        transport.update(recovered);
        record(recovered);
    }

    /** Disables the recorded panel's buttons in place; the record stays. */
    public synchronized void disable(Transport transport) throws Exception {
        Store.Panel panel = current;
        if (panel != null) transport.disable(panel);
    }

    private void record(Store.Panel panel) throws SQLException {
        store.panel(panel);
        current = panel;
    }

    /** The link to the recorded panel in this guild and channel, or "" when there is none yet. */
    public String url(String guild, String channel) {
        Store.Panel panel = current;
        if (panel == null || !panel.guild().equals(guild) || !panel.channel().equals(channel)
                || panel.message().equals("pending")) return "";
        return "https://discord.com/channels/" + panel.guild() + "/" + panel.channel() + "/" + panel.message();
    }
}
