package net.velrirel.startflow;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.velrirel.standin.StandInServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in Paper server in a temporary folder with StartFlow loaded from the classpath. */
abstract class ServerTest {
    /**
     * JUnit gives each test a fresh folder; restart() keeps it, so config, messages and database
     * survive a restart.
     */
    @TempDir
    Path folder;
    StandInServer server;

    void start(String... options) {
        server = StandInServer.start(folder, options);
        // Lets the plugin's startup work run for 20 ticks before a test sends commands.
        run("wait 20");
    }

    void restart(String... options) {
        server.stop();
        start(options);
    }

    @AfterEach
    void stopServer() {
        // Null when a test failed before start().
        if (server != null) server.stop();
    }

    /** Runs console lines, returning everything they printed. */
    List<String> run(String... lines) {
        List<String> printed = new ArrayList<>();
        for (String line : lines) printed.addAll(server.run(line));
        return printed;
    }

    /** Writes the shipped config.yml with each (regex, replacement) pair replaced, before start(). */
    void config(String... pairs) throws IOException {
        // Reads the config.yml on the test classpath, so earlier edits in the folder are not
        // carried over.
        String text = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        for (int i = 0; i < pairs.length; i += 2) {
            // A pattern that no longer matches fails the test instead of writing the text
            // unchanged; replacements go through replaceAll, so $ and backslash are special in
            // them.
            assertTrue(Pattern.compile(pairs[i]).matcher(text).find(), pairs[i]);
            text = text.replaceAll(pairs[i], pairs[i + 1]);
        }
        // Written before start(), so the plugin reads it on enable.
        Files.writeString(Files.createDirectories(folder.resolve("plugins/StartFlow")).resolve("config.yml"), text);
    }

    /** Runs lines, then waits until text shows (at most 100 more ticks). */
    List<String> until(String text, String... lines) {
        List<String> out = run(lines);
        // Gives up quietly after 100 ticks; the caller's assertion reports a missing line.
        for (int i = 0; i < 100 && out.stream().noneMatch(line -> line.contains(text)); i++) out.addAll(run("wait 1"));
        return out;
    }

    /** Joins a player, accepts the rules and lets the join work (daily reward, kit) finish. */
    void joinAccepted(String name, String locale) {
        run("join " + name + " " + locale, "wait 80", "say " + name + " /kurallar kabul", "wait 20");
    }

    /**
     * Lines match by substring, not as whole lines.
     */
    static void assertShows(List<String> lines, String text) {
        assertTrue(lines.stream().anyMatch(line -> line.contains(text)), () -> "no line with '" + text + "' in " + lines);
    }

    static void assertNone(List<String> lines, String text) {
        assertFalse(lines.stream().anyMatch(line -> line.contains(text)), () -> "a line with '" + text + "' in " + lines);
    }

    static long count(List<String> lines, String text) {
        return lines.stream().filter(line -> line.contains(text)).count();
    }

    void assertShown(String player, String text) {
        assertShows(server.shown(player), text);
    }
}
