/*
 * Reads the server's ticks per second through a reflective getTPS call, giving -1 when that call
 * is missing or fails.
 */
package dev.solvatia.util;

import org.bukkit.Server;

public final class Tps {
    private Tps() {}

    public static double current(Server server) {
        try {
            Object value = server.getClass().getMethod("getTPS").invoke(server);
            // Only the first array entry is used; an empty or non-array result also gives -1.
            return value instanceof double[] array && array.length > 0 ? array[0] : -1.0D;
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return -1.0D;
        }
    }
}
