package dev.solvatia.discord;

import java.util.Locale;

/** A Discord setup fault that admins must fix; it is shown by its message key, not as an error. */
public final class SetupProblem extends Exception {
    public enum Code { RATE_LIMITED, ACCESS_DENIED, CHANNEL_MISSING, BOT_UNAVAILABLE, CHANNEL_INVISIBLE, CHANNEL_PERMISSIONS, RESTART_REQUIRED, CHANNEL_PUBLIC }

    public SetupProblem(Code code) {
        super("setup-" + code.name().toLowerCase(Locale.ROOT).replace('_', '-'));
    }

    /** The message key, e.g. "setup-bot-unavailable" for BOT_UNAVAILABLE. */
    public String key() { return getMessage(); }
}
