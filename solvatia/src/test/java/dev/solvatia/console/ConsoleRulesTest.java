package dev.solvatia.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.config.Settings;
import dev.solvatia.console.ConsolePolicy.Source;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules the console relay rests on: redaction, batching bounds, which messages count and who may run them. */
class ConsoleRulesTest {
    private static final String GUILD = "1200000000000000001", CHANNEL = "1200000000000000303", ROLE = "1200000000000000203";

    private static Settings settings(boolean commands, boolean administrator) {
        return Settings.read(Map.of(), Map.of("guild-id", GUILD, "console", Map.of("enabled", true, "channel-id", CHANNEL,
                "commands", Map.of("enabled", commands, "allow-administrator", administrator, "allowed-role-ids", List.of(ROLE)))), null);
    }

    @Test void secretsColoursAndControlsAreRemoved() {
        LogBuffer buffer = new LogBuffer();
        buffer.token("my-bot-token");
        buffer.offer("\u001B[31mred§a my-bot-token bot_token=abc password: hunter2 `end`");
        buffer.offer("MTAxMjM0NTY3ODkwMTIzNDU2Nzg5.Gabcde.abcdefghijklmnopqrstuvwxyz0123 https://discord.com/api/webhooks/123/part");
        assertEquals("```\nred [redacted] bot_token=[redacted] password: [redacted] ˋendˋ\n"
                + "[redacted] https://discord.com/api/webhooks/123/[redacted]\n```", buffer.drain());
        assertEquals("unlink [redacted] x", buffer.sanitize("unlink\nmy-bot-token\u0007x"));
    }

    @Test void drainsWholeLinesUpToOneMessageWithinItsBounds() {
        LogBuffer buffer = new LogBuffer();
        String line = "x".repeat(900);
        for (int i = 0; i < 3; i++) buffer.offer(line);
        assertEquals("```\n" + line + "\n" + line + "\n```", buffer.drain());
        assertEquals(1, buffer.size());
        buffer.clear();
        buffer.offer("a".repeat(3000));
        String first = buffer.drain(), rest = buffer.drain();
        assertEquals(2000, first.length());
        assertEquals("a".repeat(3000), (first + rest).replace("```\n", "").replace("\n```", ""));
        assertEquals("", buffer.drain());
        for (int i = 0; i < 600; i++) buffer.offer("line " + i);
        assertEquals(500, buffer.size());
        buffer.clear();
        buffer.offer("b".repeat(40_000));
        buffer.offer("c".repeat(40_000));
        assertEquals(1, buffer.size());
    }

    @Test void onlyPlainMessagesFromPeopleInTheConsoleChannelCount() {
        Settings on = settings(true, true);
        Source plain = new Source(GUILD, CHANNEL, true, false, false, false, false);
        assertTrue(ConsolePolicy.source(plain, on));
        assertFalse(ConsolePolicy.source(plain, settings(false, true)));
        for (Source other : List.of(new Source("1200000000000000002", CHANNEL, true, false, false, false, false),
                new Source(GUILD, "1200000000000000301", true, false, false, false, false),
                new Source(GUILD, CHANNEL, false, false, false, false, false), new Source(GUILD, CHANNEL, true, true, false, false, false),
                new Source(GUILD, CHANNEL, true, false, true, false, false), new Source(GUILD, CHANNEL, true, false, false, true, false),
                new Source(GUILD, CHANNEL, true, false, false, false, true)))
            assertFalse(ConsolePolicy.source(other, on), other.toString());
        assertEquals("say hi", ConsolePolicy.command(" /say hi "));
        for (String bad : List.of(" / ", "say a\nop b", "x".repeat(257)))
            assertThrows(IllegalArgumentException.class, () -> ConsolePolicy.command(bad));
    }

    @Test void administratorsOnlyWhileAllowedOthersByAListedRole() {
        assertTrue(ConsolePolicy.authorized(true, Set.of(), settings(true, true)));
        assertFalse(ConsolePolicy.authorized(true, Set.of(), settings(true, false)));
        assertTrue(ConsolePolicy.authorized(false, Set.of("1200000000000000204", ROLE), settings(true, false)));
        assertFalse(ConsolePolicy.authorized(false, Set.of("1200000000000000204"), settings(true, true)));
    }
}
