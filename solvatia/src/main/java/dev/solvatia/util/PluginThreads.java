package dev.solvatia.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class PluginThreads {
    private PluginThreads() {}

    /**
     * Daemon threads, so none holds up the JVM, named after the given name. The console relay
     * drops log lines from threads whose names start with "SolvaTia", so callers pass such names.
     */
    public static ThreadFactory factory(String name) {
        AtomicInteger count = new AtomicInteger();
        return task -> {
            int n = count.incrementAndGet();
            Thread thread = new Thread(task, n == 1 ? name : name + "-" + n);
            thread.setDaemon(true);
            return thread;
        };
    }
}
