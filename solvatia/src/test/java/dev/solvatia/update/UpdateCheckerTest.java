/*
 * Runs the plugin in StandInServer next to a local release server from Releases on the port taken
 * from SOLVATIA_RELEASES_URL, and reads the console output to see who is told of a newer release.
 * Within a test, each start uses the same temporary root, so a config edited between starts is
 * read by the next one. The last test checks UpdateChecker.compare directly.
 */
package dev.solvatia.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.stubs.bukkit.StandInServer;
import dev.solvatia.stubs.releases.Releases;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Admins hear of a newer release; surefire points SOLVATIA_RELEASES_URL at PORT. */
class UpdateCheckerTest {
    /**
     * URI.create throws if the variable is unset, and getPort gives -1 when the URL names no port.
     */
    private static final int PORT = URI.create(System.getenv("SOLVATIA_RELEASES_URL")).getPort();
    @TempDir Path root;
    private StandInServer server;

    @AfterEach void stop() { if (server != null) server.stop(); }

    /** Starts the server with Steve, an operator, online. */
    private void start() {
        server = StandInServer.start(root);
        server.await(0, "enabled!");
        server.input("op Steve");
        server.input("join Steve");
    }

    /**
     * Counts notices to any player, so one to the non-operator would raise the total.
     */
    private long told() { return server.output().stream().filter(l -> l.contains(" is available: ")).count(); }

    @Test void adminsAreToldOfANewerVersionOncePerSession() throws Exception {
        try (Releases releases = Releases.start(PORT, "9.0.0")) {
            start();
            // This player is not an operator and must get no notice.
            server.input("join Alex");
            String line = server.await(0, "[to Steve] [SolvaTia] SolvaTia 9.0.0 is available: ");
            // The click action opens the release page that the local release server reported for
            // 9.0.0.
            assertTrue(line.endsWith("[click OPEN_URL http://127.0.0.1:" + PORT + "/releases/9.0.0]"), line);
            server.input("quit Steve");
            // Later awaits from this position see only output written after it.
            int from = server.mark();
            server.input("join Steve");
            server.await(from, "[to Steve] [SolvaTia] SolvaTia 9.0.0 is available: ");
            // One notice for each join of the operator, and none for the other player.
            assertEquals(2, told());
        }
    }

    @Test void sameVersionDisabledOrUnreachableTellNobody() throws Exception {
        start();
        // No release server is listening yet, so the check fails and says so.
        server.await(0, "The update check failed: ");
        // The plugin still answers commands after the failed check.
        server.input("solvatia admin status");
        server.await(0, "Bot: disabled");
        server.stop();
        try (Releases releases = Releases.start(PORT, "1.0.1")) {
            start();
            // The stand-in has served the check, and the check thread idles until the next one, hours away.
            for (int i = 0; i < 1500 && (releases.requests() == 0 || Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName()
                    .equals("SolvaTia-updates") && t.getState() == Thread.State.TIMED_WAITING)); i++) Thread.sleep(10);
            // This start made exactly one request.
            assertEquals(1, releases.requests());
            server.input("quit Steve");
            server.input("join Steve");
            // A rejoin would bring a notice if the release were newer, and none came.
            assertEquals(0, told());
            server.stop();
            Path config = root.resolve("plugins/SolvaTia/config.yml");
            // Sets updates.enabled to false in the config the first start wrote; the pattern keeps
            // the key and its comment line and replaces only the value.
            Files.writeString(config, Files.readString(config).replaceFirst("(updates:\\n# Release checks.\\n  enabled:) true", "$1 false"));
            start();
            server.stop();
            // The start with checks disabled made no request.
            assertEquals(1, releases.requests());
        }
    }

    @Test void versionsCompareByTheirNumbers() {
        // Parts compare as numbers, so 10 is above 9.
        assertTrue(UpdateChecker.compare("1.10", "1.9") > 0);
        // The first differing part decides, whatever follows.
        assertTrue(UpdateChecker.compare("2", "1.9.9") > 0);
        assertTrue(UpdateChecker.compare("1.0.0", "1.0.1") < 0);
        // A missing part counts as zero.
        assertEquals(0, UpdateChecker.compare("1.0", "1.0.0"));
        // The -SNAPSHOT suffix is ignored.
        assertEquals(0, UpdateChecker.compare("1.0.1-SNAPSHOT", "1.0.1"));
    }
}
