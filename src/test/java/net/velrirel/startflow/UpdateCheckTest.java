/*
 * Checks the update check against a local HTTP server whose /version path answers with the latest
 * field followed by a newline. serve tees System.out into console before each test, and unserve
 * restores it, so the plugin's log lines can be awaited and inspected. joinWith writes the URL
 * into update-check-url, starts the server, polls until the console shows the awaited text, and
 * only then joins op Boss and the ordinary player Ali. Only Boss should hear of a newer version,
 * and a failed fetch or an equal version must tell no player.
 */
package net.velrirel.startflow;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UpdateCheckTest extends ServerTest {
    /**
     * Holds the real stdout, both to restore it afterward and to keep echoing output while it is
     * teed.
     */
    final PrintStream out = System.out;
    final ByteArrayOutputStream console = new ByteArrayOutputStream();
    HttpServer http;
    /**
     * It is volatile because the HTTP handler reads it on the HTTP server's own thread while the
     * test may change it.
     */
    volatile String latest = "9.9.9";

    @BeforeEach
    void serve() throws IOException {
        // Each byte goes both to the buffer and to the real stdout, with autoflush on, so log
        // lines reach console as soon as they are printed.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                out.write(b);
            }
        }, true, UTF_8));
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/version", exchange -> {
            byte[] body = (latest + "\n").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // This is printed after the answer is sent, so waiting for "served <version>" means
            // the fetch has been answered.
            System.out.println("served " + latest);
        });
        http.start();
    }

    @AfterEach
    void unserve() {
        System.setOut(out);
        http.stop(0);
    }

    /** Starts with update-check-url set, waits until the console shows awaited, then an op and a player join. */
    void joinWith(String url, String awaited) throws IOException {
        // Stops the server from an earlier call in the same test and clears the buffer, so output
        // from an earlier start cannot satisfy awaited.
        if (server != null) server.stop();
        console.reset();
        config("update-check-url: \"\"", "update-check-url: \"" + url + "\"");
        start();
        // Polls for at most 100 single waits and then goes on even if the text never appeared.
        for (int i = 0; i < 100 && !console.toString(UTF_8).contains(awaited); i++) run("wait 1");
        run("wait 1", "op Boss", "join Boss en_us", "join Ali en_us", "wait 80");
    }

    boolean told(String player) {
        return server.shown(player).stream().anyMatch(line -> line.contains("A new StartFlow version is available"));
    }

    @Test
    void opIsToldOfANewerVersionOthersAreNot() throws IOException {
        joinWith("http://127.0.0.1:" + http.getAddress().getPort() + "/version", "version is available");
        assertShows(console.toString(UTF_8).lines().toList(), "[StartFlow] INFO: A new StartFlow version is available: 9.9.9 (running ");
        assertShown("Boss", "chat: StartFlow » A new StartFlow version is available: 9.9.9 (this server runs ");
        assertFalse(told("Ali"));
    }

    @Test
    void failedFetchOrSameVersionTellsNobody() throws IOException {
        int closed;
        // Binding a socket yields a free port, and closing it leaves a port where connections are
        // refused; that failure only needs to contain ": ".
        try (ServerSocket socket = new ServerSocket(0, 1, http.getAddress().getAddress())) {
            closed = socket.getLocalPort();
        }
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        // Each case pairs a URL with text that the warning must contain: a refused connection, or
        // a 404 from a path with no handler.
        String[][] cases = {{"http://127.0.0.1:" + closed + "/version", ": "}, {base + "/missing", "HTTP 404"}};
        for (String[] fetch : cases) {
            joinWith(fetch[0], "Could not check");
            // Exactly one warning line is expected for each start.
            assertEquals(1, console.toString(UTF_8).lines().filter(line -> line.contains("[StartFlow] WARNING: Could not check for StartFlow updates: ")
                && line.contains(fetch[1])).count(), console::toString);
            assertFalse(told("Boss") || told("Ali"), fetch[0]);
        }
        // Serves the plugin's own version from plugin.yml; for example, a line "version: 1.2.0"
        // gives 1.2.0, so nothing newer is reported.
        latest = new String(getClass().getResourceAsStream("/plugin.yml").readAllBytes(), UTF_8).replaceAll("(?s).*\nversion: *(\\S+).*", "$1");
        // Awaiting "served <version>" makes sure the check really ran before the absence of a
        // notice is asserted.
        joinWith(base + "/version", "served " + latest);
        assertFalse(told("Boss") || console.toString(UTF_8).contains("version is available"), console::toString);
    }
}
