// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package dev.solvatia.stubs.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * The server's standard output: log lines from log4j2 and the lines players receive. In tests the
 * lines are also kept, so they can be awaited.
 */
final class Output {
    private final PrintStream out;
    private final List<String> lines;

    Output(PrintStream out, boolean keep) {
        this.out = out;
        this.lines = keep ? new ArrayList<>() : null;
    }

    /** Makes log4j2 print every record of INFO and above here, as "[HH:mm:ss LEVEL]: message". */
    void install() {
        // Another log4j2 backend (chosen with -Dlog4j2.loggerContextFactory) keeps its own output,
        // and the plugin's console relay finds no log to attach to, as on such servers.
        if (!(LogManager.getContext(false) instanceof LoggerContext context)) return;
        context.setConfiguration(new AbstractConfiguration(context, ConfigurationSource.NULL_SOURCE) {
            @Override protected void doConfigure() {
                setName("bukkit-stand-in");
                PatternLayout layout = PatternLayout.newBuilder().withConfiguration(this)
                        .withPattern("[%d{HH:mm:ss} %level]: %msg%n%ex").build();
                Appender appender = new AbstractAppender("StandInConsole", null, layout, true, Property.EMPTY_ARRAY) {
                    @Override public void append(LogEvent event) { print(layout.toSerializable(event)); }
                };
                appender.start();
                addAppender(appender);
                getRootLogger().setLevel(Level.INFO);
                getRootLogger().addAppender(appender, null, null);
            }
        });
    }

    /** Prints each line of the text. */
    synchronized void print(String text) {
        text.lines().forEach(line -> {
            out.println(line);
            if (lines != null) lines.add(line);
        });
        out.flush();
        notifyAll();
    }

    synchronized int size() { return lines.size(); }

    synchronized List<String> snapshot() { return new ArrayList<>(lines); }

    /** The first line at index from or later that contains the text, waiting up to 15 s for it. */
    synchronized String await(int from, String contains) {
        long deadline = System.nanoTime() + 15_000_000_000L;
        int i = Math.max(0, from);
        while (true) {
            for (; i < lines.size(); i++) if (lines.get(i).contains(contains)) return lines.get(i);
            long left = (deadline - System.nanoTime()) / 1_000_000;
            if (left <= 0) throw new AssertionError("No output line containing \"" + contains + "\" from line " + from
                    + " within 15 s. Output:\n" + String.join("\n", lines));
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("Interrupted while waiting for \"" + contains + "\"", e);
            }
        }
    }
}
