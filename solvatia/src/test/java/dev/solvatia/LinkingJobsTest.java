/*
 * Drives the plugin's in-game link, status, unlink and confirm commands through StandIns and
 * checks each reply by its text. Each test gets a fresh server and Discord from start(), with
 * eight-character link codes and an invite URL already set, and stop() shuts both down. Links are
 * finished through the Discord /link form with the code the server printed, the same way
 * StandIns.link does it.
 */
package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Linking and unlinking from the game; links are made through the Discord stand-in's link form. */
class LinkingJobsTest {
    @TempDir Path root;
    private StandIns s;
    private SolvaTia plugin;

    @BeforeEach void start() {
        // The code length of 8 is what linkGivesACodeAndQuitEndsIt checks. The invite URL is what
        // the Join our Discord line must show.
        s = StandIns.connected(root, "", "config-version: 2\ndiscord:\n  invite-url: \"https://discord.gg/abcdef\"\n"
                + "linking:\n  code-length: 8\n");
        plugin = (SolvaTia) Bukkit.getPluginManager().getPlugin("SolvaTia");
    }

    @AfterEach void stop() { s.stop(); }

    @Test void linkGivesACodeAndQuitEndsIt() {
        s.server.input("join Steve");
        String line = s.server("as Steve solvatia link", "[to Steve] [SolvaTia] Your link code: ");
        // The code is the run of capital letters and digits between "code: " and the next full
        // stop. The same code must end the line inside its copy-to-clipboard click action.
        String code = StandIns.find(line, "code: ([A-Z0-9]+)\\.");
        assertEquals(8, code.length());
        assertTrue(line.contains("within 5 min") && line.endsWith("[click COPY_TO_CLIPBOARD " + code + "]"), line);
        s.server.await(0, "[to Steve] Join our Discord: https://discord.gg/abcdef [click OPEN_URL");
        // Quitting must end the code: when alice later submits that exact code in the form, the
        // bot answers that it is invalid or expired.
        s.server("quit Steve", "Steve left the game");
        String form = StandIns.find(s.discord("slash alice general link", "[modal alice"), "(dd:form:\\S+)\\]");
        s.discord("modal alice " + form + " code=" + code, "That code is invalid or has expired.");
    }

    @Test void statusShowsTheLink() {
        s.server.input("join Steve");
        s.server("as Steve solvatia status", "[to Steve] [SolvaTia] No linked account found.");
        s.link("Steve", "alice");
        s.server("as Steve solvatia status", "[to Steve] [SolvaTia] Minecraft: Steve | Discord: alice");
    }

    @Test void unlinkWaitsForConfirmation() throws Exception {
        s.server.input("join Steve");
        s.server("as Steve solvatia unlink", "[to Steve] [SolvaTia] No linked account found.");
        s.link("Alex", "alice");
        // The mark is taken after Alex links, so the awaits below only match lines written from
        // here on, not Steve's earlier "No linked account found."
        int from = s.server.mark();
        String token = StandIns.find(s.server("as Alex solvatia unlink", "[to Alex] [SolvaTia] To unlink"),
                "RUN_COMMAND /solvatia confirm ([A-Za-z0-9]+)]");
        // The token with one extra character appended is refused, and Alex's pending unlink is not
        // carried out.
        s.server.input("as Alex solvatia confirm " + token + "x");
        s.server.await(from, "[to Alex] [SolvaTia] This confirmation is invalid or has expired.");
        s.server.input("as Alex solvatia cancel");
        s.server.await(from, "[to Alex] [SolvaTia] Cancelled.");
        // The cancel ended the pending confirmation, so the real token is refused now too. A fresh
        // unlink has to be requested to get a token that works.
        s.server("as Alex solvatia confirm " + token, "[to Alex] [SolvaTia] This confirmation is invalid");
        token = StandIns.find(s.server("as Alex solvatia unlink", "[to Alex] [SolvaTia] To unlink"), "confirm ([A-Za-z0-9]+)]");
        s.server("as Alex solvatia confirm " + token, "[to Alex] [SolvaTia] The accounts are no longer linked.");
        // The id is the one StaffJobsTest names ALICE. The store must hold no link for alice once
        // the confirm has run.
        assertTrue(plugin.submit(() -> plugin.store().byDiscord("1200000000000000102")).get().isEmpty());
    }

    @Test void adminUnlinkIsConfirmedAndAudited() throws Exception {
        s.link("Steve", "alice");
        String uuid = Bukkit.getServer().getPlayerExact("Steve").getUniqueId().toString();
        // Everything after the UUID is taken as the reason. The audit line must show the console
        // as the actor and token=abc written as token=[redacted].
        String token = StandIns.find(s.server("solvatia admin unlink " + uuid + " spam token=abc", "[SolvaTia] To unlink"),
                "confirm ([A-Za-z0-9]+) within");
        s.server("solvatia confirm " + token, "[SolvaTia] The accounts are no longer linked.");
        assertTrue(Files.readString(root.resolve("plugins/SolvaTia/logs/audit.log"))
                .contains("\tlocal:CONSOLE\tunlink\t" + uuid + "\taccepted reason=spam token=[redacted]"));
        // Once the link is gone, the same UUID finds no linked account.
        s.server("solvatia admin unlink " + uuid + " again", "[SolvaTia] No linked account found.");
        // The same command with a different first argument is refused with the generic
        // unknown-command reply.
        s.server("solvatia admin unlink 5627dd98 spam", "[SolvaTia] Unknown command or invalid value.");
    }
}
