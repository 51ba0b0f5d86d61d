/*
 * Each test starts the server and the Discord side connected, with the chat section built by
 * chat() as bot.yml content, joins players, sends chat or events from one side, then checks what
 * the other side shows: lines sent to players ("[to Name]") or posts in #general ("[sent
 * #general"). The field s holds the running pair so that stop() shuts it down after each test.
 */
package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chat bridge's jobs with both stand-ins; #general is the chat channel. */
class ChatJobsTest {
    @TempDir Path root;
    private StandIns s;

    @AfterEach void stop() { if (s != null) s.stop(); }

    /** bot.yml's chat section with #general and the given lines. */
    static String chat(String lines) {
        // Each given line is indented by two spaces to sit under chat:, so "a\nb" becomes "  a\n
        // b".
        return "chat:\n  channel-id: \"1200000000000000301\"\n" + lines.replaceAll("(?m)^", "  ") + "\n";
    }

    /** The player joins; the answer to chat on shows their preference is loaded. */
    static void join(StandIns s, String player) {
        s.server.input("join " + player);
        // Because the test waits for the "already on" answer, later steps run only once the
        // player's chat preference has loaded.
        s.server("as " + player + " solvatia chat on", "[to " + player + "] [SolvaTia] That is already on.");
    }

    /** The LuckPerms prefix stands in bold before the name, escaped like all text; no prefix, no rank. */
    @Test void gameChatShowsTheLuckPermsPrefixBeforeTheName() {
        s = StandIns.connected(root, chat("to-discord: true"), "");
        join(s, "Steve");
        join(s, "Alex");
        s.server("lp user Steve meta setprefix &6[VIP]", "[LP] Steve now has the prefix &6[VIP].");
        s.server.input("chat Steve hello");
        // Inside the bold markers the brackets are escaped with backslashes, and the &6 colour
        // code does not show.
        s.discord.await(0, "] **\\[VIP\\]** **Steve**: hello");
        s.server.input("chat Alex hi");
        s.discord.await(0, "] **Alex**: hi");
    }

    @Test void webhookModePostsUnderThePlayersNameAndAvatarWithoutEcho() {
        s = StandIns.connected(root, chat("to-discord: true\nto-minecraft: true\nwebhook: true\n"
                + "avatar-url: \"https://example.net/{uuid}/{name}.png\""), "");
        join(s, "Steve");
        String uuid = Bukkit.getServer().getPlayerExact("Steve").getUniqueId().toString();
        s.server.input("lp user Steve meta setprefix &6[VIP]");
        s.server.input("chat Steve hi @everyone");
        s.discord.await(0, "[webhook] created SolvaTia in #general");
        // A zero-width space after @ keeps @everyone from reaching as a mention.
        s.discord.await(0, " [VIP] Steve, avatar https://example.net/" + uuid + "/Steve.png] hi @\u200beveryone");
        s.discord("say bob general after", "[say bob");
        s.server.await(0, "[to Steve] [Discord] Staff bob: after");
        // The webhook post must not come back to the game as a Discord line from Steve.
        assertTrue(s.server.output().stream().noneMatch(l -> l.startsWith("[to Steve] [Discord] Steve")));
    }

    @Test void eventsAreRelayedUnlessTheyShowAHiddenPlayer() {
        s = StandIns.connected(root, chat("join: true\nquit: true\ndeath: true\nfirst-join: true\nadvancement: true"), "");
        // After Alex is set to vanished, Alex's advancement, the death naming Alex and Alex's quit
        // must not be posted; the first joins show the first-time text.
        for (String line : List.of("join Steve", "join Alex", "meta Alex vanished true", "advancement Alex Secret",
                "die Steve Steve was slain by Alex", "quit Alex", "advancement Steve Getting Wood", "die Steve Steve fell",
                "quit Steve", "join Steve")) s.server.input(line);
        // The last expected post is awaited first, so the list below is complete; substring drops
        // everything up to the first "] ".
        s.discord.await(0, "**Steve** joined the server.");
        assertEquals(List.of("**Steve** joined for the first time. Welcome!", "**Alex** joined for the first time. Welcome!",
                "**Steve** has made the advancement **Getting Wood**.", "Steve fell", "**Steve** left the server.",
                "**Steve** joined the server."), s.discord.output().stream().filter(l -> l.startsWith("[sent #general"))
                .map(l -> l.substring(l.indexOf("] ") + 2)).toList());
    }

