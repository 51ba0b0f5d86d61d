/*
 * Checks the rules the bot relies on when Discord refuses or changes something. A refused set of
 * privileged intents leads to a reconnect with a smaller set and a limited status. A bot restart
 * makes open forms and buttons invalid, while stored links remain. Channel validation follows live
 * role and permission changes. Each test starts StandIns, sometimes with an edited seed, and
 * awaits lines on both sides.
 */
package dev.solvatia;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the bot's jobs rest on, against the Discord stand-in. */
class DiscordRulesTest {
    @TempDir Path root;
    private StandIns s;

    @AfterEach void stop() { if (s != null) s.stop(); }

    @Test void refusedIntentsReconnectWithoutThemDegraded() {
        // The seed edit makes the gateway close the privileged identify with 4014, so the bot must
        // identify again with a smaller intent value.
        s = StandIns.start(root, seed -> seed.replace("\"refuse-privileged-intents\": false", "\"refuse-privileged-intents\": true"),
                "", "");
        s.discord.await(0, "[gateway] refused privileged intents 33281 (close 4014)");
        s.discord.await(0, "[gateway] identified with intents 513");
        s.server.await(0, "Discord refused the Message Content or Server Members intent.");
        s.server.await(0, "Discord bot connected to Stand-in Realm.");
        s.server("solvatia admin status", "Bot: limited");
        // Slash commands still work; prefix commands need the refused Message Content.
        s.discord("slash alice general status", "SolvaTia 1.0.1: limited");
    }

    @Test void restartExpiresOldFormsAndButtons() {
        s = StandIns.connected(root, "", "");
        s.link("Steve", "alice");
        s.discord("slash alice general unlink", "[Unlink: dd:confirm:");
        // The latest edited reply to alice is the unlink card; the output line right after it
        // carries its buttons.
        String card = s.discord.output().stream().filter(l -> l.startsWith("[edited reply alice")).reduce((a, b) -> b).orElseThrow();
        String token = StandIns.find(s.discord.output().get(s.discord.output().indexOf(card) + 1), "dd:confirm:(\\w+)");
        String form = StandIns.find(s.discord("slash bob general link", "[modal bob"), "(dd:form:\\S+)\\]");
        int from = s.server.mark();
        // The form and the card were issued before this restart, so both must be refused after it.
        s.server("solvatia admin bot restart", "Saved.");
        s.server.await(from, "Discord bot connected");
        s.discord("modal bob " + form + " code=ABCDEF", "That code is invalid or has expired.");
        s.discord("click alice " + StandIns.find(card, "alice (\\d+)\\]") + " dd:confirm:" + token,
                "This confirmation is invalid or has expired.");
        // Links survive the restart: alice's account still shows Steve.
        s.discord("slash alice general account", "**Minecraft:** Steve");
    }

    @Test void channelChecksFollowTheLivePermissions() {
        s = StandIns.connected(root, "console:\n  channel-id: \"" + StandIns.CONSOLE + "\"\n" + StandIns.CONSOLE_ROLES
                + "chat:\n  channel-id: \"1200000000000000301\"\n", "");
        s.server("solvatia admin doctor", "Channel 1200000000000000301: validated");
        // Without embed and history rights the chat channel fails; the console channel's overwrite still lets the bot in.
        s.discord("permissions @everyone 3072", "[permissions @everyone 3072]");
        s.discord("permissions SolvaTia 0", "[permissions SolvaTia 0]");
        int from = s.server.mark();
        s.server("solvatia admin doctor", "Channel 1200000000000000301: unavailable");
        // Awaiting from the mark ensures the validated line comes from this run of doctor.
        s.server.await(from, "Channel " + StandIns.CONSOLE + ": validated");
        // An administrator role sees and does everything.
        s.discord("role SolvaTia +Admin", "[role SolvaTia +Admin]");
        // Adding the administrator role is enough for the chat channel to pass again, with no
        // change to the channel's rights.
        s.server("solvatia admin doctor", "Channel 1200000000000000301: validated");
    }
}
