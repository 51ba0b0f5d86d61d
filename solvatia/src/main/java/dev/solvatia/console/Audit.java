package dev.solvatia.console;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Append-only audit log, logs/audit.log: one tab-separated line per record (UTC timestamp, actor,
 * action, target, detail). Control characters and line separators in the values become spaces,
 * so a value can neither start a new record nor add a field.
 */
public final class Audit {
    private final Path file;
    private final Clock clock;

    public Audit(Path logsFolder, Clock clock) throws IOException {
        Files.createDirectories(logsFolder);
        this.file = logsFolder.resolve("audit.log");
        this.clock = clock;
    }

    public synchronized void write(String actor, String action, String target, String detail) throws IOException {
        String line = Stream.of(clock.instant().toString(), actor, action, target, detail)
                .map(value -> value.replaceAll("[\\p{Cc}\\p{Zl}\\p{Zp}]", " "))
                .collect(Collectors.joining("\t", "", "\n"));
        Files.writeString(file, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
