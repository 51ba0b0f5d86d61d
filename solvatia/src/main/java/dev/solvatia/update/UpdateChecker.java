package dev.solvatia.update;

import dev.solvatia.SolvaTia;
import dev.solvatia.language.ConsoleDiagnostics;
import dev.solvatia.lib.fasterxml.jackson.databind.JsonNode;
import dev.solvatia.lib.fasterxml.jackson.databind.ObjectMapper;
import dev.solvatia.util.PluginThreads;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/**
 * Asks one release address for the latest version and tells admins about a newer one. The
 * address answers a JSON object such as {"version": "1.2.0", "url": "https://…"}: the version and
 * the page it is published on. Checks run on their own thread, at start and then every 6 hours;
 * a failed check only logs a warning.
 */
public final class UpdateChecker {
    /**
     * The release address. No public address is set yet, so this one never resolves;
     * SOLVATIA_RELEASES_URL points the check elsewhere, such as the stand-in in stubs/.
     */
    static final String RELEASES = "https://releases.solvatia.invalid/latest.json";
    /** Admins are the players who hold this, as for the setup warnings. */
    private static final String PERMISSION = "solvatia.admin.status";
    private static final long PERIOD_HOURS = 6;
    private static final Pattern VERSION = Pattern.compile("\\d{1,9}(\\.\\d{1,9}){0,3}");
    private static final Pattern LEADING = Pattern.compile("^\\d{1,9}(\\.\\d{1,9})*");

    private record Release(String version, String url) {
    }

    private final SolvaTia plugin;
    private final String address;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL).build();
    private final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(PluginThreads.factory("SolvaTia-updates"));
    /** Players told in their current session. */
    private final Set<UUID> told = ConcurrentHashMap.newKeySet();
    private volatile Release newer;
    private ScheduledFuture<?> checks;

    public UpdateChecker(SolvaTia plugin) {
        this.plugin = plugin;
        String configured = System.getenv("SOLVATIA_RELEASES_URL");
        this.address = configured == null || configured.isBlank() ? RELEASES : configured.strip();
    }

    /** Starts checking at once when updates.enabled is on, and stops and forgets otherwise. */
    public synchronized void refresh() {
        if (checks != null) checks.cancel(false);
        checks = null;
        if (!plugin.settings().updateChecks()) {
            newer = null;
            return;
        }
        try {
            checks = timer.scheduleWithFixedDelay(this::check, 0, PERIOD_HOURS, TimeUnit.HOURS);
        } catch (RejectedExecutionException closed) {
            // Closed already: nothing is checked any more.
        }
    }

    /** Tells an admin about a newer version, once per session. It reads only what a check found. */
    public void notify(Player player) {
        Release release = newer;
        if (release == null || !player.hasPermission(PERMISSION) || !told.add(player.getUniqueId())) return;
        plugin.message(player, "update-available", Map.of("version", release.version(), "url", release.url()));
    }

    public void leave(UUID uuid) {
        told.remove(uuid);
    }

    public void close() {
        timer.shutdownNow();
    }

    private void check() {
        try {
            HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(address))
                    .timeout(Duration.ofSeconds(10)).header("Accept", "application/json").GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());
            JsonNode body = new ObjectMapper().readTree(response.body());
            String version = body.path("version").asText("").strip();
            String url = body.path("url").asText("").strip();
            if (!VERSION.matcher(version).matches() || !page(url)) throw new IOException("Invalid release data");
            Release found = compare(version, plugin.getDescription().getVersion()) > 0 ? new Release(version, url) : null;
            newer = found;
            // Admins already online hear of it now; notify tells each of them once.
            if (found != null) plugin.onMain(() -> {
                for (Player player : plugin.getServer().getOnlinePlayers()) notify(player);
            });
        } catch (InterruptedException closed) {
            Thread.currentThread().interrupt();
        } catch (Exception failure) {
            plugin.getLogger().warning(ConsoleDiagnostics.text(plugin, "error-update-check",
                    Map.of("reason", failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage())));
        }
    }

    /** The page is shown as a clickable link, so only a plain http or https address is accepted. */
    private static boolean page(String url) {
        if (url.isEmpty() || url.length() > 512 || url.chars().anyMatch(Character::isISOControl)) return false;
        try {
            URI uri = new URI(url);
            return ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) && uri.getHost() != null;
        } catch (Exception invalid) {
            return false;
        }
    }

    /**
     * Compares the leading numbers of two versions part by part; missing parts count as 0 and any
     * suffix is ignored, so 1.0.1-SNAPSHOT equals 1.0.1 and 1.10 is newer than 1.9.
     */
    static int compare(String a, String b) {
        int[] x = numbers(a), y = numbers(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int order = Integer.compare(i < x.length ? x[i] : 0, i < y.length ? y[i] : 0);
            if (order != 0) return order;
        }
        return 0;
    }

    private static int[] numbers(String version) {
        Matcher leading = LEADING.matcher(version == null ? "" : version.strip());
        if (!leading.find()) return new int[0];
        return Arrays.stream(leading.group().split("\\.")).mapToInt(Integer::parseInt).toArray();
    }
}
