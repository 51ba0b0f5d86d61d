/*
 * Reads a channel, the guild's roles and the guild itself from the Discord REST API with the bot
 * token, and computes effective channel permissions from the raw JSON. channel() starts the three
 * reads in parallel, checks the guild and channel type, and wraps the results in a Channel.
 * Channel.permissions() then layers base role bits, the owner or administrator shortcut, and
 * overwrites in the order @everyone, roles, member. privateTo() builds on permissions() to decide
 * whether anyone outside the configured and bot roles can view the channel. A 429 reply stores a
 * retry deadline, and until that deadline passes every request fails with RATE_LIMITED before any
 * network call.
 */
package dev.solvatia.discord;

import dev.solvatia.config.Settings;
import dev.solvatia.lib.fasterxml.jackson.databind.JsonNode;
import dev.solvatia.lib.fasterxml.jackson.databind.ObjectMapper;
import dev.solvatia.lib.jda.api.Permission;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Reads the transient Discord facts required for permission verification. */
public final class DiscordAccess {
    /**
     * Redirects are never followed, so the bot token is sent only to Discord's own host. A redirect
     * surfaces as a non-200 error in response().
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(4))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    /**
     * One mapper is shared by every response parse.
     */
    private final ObjectMapper json = new ObjectMapper();
    /**
     * A deadline on the System.nanoTime clock, written by response() on a 429 and read by
     * request(). It is volatile so that concurrent reads see the latest deadline.
     */
    private volatile long retryAfterNanos;

    /** Channel snapshot used for permission checks. */
    public record Channel(JsonNode channel, JsonNode roles, String guild, String owner) {
        public Channel(JsonNode channel, JsonNode roles, String guild) {
            this(channel, roles, guild, "");
        }

        public long base(Set<String> roleIds) {
            long value = 0;
            for (JsonNode role : roles) {
                if (role.path("id").asText().equals(guild) || roleIds.contains(role.path("id").asText())) {
                    value |= bits(role.path("permissions").asText());
                }
            }
            return value;
        }

        public boolean administrator(Set<String> roleIds) {
            return (base(roleIds) & Permission.ADMINISTRATOR.getRawValue()) != 0;
        }

        public long permissions(String user, Set<String> roleIds) {
            long value = base(roleIds);
            // && binds tighter than ||, so the owner test applies only when an owner is known, and
            // an empty user never matches an empty owner.
            if (!owner.isEmpty() && owner.equals(user) || administrator(roleIds)) {
                return -1L;
            }
            JsonNode overwrites = channel.path("permission_overwrites");
            for (JsonNode overwrite : overwrites) {
                if (overwrite.path("id").asText().equals(guild)) {
                    // & binds before |, so the deny bits are cleared first and the allow bits are
                    // set afterwards, letting allow win within one overwrite.
                    value = value & ~bits(overwrite.path("deny").asText()) | bits(overwrite.path("allow").asText());
                }
            }
            long denied = 0;
            long allowed = 0;
            // Type 0 marks role overwrites. Their denies and allows are merged before being
            // applied, so an allow from any held role beats a deny from another.
            for (JsonNode overwrite : overwrites) {
                if (overwrite.path("type").asInt() == 0 && roleIds.contains(overwrite.path("id").asText())) {
                    denied |= bits(overwrite.path("deny").asText());
                    allowed |= bits(overwrite.path("allow").asText());
                }
            }
            value = value & ~denied | allowed;
            for (JsonNode overwrite : overwrites) {
                // Type 1 marks member overwrites, applied last so they override every role-based
                // result.
                if (overwrite.path("type").asInt() == 1 && overwrite.path("id").asText().equals(user)) {
                    value = value & ~bits(overwrite.path("deny").asText()) | bits(overwrite.path("allow").asText());
                }
            }
            return value;
        }

