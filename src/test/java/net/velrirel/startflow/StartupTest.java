/*
 * Checks start-up and shutdown: a config.yml that is already present is left as written, the
 * message files and startflow.db are created and not empty, no placeholders resolve without
 * PlaceholderAPI, and playtime held in memory is saved when the server stops.
 */
package net.velrirel.startflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartupTest extends ServerTest {
    @Test
    void enableWritesFilesAndDisableFlushesPlaytime() throws IOException {
        config("hours: 0.5", "hours: 0.01");
        Path dir = folder.resolve("plugins/StartFlow");
        // The file is read before start, so the equality check shows that start did not rewrite
        // it.
        String mine = Files.readString(dir.resolve("config.yml"));
        start();
        assertEquals(mine, Files.readString(dir.resolve("config.yml")));
        for (String file : List.of("messages/tr.yml", "messages/en.yml", "startflow.db")) assertTrue(Files.size(dir.resolve(file)) > 0, file);
        joinAccepted("Ali", "en_us");
        // no PlaceholderAPI: no expansion registered
        assertEquals(List.of("[papi] %startflow_progress%"), run("papi Ali %startflow_progress%"));
        run("wait 600"); // one active 30 s tick of the 36 s milestone, only in memory
        // The stop must save that tick: after the restart, 30 of 36 s reads 83%, not 0%.
        restart();
        assertShows(run("join Ali en_us", "wait 5", "say Ali /rehber sure", "wait 5"), "(0.0 h) ▰▰▰▰▰▰▰▰▱▱ 83%");
    }
}
