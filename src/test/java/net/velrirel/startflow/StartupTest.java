package net.velrirel.startflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartupTest extends ServerTest {
    /** Writes the shipped config.yml with each (from, to) pair replaced. */
    static void config(Path folder, String... pairs) throws IOException {
        String text;
        try (InputStream in = StartupTest.class.getResourceAsStream("/config.yml")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < pairs.length; i += 2) {
            assertTrue(text.contains(pairs[i]), pairs[i]);
            text = text.replace(pairs[i], pairs[i + 1]);
        }
        Files.writeString(Files.createDirectories(folder.resolve("plugins/StartFlow")).resolve("config.yml"), text);
    }

    static long count(List<String> lines, String text) {
        return lines.stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void enableWritesFilesAndDisableFlushesPlaytime() throws IOException {
        config(folder, "hours: 0.5", "hours: 0.01");
        Path dir = folder.resolve("plugins/StartFlow");
        String mine = Files.readString(dir.resolve("config.yml"));
        start();
        assertEquals(mine, Files.readString(dir.resolve("config.yml")));
        for (String file : List.of("messages/tr.yml", "messages/en.yml", "startflow.db")) assertTrue(Files.size(dir.resolve(file)) > 0, file);
        joinAccepted("Ali", "en_us");
        // no PlaceholderAPI: no expansion registered
        assertEquals(List.of("[papi] %startflow_progress%"), run("papi Ali %startflow_progress%"));
        run("wait 600"); // one active 30 s tick of the 36 s milestone, only in memory
        restart();
        assertShows(run("join Ali en_us", "wait 5", "say Ali /rehber sure", "wait 5"), "(0.0 h) ▰▰▰▰▰▰▰▰▱▱ 83%");
    }
}
