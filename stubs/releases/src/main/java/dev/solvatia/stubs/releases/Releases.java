// Stand-in for the release address the update check asks: it serves a version the tester chooses.
package dev.solvatia.stubs.releases;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves GET /latest.json on loopback as {"version": "&lt;version&gt;", "url": "&lt;page&gt;"}, and the
 * release page it names. Run as {@code java -jar releases-stub-1.0.1.jar <port> <version>}; tests
 * call {@link #start(int, String)}.
 */
public final class Releases implements AutoCloseable {
    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    private Releases(HttpServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: java -jar releases-stub-1.0.1.jar <port> <version>");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Serving version " + args[1] + " at http://127.0.0.1:" + args[0] + "/latest.json");
    }

    /** Listens on the loopback port until closed. */
    public static Releases start(int port, String version) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Releases releases = new Releases(server);
        String page = "http://127.0.0.1:" + port + "/releases/" + version;
        String quoted = version.replace("\\", "\\\\").replace("\"", "\\\"");
        server.createContext("/latest.json", exchange -> {
            System.out.println("Release stand-in: " + exchange.getRequestMethod() + " /latest.json, version " + version);
            releases.requests.incrementAndGet();
            send(exchange, "application/json", "{\"version\": \"" + quoted + "\", \"url\": \"" + page + "\"}");
        });
        server.createContext("/releases/", exchange -> send(exchange, "text/plain; charset=utf-8", "Release " + version + "\n"));
        server.start();
        return releases;
    }

    /** How many times the latest version was asked. */
    public int requests() {
        return requests.get();
    }

    @Override public void close() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
