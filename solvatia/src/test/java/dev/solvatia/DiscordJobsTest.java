package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bot's jobs with the Discord stand-in and the stand-in server. */
class DiscordJobsTest {
    @TempDir Path root;
    private StandIns s;

    @AfterEach void stop() { if (s != null) s.stop(); }

    @Test void connectsWithTurkishCommandsAndRestarts() {
        s = StandIns.connected(root, "bot:\n  language: tr\n", "");
        // With language tr, exactly ten slash commands are registered, and they carry their
        // Turkish names.
        assertEquals(10, s.discord.output().stream().filter(l -> l.startsWith("[commands] registered /")).count());
        s.discord.await(0, "[commands] registered /yardım ");
        s.discord.await(0, "[commands] registered /bağlantılar ");
        s.server("solvatia admin status", "Bot: bağlı");
        // A gateway disconnect is resumed on the same session and adds no identify; only the
        // restart below does, so two are expected in all.
        s.discord("disconnect", "[gateway] resumed");
        int from = s.server.mark();
        s.server("solvatia admin bot restart", "Kaydedildi.");
        s.server.await(from, "Discord bot connected to Stand-in Realm.");
        assertEquals(2, s.discord.output().stream().filter(l -> l.startsWith("[gateway] identified")).count());
    }

    @Test void refusedTokenLeavesTheBotFailed() {
        s = StandIns.start(root, seed -> seed.replace("stand-in-bot-token", "another-token"), "", "");
        s.discord.await(0, "[rest] 401 GET /users/@me");
        s.server.await(0, "Could not connect to Discord. Check the bot token");
        s.server("solvatia admin status", "Bot: failed");
    }

    @Test void informationCommandsAnswerPrivately() {
        // Info commands may be used only in the listed channel; the second fragment sets the
        // config.yml values that the ip and links replies show.
        s = StandIns.connected(root, "community:\n  channel-ids: [\"1200000000000000305\"]\n",
                "community:\n  java-address: \"play.example.net\"\n  links:\n    - name: \"Wiki\"\n      url: \"https://example.net/wiki\"\n");
        s.server.input("join Steve");
        s.discord("slash alice info help", "## SolvaTia Help");
        s.discord("slash alice info status", "SolvaTia 1.0.1: connected");
        s.discord("slash alice info server", "## Server: Minecraft Server");
        s.discord.await(0, "Version: 1.21.1");
        s.discord("slash alice info players", "## Online players (1)");
        s.discord.await(0, "  Steve");
        s.discord("slash alice info ip", "Java Edition: play.example.net");
        s.discord("slash alice info links", "Wiki: https://example.net/wiki");
        // Every reply and deferred reply produced so far must be ephemeral.
        assertTrue(s.discord.output().stream().filter(l -> l.startsWith("[reply") || l.startsWith("[deferred"))
                .allMatch(l -> l.contains(", ephemeral ")));
        // bob asks in general, which is not a listed channel, and is refused privately.
        s.discord("slash bob general ip", "[reply bob, ephemeral");
        s.discord.await(0, "This command can't be used in this channel.");
        // alice's next info command, right after the previous ones, is turned away by the rate
        // limit.
        s.discord("slash alice info ip", "Too many requests. Please wait a moment.");
    }

    @Test void linksWithTheCodeEnteredInTheForm() {
        s = StandIns.connected(root, "", "");
        s.server.input("join Steve");
        // Steve's code comes from the in-game link command; each /link opens its own form id, so
        // bob's wrong code leaves alice's form usable.
        String code = StandIns.find(s.server("as Steve solvatia link", "link code: "), "code: (\\w+)");
        String form = StandIns.find(s.discord("slash alice general link", "[modal alice"), "(dd:form:\\S+)\\]");
        String other = StandIns.find(s.discord("slash bob general link", "[modal bob"), "(dd:form:\\S+)\\]");
        s.discord("modal bob " + other + " code=WRONG1", "That code is invalid or has expired.");
        s.discord("modal alice " + form + " code=" + code, "Your accounts are linked. Minecraft: Steve, Discord: alice");
        s.server.await(0, "[to Steve] [SolvaTia] Linked Steve to the Discord account alice.");
        s.server("as Steve solvatia status", "[to Steve] [SolvaTia] Minecraft: Steve | Discord: alice");
    }

