package dev.solvatia.discord;

import dev.solvatia.lib.jda.api.JDABuilder;
import dev.solvatia.lib.jda.api.requests.RestConfig;
import dev.solvatia.lib.jda.api.utils.SessionControllerAdapter;

/**
 * Where Discord is. The environment variable SOLVATIA_DISCORD_URL, such as http://127.0.0.1:8090,
 * points the bot at another Discord, e.g. a local stand-in; unset, the real Discord is used.
 */
final class DiscordEndpoint {
    private static final String ORIGIN = System.getenv().getOrDefault("SOLVATIA_DISCORD_URL", "").strip()
            .replaceAll("/+$", "");
    /** The REST base, ending in /api/v10/. */
    static final String API = ORIGIN.isEmpty() ? "https://discord.com/api/v10/" : ORIGIN + "/api/v10/";

    private DiscordEndpoint() {
    }

    /** Sends JDA's REST requests and its gateway connection to the configured Discord. */
    static JDABuilder apply(JDABuilder builder) {
        if (ORIGIN.isEmpty()) return builder;
        // http://host:port becomes ws://host:port/, https becomes wss.
        String gateway = ORIGIN.replaceFirst("^http", "ws") + "/";
        return builder.setRestConfig(new RestConfig().setBaseUrl(API))
                .setSessionController(new SessionControllerAdapter() {
                    @Override public String getGateway() { return gateway; }
                });
    }
}
