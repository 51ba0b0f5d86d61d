package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.chat.ChatText;

import java.nio.file.Path;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the chat bridge rests on. */
class ChatRulesTest {
    @TempDir Path root;
    private StandIns s;

    @AfterEach void stop() { if (s != null) s.stop(); }

    private long lines(String text) {
        return s.server.output().stream().filter(l -> l.contains(text)).count();
    }

    /** A color set once at the start of a template holds for the text and the values after each slot. */
    @Test void aTemplateColorHoldsPastItsSlots() {
        var line = ChatText.minecraft("&7[Discord] {name}: {message}", "", 0, "bob", "hi");
        assertEquals("[Discord] bob: hi", line.toPlainText());
        assertEquals(List.of(ChatColor.GRAY), line.getExtra().stream().map(BaseComponent::getColor).distinct().toList());
    }

    /** With a 2 s slowmode the second line waits in the queue, where a pause or a policy change drops it. */
    @Test void pausesAndPolicyChangesDropQueuedLinesAndMutedPlayersAreNotRelayed() {
        s = StandIns.start(root, seed -> seed.replace("\"name\": \"general\"}", "\"name\": \"general\", \"slowmode\": 2}"),
                ChatJobsTest.chat("to-discord: true"), "discord:\n  invite-url: \"https://discord.gg/standin\"\n");
        s.server.await(0, "Discord bot connected to Stand-in Realm.");
        s.server.input("join Steve");
        SolvaTia plugin = (SolvaTia) Bukkit.getPluginManager().getPlugin("SolvaTia");
        // A pause and resume bumps the direction's epoch; invalidate is what reloads and setting changes run.
        List<Runnable> changes = List.of(() -> {
            s.server.input("solvatia admin chat minecraft-discord off");
            s.server.input("solvatia admin chat minecraft-discord on");
        }, () -> plugin.chat().invalidate());
        for (int i = 0; i < 2; i++) {
            s.server.input("chat Steve sent" + i);
            s.server.input("chat Steve queued" + i);
            s.discord.await(0, "**Steve**: sent" + i);
            changes.get(i).run();
        }
        s.server.input("meta Steve muted true");
        s.server.input("chat Steve hush");
        s.server.input("meta Steve muted false");
        s.server.input("chat Steve five");
        s.discord.await(0, "**Steve**: five");
        assertTrue(s.discord.output().stream().noneMatch(l -> l.matches(".*Steve\\*\\*: (queued.|hush)")));
    }

    /** Rate limit per author, duplicates, and redeliveries of messages older than 5 s. */
    @Test void inboundChatIsLimitedDeduplicatedAndFresh() throws InterruptedException {
        s = StandIns.connected(root, ChatJobsTest.chat("to-minecraft: true"), "");
        ChatJobsTest.join(s, "Steve");
        for (int i = 1; i <= 6; i++) s.discord.input("say bob general r" + i);
        s.server.await(0, "bob: r5");
        // Messages said while inbound chat is paused were never seen, so their redelivery counts.
        s.server.input("solvatia admin chat discord-minecraft off");
        String early = StandIns.find(s.discord("say alice general early", "[say alice"), "(\\d+)\\]");
        String late = StandIns.find(s.discord("say alice general late", "[say alice"), "(\\d+)\\]");
        // The bot handles events in order, so its answer to a later command shows both were seen while paused.
        s.discord("say owner info dy!help", "## SolvaTia Help");
        s.server.input("solvatia admin chat discord-minecraft on");
        s.discord.input("redeliver " + early);
        s.server.await(0, "alice: early");
        s.discord.input("redeliver " + early);
        Thread.sleep(5500);
        s.discord.input("redeliver " + late);
        s.discord.input("say alice general last");
        s.server.await(0, "alice: last");
        assertEquals(1, lines("alice: early"));
        assertEquals(0, lines("bob: r6") + lines("alice: late"));
    }
}