        public boolean privateTo(Settings settings, String bot, Set<String> botRoles) {
            long view = Permission.VIEW_CHANNEL.getRawValue();
            // An empty user with no roles yields @everyone's base permissions plus its overwrite.
            // Because the owner is never treated as "", the owner shortcut does not apply here.
            if ((permissions("", Set.of()) & view) != 0) {
                return false;
            }
            for (JsonNode role : roles) {
                String id = role.path("id").asText();
                if (id.equals(guild) || settings.roles().contains(id)
                        || botRoles.contains(id) && role.path("managed").asBoolean()
                        || administrator(Set.of(id))) {
                    continue;
                }
                // Each remaining role is tested alone on top of @everyone, so a role that grants
                // view through a base permission or an overwrite makes the channel non-private.
                if ((permissions("", Set.of(id)) & view) != 0) {
                    return false;
                }
            }
            for (JsonNode overwrite : channel.path("permission_overwrites")) {
                // Any member overwrite that allows view fails the check, whatever roles that
                // member holds, unless it belongs to the bot.
                if (overwrite.path("type").asInt() == 1 && !overwrite.path("id").asText().equals(bot)
                        && (bits(overwrite.path("allow").asText()) & view) != 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Discord sends permissions as decimal strings, and the unsigned parse accepts the full
         * 64-bit range. A missing field reads as "" and fails like any other non-number.
         */
        private static long bits(String text) {
            try {
                return Long.parseUnsignedLong(text);
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("Malformed Discord permissions");
            }
        }
    }

    /**
     * Checking the stored deadline first means a rate-limited period costs no HTTP call.
     */
    private HttpRequest request(Settings settings, String path) throws Exception {
        if (System.nanoTime() < retryAfterNanos) {
            throw new SetupProblem(SetupProblem.Code.RATE_LIMITED);
        }
        return HttpRequest.newBuilder(URI.create(DiscordEndpoint.API + path))
                .timeout(Duration.ofSeconds(8))
                .header("Authorization", "Bot " + settings.token())
                .header("User-Agent", "SolvaTia/1.0.1 (JDA permission verification)")
                .GET()
                .build();
    }

    /**
     * Blocking variant, used for single reads outside channel().
     */
    private JsonNode get(Settings settings, String path) throws Exception {
        return response(client.send(request(settings, path), HttpResponse.BodyHandlers.ofString()));
    }

    private JsonNode response(HttpResponse<String> response) throws Exception {
        // retry_after is read in seconds and falls back to 60 when absent, unparsable or
        // non-finite. It is then clamped to 1–3,600 seconds, so a value of 0.25 becomes a 1-second
        // wait, or 1,000,000,000 ns added to nanoTime.
        if (response.statusCode() == 429) {
            double waitSeconds = 60;
            try {
                waitSeconds = json.readTree(response.body()).path("retry_after").asDouble(60);
            } catch (Exception ignored) {
            }
            if (!Double.isFinite(waitSeconds)) {
                waitSeconds = 60;
            }
            waitSeconds = Math.max(1, Math.min(waitSeconds, 3_600));
            retryAfterNanos = System.nanoTime() + (long) (waitSeconds * 1_000_000_000d);
            throw new SetupProblem(SetupProblem.Code.RATE_LIMITED);
        }
        // Both 401 and 403 map to ACCESS_DENIED, so callers cannot tell a bad token from missing
        // permissions.
        if (response.statusCode() == 401 || response.statusCode() == 403) {
            throw new SetupProblem(SetupProblem.Code.ACCESS_DENIED);
        }
        if (response.statusCode() != 200) {
            throw new IllegalStateException("Discord permission verification HTTP " + response.statusCode());
        }
        // The size limit counts characters of the body string and applies before parsing.
        if (response.body().length() > 1_048_576) {
            throw new IllegalStateException("Discord permission response too large");
        }
        return json.readTree(response.body());
    }

    /** Validates that the channel is a text channel in the configured guild. */
    public Channel channel(Settings settings, String channelId) throws Exception {
        // Both IDs must pass Settings.snowflake before any request is made.
        if (!Settings.snowflake(channelId) || !Settings.snowflake(settings.guild())) {
            throw new IllegalArgumentException("Missing Discord channel ID");
        }
        List<CompletableFuture<HttpResponse<String>>> reads = new ArrayList<>();
        try {
            for (String path : List.of("channels/" + channelId, "guilds/" + settings.guild() + "/roles",
                    "guilds/" + settings.guild())) {
                // request() can throw RATE_LIMITED partway through the loop. The finally block
                // still cancels the reads already started.
                reads.add(client.sendAsync(request(settings, path), HttpResponse.BodyHandlers.ofString()));
            }
            // All three reads share one 9-second wait. A timeout or any failed read throws from
            // get.
            CompletableFuture.allOf(reads.toArray(CompletableFuture[]::new))
                    .get(9, TimeUnit.SECONDS);
            // Responses are checked in the order channel, roles, guild, so a channel error is the
            // one reported.
            JsonNode channel = response(reads.get(0).join());
            JsonNode roles = response(reads.get(1).join());
            JsonNode guild = response(reads.get(2).join());
            // Type 0 is a guild text channel in the Discord API. A missing type reads as -1 and is
            // rejected.
            if (!channel.path("guild_id").asText().equals(settings.guild())
                    || channel.path("type").asInt(-1) != 0) {
                throw new IllegalArgumentException("Wrong guild or channel type");
            }
            if (!roles.isArray()) {
                throw new IllegalStateException("Malformed Discord roles");
            }
            return new Channel(channel, roles, settings.guild(), guild.path("owner_id").asText(""));
        } finally {
            // Cancelling a future that has already completed does nothing, so this is harmless on
            // success.
            reads.forEach(read -> read.cancel(true));
        }
    }

    /** Confirms that a role ID is a real role in the configured guild. */
    public boolean role(Settings settings, String roleId) throws Exception {
        // The guild ID is refused because it is the @everyone role. Otherwise the method fetches
        // the roles and searches every "id" value in the response.
        return Settings.snowflake(roleId) && !roleId.equals(settings.guild()) && get(settings,
                "guilds/" + settings.guild() + "/roles").findValuesAsText("id").contains(roleId);
    }

    /** Fetches the guild roles. */
    public JsonNode roles(Settings settings) throws Exception {
        JsonNode roles = get(settings, "guilds/" + settings.guild() + "/roles");
        if (!roles.isArray()) {
            throw new IllegalStateException("Malformed Discord roles");
        }
        return roles;
    }
}
