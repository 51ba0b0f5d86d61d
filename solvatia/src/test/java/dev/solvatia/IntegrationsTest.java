package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.alerts.Alerts;
import dev.solvatia.config.FeatureSettings;
import dev.solvatia.config.Settings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The status card, alerts and companion plugin logs. */
class IntegrationsTest {
    /**
     * The path is resolved against the working directory, and the addon jars must already be built
     * there.
     */
    private static final Path ADDONS = Path.of("../stubs/addons/target");
    @TempDir Path root;
    private StandIns s;

    @AfterEach void stop() { if (s != null) s.stop(); }

    private long count(String text) {
        return s.discord.output().stream().filter(line -> line.contains(text)).count();
    }

    @Test void statusCardIsEditedInPlaceAndFollowsItsChannel() throws Exception {
        s = StandIns.connected(root, "status-card:\n  enabled: true\n  channel-id: \"1200000000000000301\"\n  interval-seconds: 10\n", "");
        int from = s.discord.mark();
        // Running the server forward lets the card task post its first card.
        s.sprint(300);
        String card = StandIns.find(s.discord.await(from, "[sent #general"), "(\\d+)\\]");
        assertTrue(s.discord.await(from, "**Status:**").endsWith("Online"));
        s.discord.await(from, "**TPS:** 20.0");
        s.sprint(200);
        // A later update edits the same message id instead of posting a new card.
        s.discord.await(from, "[edited #general " + card + "]");
        Path bot = root.resolve("plugins/SolvaTia/bot.yml");
        // Moving the card's channel in bot.yml and reloading makes the next update post a fresh
        // card in #info.
        Files.writeString(bot, Files.readString(bot).replace("1200000000000000301", "1200000000000000305"));
        s.server("solvatia admin reload", "Configuration reloaded.");
        s.sprint(200);
        String moved = StandIns.find(s.discord.await(from, "[sent #info"), "(\\d+)\\]");
        from = s.discord.mark();
        // On stop, the card in the new channel is edited to show Offline.
        s.server.stop();
        s.discord.await(from, "[edited #info " + moved + "]");
        s.discord.await(from, "**Status:** Offline");
    }

    @Test void playerMilestoneAlertsOnceWithThePingRole() {
        s = StandIns.connected(root, "alerts:\n  enabled: true\n  channel-id: \"1200000000000000301\"\n"
                + "  ping-role-id: \"1200000000000000203\"\n  low-tps: 0\n  memory-percent: 0\n  player-milestones: [1]\n", "");
        s.sprint(700);
        s.server.input("join Steve");
        int from = s.discord.mark();
        s.sprint(700);
        // The alert line ends with the mention of the ping role.
        assertTrue(s.discord.await(from, "[sent #general").endsWith("<@&1200000000000000203>"));
        s.discord.await(from, "1 players online; the server reached 1 players!");
        s.server.input("quit Steve");
        // Leaving and rejoining brings the count back to 1 player, yet the count below must stay
        // at one alert.
        s.sprint(700);
        s.server.input("join Steve");
        s.sprint(700);
        // The io worker posts alerts in order, so the status reply comes after any further alert.
        s.server("solvatia admin status", "Bot:");
        assertEquals(1, count("reached 1 players"));
    }

