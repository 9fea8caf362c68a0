package net.velrirel.startflow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.velrirel.standin.StandInServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in Paper server in a temporary folder with StartFlow loaded from the classpath. */
abstract class ServerTest {
    @TempDir
    Path folder;
    StandInServer server;

    void start(String... options) {
        server = StandInServer.start(folder, options);
        run("wait 20");
    }

    void restart(String... options) {
        server.stop();
        start(options);
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    /** Runs console lines, returning everything they printed. */
    List<String> run(String... lines) {
        List<String> printed = new ArrayList<>();
        for (String line : lines) printed.addAll(server.run(line));
        return printed;
    }

    /** Joins a player, accepts the rules and lets the join work (daily reward, kit) finish. */
    void joinAccepted(String name, String locale) {
        run("join " + name + " " + locale, "wait 80", "say " + name + " /kurallar kabul", "wait 20");
    }

    static void assertShows(List<String> lines, String text) {
        assertTrue(lines.stream().anyMatch(line -> line.contains(text)), () -> "no line with '" + text + "' in " + lines);
    }

    void assertShown(String player, String text) {
        assertShows(server.shown(player), text);
    }
}
