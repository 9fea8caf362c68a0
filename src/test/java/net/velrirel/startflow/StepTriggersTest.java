/*
 * Runs a simulated server through scripted commands to check that each kind of guide step
 * completes only on its own trigger and pays its reward once. Each test first calls startWith,
 * optionally after editing config.yml with config. Script lines such as say, move, pickup, place,
 * trade, claim, balance or wait then go through run, and its returned lines, or a player's whole
 * history from server.shown, are checked with assertShows, assertNone or count. With the default
 * steps the progress reads n/8, and the totals change when a test rewrites the steps or drops the
 * hooks.
 */
package net.velrirel.startflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class StepTriggersTest extends ServerTest {
    /**
     * Every test calls this before its script, so Ali is online with locale en_us; options such as
     * --vault and --griefprevention are passed on to start.
     */
    void startWith(String... options) {
        start(options);
        joinAccepted("Ali", "en_us");
    }

    @Test
    void commandStepCompletesByItsCommandOnly() {
        startWith("--vault", "--griefprevention");
        // Another subcommand of the alias and the bare alias must not complete the Daily Reward
        // step; only that step's own command counts.
        run("say Ali /rehber sure", "say Ali /rehber", "wait 20");
        assertNone(server.shown("Ali"), "✔ Daily Reward");
        // A misspelt argument gets only the usage line and gives no completion.
        List<String> out = run("say Ali /guide dailyy", "wait 20");
        assertShows(out, "[Ali] chat: StartFlow » Usage: /guide");
        assertNone(out, "✔ Daily Reward");
        // the guide's own words: an English one, and an accented Turkish one for the fallback steps without the hooks
        out = run("say Ali /startflow:guide daily", "wait 20");
        // The namespaced startflow:guide form still counts, and one completion yields the title,
        // the boss bar, the console give of 4 bread and the reward chat line.
        assertShows(out, "[Ali] title: ✔ Daily Reward | Progress 1/8");
        assertShows(out, "[Ali] bossbar: Guide progress: 1/8");
        assertShows(out, "[console] Gave 4 [BREAD] to Ali");
        assertShows(out, "[Ali] chat: StartFlow » Daily Reward reward: 4 bread (1/8)");
        // After the restart Veli joins with tr_tr, and the accented form completes a step whose
        // title and progress text come in Turkish.
        restart();
        joinAccepted("Veli", "tr_tr");
        assertShows(run("say Veli /rehber süre", "wait 20"), "[Veli] title: ✔ Oynama Süren | İlerleme 1/8");
    }

    @Test
    void regionStepNeedsTheBoxInItsWorld() {
        startWith();
        // Three misses: x 99 is outside the box, the nether position is in the wrong world, and y
        // 201 is above it.
        run("move Ali world 99 64 130", "move Ali world_nether 130 64 130", "move Ali world 130 201 130", "wait 20");
        assertNone(server.shown("Ali"), "✔ Go Exploring");
        // two moves inside at once: completed and rewarded once
        List<String> out = run("move Ali world 160 200 160", "move Ali world 159 199 159", "wait 20");
        // count is used instead of assertShows so that a second completion from the two quick
        // moves would fail the test.
        assertEquals(1, count(out, "title: ✔ Go Exploring | Progress 1/8"), out::toString);
        assertEquals(1, count(out, "Gave 8 [COOKED_BEEF] to Ali"), out::toString);
    }

    @Test
    void itemStepNeedsTheAmountHeld() {
        startWith();
        // 5 oak plus 3 spruce logs do not complete the step, but 3 more oak (8 oak in all) do, so
        // the spruce logs are not counted toward it.
        run("pickup Ali oak_log 5", "pickup Ali spruce_log 3", "wait 20");
        assertNone(server.shown("Ali"), "✔ Gather Wood");
        assertShows(run("pickup Ali oak_log 3", "wait 20"), "[Ali] title: ✔ Gather Wood | Progress 1/8");
        // items that arrive without a pickup count when an inventory closes
        joinAccepted("Veli", "en_us");
        run("give Veli oak_log 8", "wait 20");
        assertNone(server.shown("Veli"), "✔ Gather Wood");
        // Opening the guide menu and clicking slot 44 opens another inventory, which closes the
        // first one and gives the close that counts the given logs.
        run("say Veli /rehber", "wait 5");
        assertShows(run("click Veli 44", "wait 20"), "[Veli] title: ✔ Gather Wood | Progress 1/8");
    }

    @Test
    void placeStepNeedsItsBlockAndAnAllowedPlacement() {
        startWith();
        // Veli joined with a plain join and gets no credit for his crafting table, while Ali's
        // stone is the wrong block.
        run("join Veli en_us", "wait 80", "place Veli crafting_table", "place Ali stone", "wait 20");
        assertNone(server.shown("Veli"), "✔ Crafting Table");
        assertNone(server.shown("Ali"), "✔ Crafting Table");
        assertShows(run("place Ali crafting_table", "wait 20"), "[Ali] title: ✔ Crafting Table | Progress 1/8");
    }

    @Test
    void tradeAndHomeStepsRewardOnceAndCompletionRewardsComeLast() throws IOException {
        // The (?s) regex makes .* run to the end of the file, so everything from the steps key
        // onward is replaced by two steps, trade and home, and progress reads n/2.
        config("(?s)\nsteps:.*", "\nsteps:\n  - {id: trade, trigger: trade, rewards: [give <player> emerald 3]}\n"
            + "  - {id: home, trigger: home, rewards: [give <player> iron_ingot 4]}\n");
        startWith();
        joinAccepted("Veli", "en_us");
        // Veli's trade must not complete anything for Ali.
        run("trade Veli", "wait 20");
        assertNone(server.shown("Ali"), "Villager Trade");
        List<String> out = run("trade Ali", "wait 20");
        assertShows(out, "[Ali] title: ✔ Villager Trade | Progress 1/2");
        assertShows(out, "Gave 3 [EMERALD] to Ali");
        // The diamond belongs only to finishing the guide, so it must be absent after the first of
        // the two steps.
        assertNone(out, "DIAMOND");
        out = run("spawnpoint Ali", "wait 20");
        assertShows(out, "[Ali] title: Guide complete! | Last step: Make a Home (2/2)");
        assertShows(out, "Gave 4 [IRON_INGOT] to Ali");
        assertShows(out, "Gave 1 [DIAMOND] to Ali");
        assertShows(out, "Congratulations Ali, you finished the guide!");
        // After the sifirla subcommand the triggers show the completion title again, but no line
        // with Gave appears, so no reward is paid a second time.
        out = run("say Ali /rehber sifirla", "wait 20", "trade Ali", "wait 20", "spawnpoint Ali", "wait 20");
        assertShows(out, "[Ali] title: Guide complete!");
        assertNone(out, "Gave");
    }

    @Test
    void saleStepIgnoresPaymentsAndSmallGains() {
        startWith("--vault", "--griefprevention");
        joinAccepted("Veli", "en_us");
        // A 500 payment by /pay does not count, and a later rise to 550 is too small; the rise to
        // 650 completes the step.
        run("say Veli /pay Ali 500", "balance Ali 500", "wait 100", "balance Ali 550", "wait 60");
        assertNone(server.shown("Ali"), "✔ First Earnings");
        assertShows(run("balance Ali 650", "wait 60"), "[Ali] title: ✔ First Earnings | Progress 1/8");
    }

    @Test
    void claimStepNeedsAClaimOfThePlayer() {
        startWith("--vault", "--griefprevention");
        joinAccepted("Veli", "en_us");
        // Veli's claim completes Veli's step only; Ali gets it only from his own claim.
        run("claim Veli", "wait 60");
        assertShown("Veli", "title: ✔ Protect Your Land | Progress 1/8");
        assertNone(server.shown("Ali"), "✔ Protect Your Land");
        assertShows(run("claim Ali", "wait 60"), "[Ali] title: ✔ Protect Your Land | Progress 1/8");
    }

    @Test
    void withoutVaultAndGriefPreventionSaleFallsBackAndClaimIsDisabled() throws IOException {
        // Renames the fallback block that used the /rehber kurallar command to unused; after that
        // the total reads 7, and neither the claim title nor the rules title appears.
        config("fallback:\n      trigger: command\n      command: rehber kurallar", "unused:\n      trigger: command");
        startWith();
        // Without --vault the sale step falls back to the playtime command, which rewards gold
        // ingots.
        List<String> out = run("say Ali /rehber sure", "wait 20");
        assertShows(out, "[Ali] title: ✔ Your Playtime | Progress 1/7");
        assertShows(out, "Gave 4 [GOLD_INGOT] to Ali");
        run("say Ali /rehber kurallar", "say Ali /rehber", "wait 20");
        assertNone(server.shown("Ali"), "Protect Your Land");
        assertNone(server.shown("Ali"), "Read the Rules");
    }

    @Test
    void effectsOffGivesAChatLine() throws IOException {
        // With effects off, the chat line replaces the title and the boss bar, but the reward is
        // still given.
        config("effects: true", "effects: false");
        startWith();
        List<String> out = run("trade Ali", "wait 20");
        assertShows(out, "[Ali] chat: StartFlow » Step completed: Villager Trade (1/8)");
        assertShows(out, "Gave 3 [EMERALD] to Ali");
        assertNone(out, "title:");
        assertNone(out, "bossbar:");
    }
}
