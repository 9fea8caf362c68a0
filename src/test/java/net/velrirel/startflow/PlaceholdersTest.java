/*
 * Checks the placeholder values StartFlow serves through PlaceholderAPI in each player's own
 * language, including an unknown one that comes back unchanged, and how the progress values read
 * once all steps are done or the guide is skipped.
 */
package net.velrirel.startflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class PlaceholdersTest extends ServerTest {
    static final String ALL = "%startflow_progress%|%startflow_progress_percent%|%startflow_step%|%startflow_completed%|%startflow_bar%"
        + "|%startflow_streak%|%startflow_best_streak%|%startflow_playtime%|%startflow_playtime_hours%|%startflow_next_milestone%|%startflow_nope%";

    @Test
    void placeholdersResolveInPlayerLanguage() throws IOException {
        // 0.01 hours makes the first playtime milestone 36 s, so two 30 s ticks pass it and the
        // next milestone reads 2h.
        config("hours: 0.5", "hours: 0.01");
        start("--papi");
        joinAccepted("Ali", "en_us");
        joinAccepted("Veli", "tr_tr");
        // two active 30 s playtime ticks each: past the 36 s milestone
        run("wait 600", "say Ali /rehber gunluk", "say Veli hi", "wait 600");
        // One of eight steps is 12.5 %, shown as 13, and fills one of the ten bar cells; Veli has
        // none done, so the green part is empty.
        assertEquals(List.of("[papi] 1/8|13|Gather Wood|No|<green>▰</green><dark_gray>▱▱▱▱▱▱▱▱▱</dark_gray>|1|1|1m|0.0|2h|%startflow_nope%"),
            run("papi Ali " + ALL));
        assertEquals(List.of("[papi] 0/8|0|Günlük Ödül|Hayır|<green></green><dark_gray>▱▱▱▱▱▱▱▱▱▱</dark_gray>|1|1|1 dk|0.0|2h|%startflow_nope%"),
            run("papi Veli " + ALL));
        for (String step : List.of("wood", "workbench", "explore", "home", "trade", "sell", "claim")) run("sf oyuncu Ali adim " + step);
        run("say Veli /rehber atla", "wait 20");
        String some = "%startflow_progress%|%startflow_progress_percent%|%startflow_step%|%startflow_completed%";
        // Completing every step by command gives 8/8 and 100; Veli, who skipped, reads the
        // finished step name but 0/8 and not completed.
        assertEquals(List.of("[papi] 8/8|100|Completed|Yes"), run("papi Ali " + some));
        assertEquals(List.of("[papi] 0/8|0|Tamamlandı|Hayır"), run("papi Veli " + some));
    }
}
