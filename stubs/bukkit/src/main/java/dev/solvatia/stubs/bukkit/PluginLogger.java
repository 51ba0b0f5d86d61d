// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package dev.solvatia.stubs.bukkit;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.apache.logging.log4j.LogManager;

/**
 * A plugin's java.util.logging logger. Records go to the log4j2 logger named after the plugin,
 * with "[Name] " before the message, as on real servers.
 */
final class PluginLogger extends Logger {
    private static final SimpleFormatter FORMATTER = new SimpleFormatter();

    private final org.apache.logging.log4j.Logger target;
    private final String prefix;

    PluginLogger(String pluginName) {
        super(pluginName, null);
        this.target = LogManager.getLogger(pluginName);
        this.prefix = "[" + pluginName + "] ";
    }

    @Override public void log(LogRecord record) {
        if (!isLoggable(record.getLevel())) return;
        target.log(level(record.getLevel()), prefix + FORMATTER.formatMessage(record), record.getThrown());
    }

    private static org.apache.logging.log4j.Level level(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) return org.apache.logging.log4j.Level.ERROR;
        if (value >= Level.WARNING.intValue()) return org.apache.logging.log4j.Level.WARN;
        if (value >= Level.INFO.intValue()) return org.apache.logging.log4j.Level.INFO;
        if (value >= Level.FINE.intValue()) return org.apache.logging.log4j.Level.DEBUG;
        return org.apache.logging.log4j.Level.TRACE;
    }
}
