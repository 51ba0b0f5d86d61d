// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package org.bukkit.event;

/** Listeners run from LOWEST to MONITOR. */
public enum EventPriority {
    LOWEST(0), LOW(1), NORMAL(2), HIGH(3), HIGHEST(4), MONITOR(5);

    private final int slot;

    EventPriority(int slot) { this.slot = slot; }

    public int getSlot() { return slot; }
}
