package dev.solvatia.console;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Pattern;

/**
 * Console lines waiting for the relay, redacted as they come in. It holds at most 500 entries and
 * 64000 characters; lines offered beyond that are dropped until the relay drains it. The log
 * appender offers from any thread, so every method locks the buffer.
 */
public final class LogBuffer {
    private static final int MAX_ENTRIES = 500;
    private static final int MAX_CHARS = 64_000;
    /** Discord's 2000-character message limit, less the code block fences that drain adds. */
    private static final int MAX_BODY = 2000 - "```\n\n```".length();
    private static final String REDACTED = "[redacted]";
    private static final Pattern DISCORD_TOKEN =
            Pattern.compile("[A-Za-z0-9_-]{23,28}\\.[A-Za-z0-9_-]{6,7}\\.[A-Za-z0-9_-]{27,}");
    private static final Pattern WEBHOOK =
            Pattern.compile("(?i)(discord(?:app)?\\.com/api(?:/v\\d+)?/webhooks/\\d+/)[A-Za-z0-9_-]+");
    /** A secret after its name, also where the name ends a longer one, as in bot_token=... */
    private static final Pattern ASSIGNED =
            Pattern.compile("(?i)(password|passwd|secret|token|api[_-]?key)(\\s*[=:]\\s*)\\S+");
    private static final Pattern ANSI = Pattern.compile("\u001B\\[[0-9;]*[A-Za-z]");
    private static final Pattern LEGACY_COLOR = Pattern.compile("(?i)§[0-9a-fk-orx]");

    private final Deque<String> entries = new ArrayDeque<>();
    private int chars;
    private volatile String token = "";

    /** Redacts this token from everything offered or sanitized from now on. */
    public void token(String botToken) {
        token = botToken == null ? "" : botToken.strip();
    }

    /** Buffers one line, or one whole stack trace, as relay text. */
    public void offer(String line) {
        if (line == null) return;
        String text = relay(line);
        if (text.isBlank()) return;
        synchronized (this) {
            if (entries.size() >= MAX_ENTRIES || chars + text.length() > MAX_CHARS) return;
            entries.addLast(text);
            chars += text.length();
        }
    }

    public synchronized int size() {
        return entries.size();
    }

    /**
     * Removes and returns the text of one Discord message, in a code block: as many whole entries
     * as fit, or the first part of an entry too long for one message, whose rest stays first in
     * line. Empty when nothing is buffered.
     */
    public synchronized String drain() {
        StringBuilder body = new StringBuilder();
        while (!entries.isEmpty()) {
            String next = entries.peekFirst();
            if (body.isEmpty() && next.length() > MAX_BODY) {
                // Cut at the last line break that keeps at least half a message, else mid-line.
                int cut = next.lastIndexOf('\n', MAX_BODY);
                boolean line = cut >= MAX_BODY / 2;
                if (!line) cut = MAX_BODY;
                body.append(next, 0, cut);
                entries.removeFirst();
                String rest = next.substring(line ? cut + 1 : cut);
                if (!rest.isEmpty()) entries.addFirst(rest);
                chars -= next.length() - rest.length();
                break;
            }
            int length = body.length() + (body.isEmpty() ? 0 : 1) + next.length();
            if (length > MAX_BODY) break;
            if (!body.isEmpty()) body.append('\n');
            body.append(next);
            entries.removeFirst();
            chars -= next.length();
        }
        return body.isEmpty() ? "" : "```\n" + body + "\n```";
    }

    public synchronized void clear() {
        entries.clear();
        chars = 0;
    }

    /** One line safe for audit records: secrets redacted, control characters (newlines too) as spaces. */
    public String sanitize(String text) {
        return redact(text == null ? "" : text).replaceAll("\\p{Cntrl}", " ");
    }

    /**
     * Relay text keeps its line breaks. Colours and other control characters go, and backticks
     * become look-alikes so that a line cannot close the code block.
     */
    private String relay(String line) {
        String text = LEGACY_COLOR.matcher(ANSI.matcher(redact(line)).replaceAll("")).replaceAll("");
        return text.replace("\r", "").replace("\t", "    ").replaceAll("[\\p{Cntrl}&&[^\n]]", " ")
                .replace('`', 'ˋ').stripTrailing();
    }

    private String redact(String text) {
        String secret = token;
        if (!secret.isEmpty()) text = text.replace(secret, REDACTED);
        text = DISCORD_TOKEN.matcher(text).replaceAll(REDACTED);
        text = WEBHOOK.matcher(text).replaceAll("$1" + REDACTED);
        return ASSIGNED.matcher(text).replaceAll("$1$2" + REDACTED);
    }
}
