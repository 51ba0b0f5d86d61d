package dev.solvatia.console;

import dev.solvatia.config.Settings;

import java.util.Set;

/** Which Discord messages count as console commands, and who may send them. */
public final class ConsolePolicy {
    private ConsolePolicy() {}

    /** The facts of one received message that decide whether it may be a console command. */
    public record Source(String guild, String channel, boolean human, boolean webhook, boolean thread,
                         boolean edited, boolean attachments) {
    }

    /**
     * Only a plain message from a person, in the configured guild and console channel, counts:
     * no webhook, thread, edit or attachment, and only while the relay and its commands are on.
     */
    public static boolean source(Source source, Settings settings) {
        return settings.consoleEnabled() && settings.commandsEnabled() && !settings.consoleChannel().isEmpty()
                && source.guild().equals(settings.guild()) && source.channel().equals(settings.consoleChannel())
                && source.human() && !source.webhook() && !source.thread() && !source.edited() && !source.attachments();
    }

    /**
     * The server command a message asks for, without a leading slash. Blank text, more than 256
     * characters, or any control character (so a second line too) throws IllegalArgumentException.
     */
    public static String command(String raw) {
        String command = raw == null ? "" : raw.strip();
        if (command.startsWith("/")) command = command.substring(1).strip();
        if (command.isEmpty() || command.length() > 256 || command.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Invalid console command");
        return command;
    }

    /** An administrator while allow-administrator is on, or a member with an allowed role. */
    public static boolean authorized(boolean administrator, Set<String> roleIds, Settings settings) {
        return settings.administrator() && administrator || roleIds.stream().anyMatch(settings.roles()::contains);
    }
}
