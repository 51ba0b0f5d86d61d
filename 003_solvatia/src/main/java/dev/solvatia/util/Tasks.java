package dev.solvatia.util;

/** Repeating timers on the server's main (global) thread. */
public final class Tasks {
    public interface Task {
        void cancel();
    }

    /** Runs task on the main thread every periodTicks ticks, after delayTicks ticks. */
    public Task globalTimer(Runnable task, long delayTicks, long periodTicks) {
        throw new UnsupportedOperationException("issue 14");
    }
}
