/*
 * Passes each call of the link reward service's Host to the plugin: settings, the link store,
 * main-thread scheduling and error reporting use the plugin's own methods, and reward commands run
 * as the server console.
 */
package dev.solvatia.reward;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;

/**
 * Adapts the plugin to the link reward service.
 */
public final class BukkitLinkRewardHost implements LinkRewardService.Host {
    private final SolvaTia plugin;
    public BukkitLinkRewardHost(SolvaTia plugin) { this.plugin = plugin; }
    @Override public Settings settings() { return plugin.settings(); }
    @Override public Store links() { return plugin.store(); }
    @Override public void onMain(Runnable action) { plugin.onMain(action); }
    /**
     * Sent as the server's console sender; the Host contract allows this only on the main thread.
     */
    @Override public void dispatch(String command) { plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command); }
    @Override public void error(Throwable failure) { plugin.error(failure); }
}
