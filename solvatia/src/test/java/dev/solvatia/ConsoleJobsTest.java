package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.config.Configuration;
import dev.solvatia.config.Settings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The console relay and console commands from Discord, with both stand-ins. */
class ConsoleJobsTest {
    /**
     * Tests append further keys indented by two spaces, so this fragment must end with the
     * console: block still open.
     */
    private static final String CHANNEL = "console:\n  channel-id: \"" + StandIns.CONSOLE + "\"\n";
    @TempDir Path root;
    private StandIns s;

    @AfterEach void stop() { if (s != null) s.stop(); }

    /**
     * Reads the audit log the plugin writes under the temporary server root; readString throws if
     * the file is not there yet.
     */
    private String audit() throws Exception { return Files.readString(root.resolve("plugins/SolvaTia/logs/audit.log")); }

    @Test void relaysTheLogRedactedBacksOffAndStops() throws Exception {
        s = StandIns.connected(root, CHANNEL + StandIns.CONSOLE_ROLES, "");
        s.server("solvatia admin console enable", "Saved.");
        // Awaiting from this mark skips every line the bot posted before the relay was enabled.
        int from = s.discord.mark();
        s.server.input("say one token=abc stand-in-bot-token");
        // Both the value after token= and the bot's own token string come out as [redacted].
        s.discord.await(from, "[INFO] [Server] one token=[redacted] [redacted]");
        // Without its role the bot cannot see the channel: the relay waits 4 s or more, then
        // sends what it holds in one batch.
        s.discord("role SolvaTia -SolvaTia", "[role SolvaTia -SolvaTia]");
        s.server("say first", "Discord denied access.");
        // Marks the failed post; the check below wants more than 3 s between it and the batched
        // delivery, just under the 4 s back-off.
        long failed = System.nanoTime();
        s.discord.input("role SolvaTia +SolvaTia");
        from = s.discord.mark();
        s.server.input("say second");
        s.discord.await(from, "[Server] second");
        assertTrue(System.nanoTime() - failed > 3_000_000_000L);
        String out = String.join("\n", s.discord.output());
        // first and second arrive in one message: the held line leads and the next follows on a
        // new line, indented by two spaces.
        assertTrue(out.contains("[Server] first\n  [INFO] [Server] second"), out);
        s.server("solvatia admin console disable", "Saved.");
        from = s.discord.mark();
        s.server("say after", "[Server] after");
        // A fixed wait gives a disabled relay time to post; an unchanged mark shows nothing was
        // sent.
        Thread.sleep(1500);
        assertEquals(from, s.discord.mark());
    }

    @Test void allowedMembersRunCommandsAndOthersDoNot() throws Exception {
        // With administrator access off, only the listed role grants console commands: bob's
        // command runs and owner's does not.
        s = StandIns.connected(root, CHANNEL + "  enabled: true\n  commands:\n    allow-administrator: false\n"
                + "    allowed-role-ids: [\"1200000000000000203\"]\n", "");
        s.discord.input("say owner console say from owner");
        String id = StandIns.find(s.discord("say bob console /say from bob", "[say bob"), "(\\d+)\\]");
        s.discord.await(0, "[INFO] [Server] from bob");
        assertFalse(s.server.output().stream().anyMatch(l -> l.contains("from owner")));
        // Polls up to 50 times at 100 ms, about 5 s, because the result record is written after
        // the command is dispatched.
        for (int i = 0; i < 50 && !audit().contains("console-result"); i++) Thread.sleep(100);
        // The accepted record keeps the root command, omits the arguments and names the role that
        // granted access, with tab-separated fields.
        assertTrue(audit().contains("console-accepted guild=1200000000000000001 channel=" + StandIns.CONSOLE + "\t" + id
                + "\troot=say args=omitted authority=role:1200000000000000203\n"), audit());
        assertTrue(audit().contains("\tconsole-result\t" + id + "\tdispatched\n"), audit());
        s.server("solvatia admin console commands disable", "Saved.");
        // Once commands are disabled, even bob's command from the allowed role must not reach the
        // server.
        s.discord.input("say bob console say blocked");
        Thread.sleep(1500);
        assertFalse(s.server.output().stream().anyMatch(l -> l.contains("blocked")));
    }

    private Object saved(String path) throws Exception {
        return Settings.get(Configuration.read(root.resolve("plugins/SolvaTia/bot.yml")), path, null);
    }

    @Test void roleAndAdministratorCommandsChangeBotYml() throws Exception {
        s = StandIns.connected(root, CHANNEL, "");
        // A role id the bot cannot resolve is refused and nothing is saved.
        s.server("solvatia admin console role add 1200000000000000299", "Unknown command or invalid value.");
        s.server("solvatia admin console role add 1200000000000000203", "Saved.");
        s.server("solvatia admin console role list", "1200000000000000203 Staff");
        // The Turkish form of the command sets allow-administrator just as the English one would.
        s.server("solvatia yönetim konsol yönetici kapalı", "Saved.");
        assertEquals(false, saved("console.commands.allow-administrator"));
        assertEquals(List.of("1200000000000000203"), saved("console.commands.allowed-role-ids"));
        s.server("solvatia admin console role remove 1200000000000000203", "Saved.");
        assertEquals(List.of(), saved("console.commands.allowed-role-ids"));
        // The add, the administrator change and the remove each leave one policy-change record;
        // the refused add leaves none.
        assertEquals(3, audit().lines().filter(l -> l.contains("\tpolicy-change\tconsole.commands.")).count());
    }

    @Test void statusShowsTheRelayAndAMissingLogBackend() {
        s = StandIns.connected(root, CHANNEL + "  enabled: true\n", "");
        s.server("solvatia admin status", "Console relay: true");
        // Detached from the log, the relay is reported as a server without log4j2 would have it.
        ((SolvaTia) Bukkit.getPluginManager().getPlugin("SolvaTia")).console().close();
        s.server("solvatia admin status", "Log relay: logging backend unavailable.");
    }
}
