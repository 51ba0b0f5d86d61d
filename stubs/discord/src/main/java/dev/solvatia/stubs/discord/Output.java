// Part of the Discord stand-in (Discord's REST API and gateway on loopback, for tests and trials).
package dev.solvatia.stubs.discord;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Standard output of the stand-in: what the bot sends and what users do. Tests await its lines. */
final class Output {
    private final PrintStream out;
    private final List<String> lines = new ArrayList<>();

    Output(PrintStream out) {
        this.out = out;
    }

    /** Prints each line of the text; lines after the first are indented. */
    synchronized void print(String text) {
        boolean first = true;
        for (String line : text.split("\n", -1)) {
            String shown = first ? line : "  " + line;
            first = false;
            out.println(shown);
            lines.add(shown);
        }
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
            if (left <= 0) throw new AssertionError("No Discord stand-in line containing \"" + contains + "\" from line "
                    + from + " within 15 s. Output:\n" + String.join("\n", lines));
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("Interrupted while waiting for \"" + contains + "\"", e);
            }
        }
    }
}
