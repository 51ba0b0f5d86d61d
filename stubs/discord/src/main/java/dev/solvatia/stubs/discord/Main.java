// Part of the Discord stand-in (Discord's REST API and gateway on loopback, for tests and trials).
package dev.solvatia.stubs.discord;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Runs the stand-in: java -jar discord-stub-1.0.1.jar &lt;port&gt; [seed file]. The seed defaults
 * to seed.json in the working directory. Reads input lines until "stop" or the end of input.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2 || !args[0].matches("\\d{1,5}")) {
            System.err.println("usage: java -jar discord-stub-1.0.1.jar <port> [seed file]");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInDiscord discord = StandInDiscord.start(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "seed.json"), out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) discord.input(line.replace("\r", ""));
        discord.stop();
        System.exit(0);
    }
}
