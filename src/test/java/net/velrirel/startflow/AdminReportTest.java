/*
 * Checks the admin inventory menu and the usage report against what players actually did. The menu
 * test walks the buttons by slot: 40 opens the report, 36 goes back, 38 reloads and closes, 44
 * closes. The report test compares the Turkish chat summary and the saved CSV file, then again
 * after one more daily claim.
 */
package net.velrirel.startflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class AdminReportTest extends ServerTest {
    @Test
    void adminMenuButtons() throws Exception {
        start();
        run("op Boss");
        joinAccepted("Boss", "en_us");
        joinAccepted("Ali", "en_us");
        // Ali is refused the admin menu, and his daily claim is what makes the report's Daily
        // Reward count 1.
        run("say Ali /startflow", "say Ali /rehber gunluk", "wait 20");
        assertShown("Ali", "You do not have permission to do that.");
        List<String> menu = run("say Boss /startflow", "wait 5");
        assertShows(menu, "[Boss] inventory: StartFlow Admin (45)");
        assertShows(menu, "slot 18: CLOCK x1 \"Daily Reward\" [ID: daily - trigger: command | Enabled]");
        List<String> report = run("click Boss 40", "wait 5");
        assertShows(report, "[Boss] inventory: StartFlow Report (45)");
        // Each figure ends with its closing quote, so "Players: 2\"" cannot also match a value
        // such as 20.
        for (String figure : new String[] {"Players: 2\"", "Started the guide: 1\"", "Completed the guide: 0\"", "Skipped the guide: 0\"",
            "\"• Daily Reward (daily): 1\"", "\"• Gather Wood (wood): 0\""}) assertShows(report, figure);
        assertShows(run("click Boss 36", "wait 5"), "[Boss] inventory: StartFlow Admin (45)");
        Path config = folder.resolve("plugins/StartFlow/config.yml");
        // Changes the explore step's icon on disk; after the reload button, slot 21 must show a
        // MAP.
        Files.writeString(config, Files.readString(config).replace("icon: compass", "icon: map"));
        // The reload result may print some ticks after the click, so the test polls for "reloaded"
        // rather than waiting a fixed time.
        List<String> reload = until("reloaded", "click Boss 38");
        assertShows(reload, "[Boss] inventory closed");
        assertShows(reload, "Settings and messages reloaded.");
        assertShows(run("say Boss /startflow", "wait 5"), "slot 21: MAP x1 \"Go Exploring\"");
        assertEquals(List.of("[Boss] inventory closed"), run("click Boss 44", "wait 5"));
    }

    @Test
    void reportFiguresMatchWhatPlayersDid() throws Exception {
        start();
        run("op Boss");
        joinAccepted("Boss", "en_us");
        joinAccepted("Ali", "en_us");
        joinAccepted("Veli", "tr_tr");
        // Ali's actions complete all eight steps, and Veli claims the daily reward and then skips.
        // That makes 3 players including Boss, 2 started, 1 completed and 1 skipped.
        run("say Ali /rehber gunluk", "pickup Ali oak_log 8", "place Ali crafting_table", "move Ali world 120 64 120", "spawnpoint Ali",
            "trade Ali", "say Ali /rehber sure", "say Ali /rehber kurallar", "say Veli /rehber gunluk", "wait 20", "say Veli /rehber atla", "wait 20");
        List<String> summary = run("startflow rapor", "wait 5");
        for (String figure : new String[] {"Oyuncular: 3", "Rehbere başlayan: 2", "Rehberi tamamlayan: 1", "Rehberi atlayan: 1",
            "• Günlük Ödül (daily): 2", "(wood): 1", "(claim): 1"}) assertShows(summary, figure);
        String steps = "step:wood,1\nstep:workbench,1\nstep:explore,1\nstep:home,1\nstep:trade,1\nstep:sell,1\nstep:claim,1\n";
        assertEquals("figure,count\nplayers,3\nstarted,2\ncompleted,1\nskipped,1\nstep:daily,2\n" + steps,
            Files.readString(savedReport(until(".csv", "startflow rapor csv"))));
        run("say Boss /rehber gunluk", "wait 20");
        // After Boss claims the daily reward, only started and step:daily go up by one, so any
        // step completion counts as starting the guide.
        assertEquals("figure,count\nplayers,3\nstarted,3\ncompleted,1\nskipped,1\nstep:daily,3\n" + steps,
            Files.readString(savedReport(until(".csv", "say Boss /startflow rapor csv"))));
        assertShown("Boss", "Report saved to plugins/StartFlow/reports/report-");
    }

    private Path savedReport(List<String> lines) {
        // Finds the relative path of the saved file, whose name is digits and dashes. The
        // assertShows runs first so that a missing path fails with the printed lines rather than
        // throwing in path.group().
        Matcher path = Pattern.compile("plugins/StartFlow/reports/report-[\\d-]+\\.csv").matcher(String.join("\n", lines));
        assertShows(lines, "plugins/StartFlow/reports/");
        path.find();
        return folder.resolve(path.group());
    }
}