    @Test void accountShowsAndUnlinkAsksFirst() {
        s = StandIns.connected(root, "", "");
        s.discord("slash owner general account", "Your Discord account is not linked.");
        // Links two pairs, so one can be kept through a cancel and the other removed through a
        // confirm.
        s.link("Steve", "alice");
        s.link("Alex", "bob");
        s.discord("slash alice general account", "**Minecraft:** Steve");
        String[] card = unlinkCard("alice");
        // Cancel keeps the link, which Steve's status then confirms.
        s.discord("click alice " + card[0] + " dd:cancel:" + card[1], "Cancelled.");
        s.server("as Steve solvatia status", "Discord: alice");
        card = unlinkCard("bob");
        s.discord("click bob " + card[0] + " dd:confirm:" + card[1], "Your accounts are no longer linked.");
        s.server("as Alex solvatia status", "[to Alex] [SolvaTia] No linked account found.");
        // The in-game unlink replies with a token, and the confirm command must echo it back.
        String token = StandIns.find(s.server("as Steve solvatia unlink", "[to Steve]"), "confirm (\\w+)");
        s.server("as Steve solvatia confirm " + token, "[to Steve] [SolvaTia] The accounts are no longer linked.");
    }

    /** The user's /unlink answer: its message id and the token of its buttons. */
    private String[] unlinkCard(String user) {
        // Only lines after this mark count, so an older unlink card is never picked up.
        int from = s.discord.mark();
        s.discord.input("slash " + user + " general unlink");
        String buttons = s.discord.await(from, "[Unlink: dd:confirm:");
        // The message id is taken from the edited reply line and the token from the button line.
        return new String[] {StandIns.find(s.discord.await(from, "[edited reply " + user), user + " (\\d+)\\]"),
            StandIns.find(buttons, "dd:confirm:(\\w+)")};
    }

    @Test void prefixCommandsAnswerInTheChannel() {
        s = StandIns.connected(root, "panel:\n  enabled: false\n", "");
        // Pairs of prefix command and expected answer; link, account and unlink answer with a
        // pointer to their slash forms.
        String[] expected = {"help", "## SolvaTia Help", "status", "SolvaTia 1.0.1: connected", "server", "## Server: Minecraft Server",
            "players", "## Online players (0)", "ip", "## Server address", "links", "## Links",
            "link", "Use /link instead.", "account", "Use /account instead.", "unlink", "Use /unlink instead."};
        // One author per command: each author may use one command every 2 seconds.
        for (int i = 0; i < expected.length; i += 2) {
            // A new member for each command keeps every author within one command per 2 seconds.
            s.discord.input("join user" + i);
            s.discord("say user" + i + " general dy!" + expected[i], expected[i + 1]);
        }
        // The pointer answers are posted in #general for everyone to see, not as private replies.
        assertTrue(s.discord.output().stream().filter(l -> l.contains("Use /")).allMatch(l -> l.startsWith("[sent #general ")));
    }

    @Test void doctorChecksEachChannel() {
        // Doctor checks each configured channel: the console channel passes, while the lookup of
        // the chat channel answers 403.
        s = StandIns.connected(root, "console:\n  channel-id: \"" + StandIns.CONSOLE + "\"\n" + StandIns.CONSOLE_ROLES
                + "chat:\n  channel-id: \"1200000000000000306\"\n", "");
        s.server("solvatia admin doctor", "Channel " + StandIns.CONSOLE + ": validated");
        s.server.await(0, "Channel 1200000000000000306: unavailable, missing permissions or unsafe visibility");
        s.discord.await(0, "[rest] 403 GET /channels/1200000000000000306: Missing Access");
    }

    @Test void stoppingPostsANoticeInTheConsoleChannel() {
        s = StandIns.connected(root, "console:\n  channel-id: \"" + StandIns.CONSOLE + "\"\n" + StandIns.CONSOLE_ROLES, "");
        int from = s.discord.mark();
        // Stopping the server must post the notice in the console channel before the bot goes
        // down.
        s.server.stop();
        s.discord.await(from, "[sent #console ");
        s.discord.await(from, "The server is stopping.");
    }
}
