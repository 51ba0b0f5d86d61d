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

    public void refresh(String guild, String channel, Transport transport) throws Exception {
        throw new UnsupportedOperationException("issue 6");
    }

    public void disable(Transport transport) throws Exception {
        throw new UnsupportedOperationException("issue 6");
    }

    /** The link to the recorded panel in this guild and channel, or "" when there is none yet. */
    public String url(String guild, String channel) {
        Store.Panel panel = current;
        if (panel == null || !panel.guild().equals(guild) || !panel.channel().equals(channel)
                || panel.message().equals("pending")) return "";
        return "https://discord.com/channels/" + panel.guild() + "/" + panel.channel() + "/" + panel.message();
    }
}
