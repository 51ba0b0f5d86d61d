// Part of the Bukkit stand-in (the API the plugin calls, or the stand-in server).
package dev.solvatia.stubs.bukkit;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.apache.logging.log4j.LogManager;

/**
 * Runs the stand-in server: java -jar bukkit-stub-1.0.1-server.jar &lt;plugin jar&gt; &lt;data folder&gt;.
 * Reads input lines until "stop" or the end of input, which also stops the server.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java -jar bukkit-stub-server.jar <plugin jar> <data folder>");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = StandInServer.start(Path.of(args[0]), Path.of(args[1]), out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.running() && (line = in.readLine()) != null; ) server.input(line.replace("\r", ""));
        if (server.running()) server.input("stop");
        server.awaitStopped();
        LogManager.shutdown();
        System.exit(0);
    }
}
