/*
 * Checks the player guide inventory: its title and slot layout, the done, current and still-to-do
 * marks in each step's lore, the hint for the current step, and what a click on a step or on close
 * does. Also checks the Turkish title for a tr_tr player and the two-click skip that keeps its
 * effect across a restart.
 */
package net.velrirel.startflow;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

class GuideMenuTest extends ServerTest {
    @Test
    void menuShowsStepStatesDescribesAClickedStepAndCloses() {
        start("--vault", "--griefprevention");
        joinAccepted("Ali", "en_us");
        run("say Ali /rehber gunluk", "wait 20");
        List<String> out = run("say Ali /guide", "wait 5");
        assertShows(out, "[Ali] inventory: Server Guide (45)");
        // Only the daily step is done after /rehber gunluk, so progress is 1/8 and wood is the
        // current step the hint in slot 40 follows.
        assertShows(out, "slot 4: BOOK x1 \"Progress: 1/8\"");
        assertShows(out, "slot 18: CLOCK x1 \"Daily Reward\" [Join every day to grow your reward streak; check your status. | ✔ Done]");
        assertShows(out, "slot 19: OAK_LOG x1 \"Gather Wood\" [Chop trees until you hold 8 oak logs. | ➜ Current step]");
        assertShows(out, "slot 25: IRON_SHOVEL x1 \"Protect Your Land\" [Create a land claim with a golden shovel. | ✖ Still to do]");
        assertShows(out, "slot 40: COMPASS x1 \"Hint: Gather Wood\" [Punch or axe an oak tree.]");
        assertShows(out, "slot 36: OAK_DOOR x1 \"Skip the guide (click twice)\"");
        assertShows(out, "slot 44: BARRIER x1 \"Close\"");
        // Slot 20 holds the step after wood at 19; clicking a step prints its description in chat
        // instead of running anything.
        assertShows(run("click Ali 20"), "[Ali] chat: StartFlow » Crafting Table: Craft a crafting table and place it.");
        assertShows(run("click Ali 44"), "[Ali] inventory closed");
        joinAccepted("Veli", "tr_tr");
        assertShows(run("say Veli /basla", "wait 5"), "[Veli] inventory: Sunucu Rehberi (45)");
        assertShown("Veli", "slot 4: BOOK x1 \"İlerleme: 0/8\"");
    }

    @Test
    void twoClicksOnSkipSkipTheGuideForGood() {
        start();
        joinAccepted("Ali", "en_us");
        run("say Ali /rehber", "wait 5");
        // The first click on slot 36 only asks for confirmation; the second, within 5 seconds,
        // skips and closes the menu.
        assertShows(run("click Ali 36", "wait 5"), "[Ali] chat: StartFlow » Click again within 5 seconds to skip the guide.");
        List<String> out = run("click Ali 36", "wait 5");
        assertShows(out, "[Ali] chat: StartFlow » Guide skipped.");
        assertShows(out, "[Ali] inventory closed");
        restart();
        // After the restart the skip still holds: /rehber answers in chat and no inventory line
        // appears.
        out = run("join Ali en_us", "wait 80", "say Ali /rehber", "wait 5");
        assertShows(out, "[Ali] chat: StartFlow » You skipped the guide. Start over with /guide reset.");
        assertFalse(out.stream().anyMatch(line -> line.contains("inventory:")), out::toString);
    }
}
