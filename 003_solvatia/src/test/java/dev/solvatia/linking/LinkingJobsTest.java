package dev.solvatia.linking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.SolvaTia;
import dev.solvatia.storage.Store;
import dev.solvatia.stubs.bukkit.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 4: linking and unlinking from the game; links are made through Linking.redeem as Bot's link form does. */
class LinkingJobsTest {
    @TempDir Path root;
    private StandInServer server;
    private SolvaTia plugin;

    @BeforeEach void start() throws Exception {
        Path folder = Files.createDirectories(root.resolve("plugins/SolvaTia"));
        Files.writeString(folder.resolve("config.yml"), "config-version: 2\ndiscord:\n  invite-url: \"https://discord.gg/abcdef\"\n"
                + "linking:\n  code-length: 8\n  max-attempts: 2\n");
        server = StandInServer.start(root);
        server.await(0, "enabled!");
        plugin = (SolvaTia) Bukkit.getPluginManager().getPlugin("SolvaTia");
    }

    @AfterEach void stop() { server.stop(); }

    private static String find(String regex, String line) {
        Matcher m = Pattern.compile(regex).matcher(line);
        assertTrue(m.find(), line);
        return m.group(1);
    }

    /** Joins the player, runs /solvatia link and returns the code. */
    private String code(String name) {
        server.input("join " + name);
        int from = server.mark();
        server.input("as " + name + " solvatia link");
        return find("code: ([A-Z0-9]+)\\.", server.await(from, "[to " + name + "] [SolvaTia] Your link code: "));
    }

    /** Inspects, then redeems with the owner check Bot's codeOwner makes. */
    private Store.Link redeem(String code, String discord) throws Exception {
        return plugin.submit(() -> {
            var pending = plugin.linking().inspect(code);
            Store.Link saved = plugin.linking().redeem(code, discord, "alice", plugin.settings(), true,
                    c -> { try { return pending.isPresent() && c.equals(pending.get()) && plugin.sessionValid(c) && plugin.validOwner(c); }
                           catch (Exception e) { return false; } });
            plugin.notifyLinked(saved);
            return saved;
        }).get();
    }

    private String rejected(String code, String discord) {
        return ((Linking.Rejected) assertThrows(ExecutionException.class, () -> redeem(code, discord)).getCause()).key;
    }

    @Test void linkGivesACodeThenCooldownAndQuitEndsIt() {
        String code = code("Steve");
        String line = server.await(0, "Your link code: " + code);
        assertEquals(8, code.length());
        assertTrue(line.contains("within 5 min") && line.endsWith("[click COPY_TO_CLIPBOARD " + code + "]"), line);
        server.await(0, "[to Steve] Join our Discord: https://discord.gg/abcdef [click OPEN_URL");
        server.input("as Steve dylink");
        server.await(0, "[to Steve] [SolvaTia] Please wait ");
        server.input("quit Steve");
        assertEquals("invalid-code", rejected(code, "111"));
    }

    @Test void statusShowsTheLink() throws Exception {
        String code = code("Steve");
        server.input("as Steve solvatia status");
        server.await(0, "[to Steve] [SolvaTia] No linked account found.");
        redeem(code, "111");
        int from = server.mark();
        server.input("as Steve solvatia status");
        server.await(from, "[to Steve] [SolvaTia] Minecraft: Steve | Discord: alice");
    }

    @Test void unlinkWaitsForConfirmation() throws Exception {
        server.input("join Steve");
        server.input("as Steve solvatia unlink");
        server.await(0, "[to Steve] [SolvaTia] No linked account found.");
        redeem(code("Alex"), "111");
        int from = server.mark();
        server.input("as Alex solvatia unlink");
        String token = find("RUN_COMMAND /solvatia confirm ([A-Za-z0-9]+)]", server.await(from, "[to Alex] [SolvaTia] To unlink"));
        server.input("as Alex solvatia confirm " + token + "x");
        server.await(from, "[to Alex] [SolvaTia] This confirmation is invalid or has expired.");
        server.input("as Alex solvatia cancel");
        server.await(from, "[to Alex] [SolvaTia] Cancelled.");
        from = server.mark();
        server.input("as Alex solvatia confirm " + token);
        server.await(from, "[to Alex] [SolvaTia] This confirmation is invalid");
        server.input("as Alex solvatia unlink");
        token = find("confirm ([A-Za-z0-9]+)]", server.await(from, "[to Alex] [SolvaTia] To unlink"));
        server.input("as Alex solvatia confirm " + token);
        server.await(from, "[to Alex] [SolvaTia] The accounts are no longer linked.");
        assertTrue(plugin.submit(() -> plugin.store().byDiscord("111")).get().isEmpty());
    }

    @Test void adminUnlinkIsConfirmedAndAudited() throws Exception {
        String uuid = redeem(code("Steve"), "111").uuid().toString();
        int from = server.mark();
        server.input("solvatia admin unlink " + uuid + " spam token=abc");
        String token = find("confirm ([A-Za-z0-9]+) within", server.await(from, "[SolvaTia] To unlink"));
        server.input("solvatia confirm " + token);
        server.await(from, "[SolvaTia] The accounts are no longer linked.");
        assertTrue(Files.readString(root.resolve("plugins/SolvaTia/logs/audit.log"))
                .contains("\tlocal:CONSOLE\tunlink\t" + uuid + "\taccepted reason=spam token=[redacted]"));
        server.input("solvatia admin unlink " + uuid + " again");
        server.await(from, "[SolvaTia] No linked account found.");
        server.input("solvatia admin unlink 5627dd98 spam");
        server.await(from, "[SolvaTia] Unknown command or invalid value.");
    }

    @Test void redeemingLinksAndWrongCodesAreLimited() throws Exception {
        String code = code("Steve");
        assertEquals("invalid-code", rejected("AAAAAAAA", "111"));
        assertEquals("invalid-code", rejected("AAAAAAAA", "111"));
        assertEquals("link-attempts", rejected(code, "111"));
        assertEquals("Steve", redeem(code, "222").name());
        server.await(0, "[to Steve] [SolvaTia] Linked Steve to the Discord account alice.");
    }
}
