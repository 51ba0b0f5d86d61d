package dev.solvatia.reward;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.Settings;

/**
 * Adapts the plugin to the link reward service.
 */
public final class BukkitLinkRewardHost implements LinkRewardService.Host {
    private final SolvaTia plugin;
    public BukkitLinkRewardHost(SolvaTia plugin) { this.plugin = plugin; }
    @Override public Settings settings() { return plugin.settings(); }
}