    @Test void membersChatShowsInGameWithReplyAttachmentsAndStickers() {
        s = StandIns.connected(root, chat("to-minecraft: true\nattachments: true"), "");
        join(s, "Steve");
        // The echoed id of bob's message is taken from the digits before "]" and used as reply=
        // for alice's message, which shows as "↪ bob".
        String id = StandIns.find(s.discord("say bob general hello", "[say bob"), "(\\d+)\\]");
        s.server.await(0, "[to Steve] [Discord] Staff bob: hello");
        s.discord.input("say alice general sure reply=" + id + " file=https://cdn.discordapp.com/a/cat.png "
                + "file=https://example.net/x.png sticker=Wave");
        // Only the cdn.discordapp.com file and the sticker appear as [Image] and [Sticker] with
        // click links; the example.net file must not appear at all.
        s.server.await(0, "[to Steve] [Discord] alice: ↪ bob — sure [Image] [Sticker] "
                + "[click OPEN_URL https://cdn.discordapp.com/a/cat.png] [click OPEN_URL https://cdn.discordapp.com/stickers/");
        s.discord.input("say alice info elsewhere");
        // The info channel's message must not be relayed; the owner's message in #general gives a
        // later line to wait on before the check below.
        s.discord.input("say owner general done");
        s.server.await(0, "[to Steve] [Discord] owner: done");
        assertTrue(s.server.output().stream().noneMatch(l -> l.contains("elsewhere") || l.contains("example.net")));
    }

    @Test void playersHideDiscordChatAcrossRestartsAndAdminsPauseDirections() {
        String bot = chat("to-minecraft: true");
        s = StandIns.connected(root, bot, "");
        join(s, "Steve");
        join(s, "Alex");
        s.server("as Steve solvatia chat off", "[to Steve] [SolvaTia] Discord chat is hidden from you now.");
        s.discord.input("say bob general one");
        s.server.await(0, "[to Alex] [Discord] Staff bob: one");
        assertTrue(s.server.output().stream().noneMatch(l -> l.startsWith("[to Steve] [Discord]")));
        s.stop();
        s = StandIns.connected(root, bot, "");
        s.server.input("join Steve");
        // "already off" after the restart shows that the preference was kept.
        s.server("as Steve solvatia chat off", "[to Steve] [SolvaTia] That is already off.");
        s.server("as Steve solvatia chat on", "[to Steve] [SolvaTia] Discord chat is shown to you again.");
        s.server("solvatia admin chat discord-minecraft off", "Chat relay paused: Discord → Minecraft.");
        s.discord.input("say bob general two");
        // Waiting for the help answer lets "two" be handled while Discord → Minecraft is paused,
        // so its absence at the end means it was dropped.
        s.discord("say owner info dy!help", "## SolvaTia Help");
        s.server("solvatia admin chat both on", "Chat relay resumed: Discord ↔ Minecraft.");
        s.discord.input("say bob general three");
        s.server.await(0, "[to Steve] [Discord] Staff bob: three");
        assertTrue(s.server.output().stream().noneMatch(l -> l.contains("bob: two")));
    }

    @Test void statusShowsTheChatStateAndWhyItIsPaused() {
        s = StandIns.connected(root, chat("to-discord: true"), "");
        // Only to-discord is set, so Discord → Minecraft reads false; pausing turns the other
        // direction to paused and also sends the reason line awaited after the mark.
        s.server("solvatia admin status", "Chat: true MC → DC | false DC → MC | AsyncPlayerChatEvent");
        s.server("solvatia admin chat minecraft-discord off", "Chat relay paused: Minecraft → Discord.");
        int from = s.server.mark();
        s.server("solvatia admin status", "Chat: paused MC → DC | false DC → MC");
        s.server.await(from, "Chat to Discord is paused.");
    }
}