    @Test void pluginLogsPostTheEnabledKindsOfAddonEvents() throws Exception {
        Files.createDirectories(root.resolve("plugins"));
        // Both addons are in place at startup; DyRTP is loaded later to test hooking at runtime.
        for (String addon : List.of("DyClaim.jar", "DyHomes.jar")) Files.copy(ADDONS.resolve(addon), root.resolve("plugins").resolve(addon));
        s = StandIns.connected(root, "plugin-logs:\n  channel-id: \"1200000000000000305\"\n  dyclaim:\n    claims: true\n"
                + "    trust: true\n    transfers: true\n  dyhomes:\n    warps: true\n    teleports: true\n  dyrtp:\n    teleports: true\n", "");
        s.server.input("join Steve");
        s.server.input("join Alex");
        s.server("dyclaim claim Steve world 3 -2", "Fired");
        // Chunk 3, -2 is shown as block coordinates 48, -32, that is, 3 × 16 and -2 × 16.
        s.discord.await(0, "Steve claimed land at world 48, -32.");
        s.server("dyclaim trust world 3 -2 Herobrine", "Fired");
        // A player the server never saw is shown by the start of the id.
        s.discord.await(0, "Steve trusted " + UUID.nameUUIDFromBytes("OfflinePlayer:Herobrine".getBytes(StandardCharsets.UTF_8)).toString().substring(0, 8));
        s.server("dyclaim transfer world 3 -2 Alex", "Fired");
        s.discord.await(0, "transferred from Steve to Alex.");
        s.server("dyclaim unclaim world 3 -2", "Fired");
        s.discord.await(0, "The claim of Alex at world 48, -32 was removed.");
        s.server("dyhomes setwarp Steve spawn world 0.5 64 -0.5", "Fired");
        // Warp coordinates are floored for display: 0.5 shows as 0 and -0.5 as -1.
        s.discord.await(0, "Steve created the warp spawn at world 0, 64, -1.");
        s.server("dyhomes sethome Alex base world 1 2 3", "Done.");
        // Making a home public is not an enabled kind, so it posts nothing, as the count below
        // checks.
        s.server("dyhomes public Alex base", "Fired");
        s.server("dyhomes tp Alex home base", "Fired");
        s.discord.await(0, "Alex teleported to home base in world.");
        // DyRTP is loaded, unloaded and loaded again; each of the two teleports must be logged
        // exactly once, so a reload neither loses nor doubles the hook.
        s.server("load " + ADDONS.resolve("DyRTP.jar"), "DyRTP events hooked.");
        s.server("dyrtp Steve world_nether", "Fired");
        s.server("unload DyRTP", "Disabling DyRTP");
        s.server("load " + ADDONS.resolve("DyRTP.jar"), "DyRTP events hooked.");
        s.server("dyrtp Steve world_nether", "Fired");
        s.server("dyhomes delwarp Alex spawn", "Fired");
        // Logs go out in order, so the last one shows the earlier ones have all been sent.
        s.discord.await(0, "Alex deleted the warp spawn at world 0, 64, -1.");
        // The underscore in world_nether is escaped in the posted text.
        assertEquals(2, count("Steve teleported randomly to world\\_nether "));
        assertEquals(0, count("made the home base public"));
    }

    @Test void alertsNeedTwoBadReadingsWaitOutTheCooldownAndPrimeMilestones() {
        Alerts alerts = new Alerts(null);
        var settings = new FeatureSettings.Alerts(true, 15, 90, List.of(10, 25), 30, "", "");
        Instant now = Instant.parse("2026-01-01T00:00:00Z");
        var bad = new Alerts.Reading(10, 95, 100, 30);
        // The first reading primes the milestone at 25, so starting with 30 players posts nothing.
        assertEquals(List.of(), kinds(alerts, settings, bad, now));
        // The second bad reading in a row completes both streaks, so TPS and MEMORY are posted.
        assertEquals(List.of(Alerts.Kind.TPS, Alerts.Kind.MEMORY), kinds(alerts, settings, bad, now));
        // Another bad reading 60 s later falls inside the cooldown and posts nothing.
        assertEquals(List.of(), kinds(alerts, settings, bad, now.plusSeconds(60)));
        // No TPS reading and low memory end both streaks; fewer players lower the milestone.
        Instant later = now.plusSeconds(1800);
        assertEquals(List.of(), kinds(alerts, settings, new Alerts.Reading(-1, 10, 100, 5), later));
        // 12 players passes the lowered milestone at 10 and posts PLAYERS, while this first bad
        // reading only restarts the TPS and memory streaks.
        assertEquals(List.of(Alerts.Kind.PLAYERS), kinds(alerts, settings, new Alerts.Reading(10, 95, 100, 12), later));
        // The second bad reading posts TPS and MEMORY again, since 1800 s after the first alerts
        // the cooldown no longer holds.
        assertEquals(List.of(Alerts.Kind.TPS, Alerts.Kind.MEMORY), kinds(alerts, settings, new Alerts.Reading(10, 95, 100, 12), later));
        // Milestones must be in ascending order; 25 followed by 10 is refused when the settings
        // are read.
        assertThrows(IllegalArgumentException.class, () -> Settings.read(Map.of(),
                Map.of("alerts", Map.of("player-milestones", List.of(25, 10))), null));
    }

    private static List<Alerts.Kind> kinds(Alerts alerts, FeatureSettings.Alerts settings, Alerts.Reading reading, Instant now) {
        // Only the kinds are compared, so the message text can change without breaking these
        // checks.
        return alerts.check(reading, settings, now).stream().map(Alerts.Alert::kind).toList();
    }
}
