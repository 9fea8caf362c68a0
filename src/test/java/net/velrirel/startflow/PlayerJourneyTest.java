/*
 * Follows players from join onward on a test server: the welcome title and prompt, join and quit
 * broadcasts, language choice with its fallbacks, the daily reward and streak bonus, the rules
 * gate and what it blocks, when the starter kit is given, skipping and resetting the guide, and
 * active playtime with its milestone reward. Several tests edit config.yml with config() before
 * start() or before a restart to check the other setting.
 */
package net.velrirel.startflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class PlayerJourneyTest extends ServerTest {
    @Test
    void welcomeOncePerPlayer() throws IOException {
        start();
        // server.shown holds both of Ali's sessions, so a count of one proves the welcome does not
        // come back on rejoin.
        run("join Ali en_us", "wait 80", "quit Ali", "join Ali en_us", "wait 80");
        assertEquals(1, count(server.shown("Ali"), "title: Welcome! | Your guide is waiting"));
        assertEquals(1, count(server.shown("Ali"), "chat: StartFlow » Click here or type /basla to open the guide. {click: /basla}"));
        // With welcome off, a new player after the restart sees no welcome title at all.
        config("welcome: true", "welcome: false");
        restart();
        run("join Bob en_us", "wait 80");
        assertEquals(0, count(server.shown("Bob"), "Welcome!"));
    }

    @Test
    void joinAndQuitBroadcasts() throws IOException {
        start();
        // First joins get the Turkish default broadcast with the online count; Ali's quit and
        // rejoin get the short [-] and [+] lines instead.
        List<String> out = run("join Ali en_us", "join Veli tr_tr", "quit Ali", "join Ali en_us");
        assertShows(out, "[broadcast] Ali sunucuya ilk kez katıldı, hoş geldin! (1 çevrimiçi)");
        assertShows(out, "[broadcast] Veli sunucuya ilk kez katıldı, hoş geldin! (2 çevrimiçi)");
        assertShows(out, "[broadcast] [-] Ali");
        assertShows(out, "[broadcast] [+] Ali");
        // Turns off the enabled key just above first-join-broadcast, after which the plain join
        // and leave messages appear.
        config("  enabled: true\n  first-join-broadcast", "  enabled: false\n  first-join-broadcast");
        restart();
        out = run("join Bob en_us", "quit Bob");
        assertShows(out, "[broadcast] Bob joined the game");
        assertShows(out, "[broadcast] Bob left the game");
    }

    @Test
    void playersReadTheirLanguage() {
        start();
        // The 160-tick wait lets the welcome, rules book and daily reward finish for all four
        // players.
        run("join Ali en_us", "join Veli tr_tr", "join Hans de_de", "join Jean fr_fr", "wait 160");
        assertShown("Ali", "title: Welcome! | Your guide is waiting");
        assertShown("Veli", "title: Hoş geldin! | Rehber seni bekliyor");
        assertShown("Veli", "book: Sunucu Kuralları Okuyup kabul et ▬▬▬▬▬▬▬▬▬▬▬ 1. Hile");
        // de has no messages file: English
        assertShown("Hans", "title: Welcome! | Your guide is waiting");
        assertShown("Hans", "book: Server Rules Read and accept ▬▬▬▬▬▬▬▬▬▬▬ 1. No cheating");
        assertShown("Hans", "chat: StartFlow » Daily reward claimed!");
        // fr is not a known language: default-language (tr)
        assertShown("Jean", "title: Hoş geldin!");
    }

    @Test
    void dailyRewardOncePerDayWithMilestoneAndStatus() throws IOException {
        // Renaming the '3' streak key to '1' lets a one-day streak hit the milestone, so the first
        // join already pays the bonus.
        config("'3':", "'1':");
        start();
        List<String> out = run("join Ali en_us", "wait 80");
        assertShows(out, "[console] Gave 3 [BREAD] to Ali");
        assertShows(out, "[console] Gave 3 [IRON_INGOT] to Ali");
        assertShows(out, "[Ali] chat: StartFlow » 1-day streak! Bonus reward given.");
        assertShows(out, "[Ali] title: Daily reward | Streak: 1 days");
        // A rejoin on the same day pays nothing, and the status reports the claim and the time
        // until the next day.
        out = run("quit Ali", "join Ali en_us", "wait 80", "say Ali /rehber gunluk", "wait 5");
        assertEquals(0, count(out, "Gave 3"));
        assertShows(out, "[Ali] chat: StartFlow » Daily reward: claimed today · streak 1 days, best 1 · new day in ");
    }

    @Test
    void rulesGateRestrictsUntilAccepted() {
        start();
        run("join Ali en_us", "wait 160");
        assertShown("Ali", "book: Server Rules Read and accept");
        assertShown("Ali", "4. No advertising or spam. » Click to accept «");
        // the explore region (100..160) and a crafting table would complete steps if allowed
        List<String> out = run("move Ali world 120 64 120", "place Ali crafting_table", "say Ali hello", "wait 20");
        assertShows(out, "[Ali] chat: StartFlow » Accept the rules first: /rules {click: /rules}");
        // Each count is zero or more, so a sum of zero means none of the three appeared while the
        // rules were unaccepted.
        assertEquals(0, count(out, "<Ali> hello") + count(out, "Go Exploring") + count(out, "Crafting Table"));
        // Accepting gives the rules reward of 5 bread and lets chat, the explore region and the
        // crafting table count.
        out = run("say Ali /kurallar kabul", "wait 20", "move Ali world 120 64 120", "place Ali crafting_table", "say Ali hello", "wait 20");
        assertShows(out, "[Ali] chat: StartFlow » You accepted the rules. Have fun, Ali!");
        assertShows(out, "[Ali] title: Rules accepted | Have fun, Ali!");
        assertShows(out, "[console] Gave 5 [BREAD] to Ali");
        assertShows(out, "[broadcast] <Ali> hello");
        assertShows(out, "[Ali] title: ✔ Go Exploring");
        assertShows(out, "[Ali] title: ✔ Crafting Table");
        // A second accept changes nothing: no button, no reward. /kurallar still opens the book
        // for reading.
        out = run("quit Ali", "join Ali en_us", "wait 160", "say Ali /kurallar kabul", "say Ali /kurallar", "wait 5");
        assertEquals(0, count(out, "Click to accept") + count(out, "Gave 5"));
        assertShows(out, "[Ali] chat: You have already accepted the rules.");
        assertShows(out, "[Ali] book: Server Rules Read and accept ▬▬▬▬▬▬▬▬▬▬▬ 1. No cheating");
    }

    @Test
    void starterKitOnceOnFirstJoinOrOnAccept() throws IOException {
        start();
        // The kit comes once on first join and not again on rejoin; with give-on set to
        // rules-accept, it comes only after accepting and again only once.
        run("join Ali en_us", "wait 20", "quit Ali", "join Ali en_us", "wait 20");
        assertEquals(1, count(server.shown("Ali"), "chat: StartFlow » Your starter kit was added to your inventory!"));
        config("give-on: first-join", "give-on: rules-accept");
        restart();
        run("join Bob en_us", "wait 80");
        assertEquals(0, count(server.shown("Bob"), "starter kit"));
        run("say Bob /kurallar kabul", "wait 20", "quit Bob", "join Bob en_us", "wait 20");
        assertEquals(1, count(server.shown("Bob"), "chat: StartFlow » Your starter kit was added to your inventory!"));
    }

    @Test
    void skipAndResetOwnGuide() {
        start();
        joinAccepted("Ali", "en_us");
        // Claiming daily completes that step and pays 4 bread; after the skip, /rehber shows the
        // skipped notice instead of the menu.
        List<String> out = run("say Ali /rehber gunluk", "wait 20", "say Ali /rehber atla", "wait 5", "say Ali /rehber", "wait 5");
        assertShows(out, "[console] Gave 4 [BREAD] to Ali");
        assertShows(out, "[Ali] chat: StartFlow » Guide skipped.");
        assertShows(out, "[Ali] chat: StartFlow » You skipped the guide. Start over with /guide reset.");
        out = run("say Ali /rehber sifirla", "wait 5", "startflow oyuncu Ali bilgi", "say Ali /rehber", "say Ali /rehber gunluk", "wait 20");
        assertShows(out, "[Ali] chat: StartFlow » Your guide progress was reset.");
        assertEquals(1, count(out, "[console] StartFlow » Ali tamamlanan adımlar:"), out::toString);
        assertShows(out, "[Ali] inventory: Server Guide (45)");
        // the step completes again, its reward is not paid twice
        assertShows(out, "[Ali] title: ✔ Daily Reward");
        assertEquals(0, count(out, "Gave 4 [BREAD]"));
    }

    @Test
    void playtimeCountsActiveTimeAndRewardsMilestone() throws IOException {
        // 0.01 hours makes the milestone 36 s of active play, counted in 30 s ticks.
        config("hours: 0.5", "hours: 0.01");
        start();
        joinAccepted("Ali", "en_us"); // accepting is an action: the first 30 s tick counts
        List<String> out = run("wait 600", "wait 600"); // the second tick finds no action
        assertEquals(0, count(out, "playtime reward"));
        // /rehber sure counts as an action, so the next tick counts: 30 of 36 s is 83% before it,
        // and 60 s afterwards pays the beef reward.
        out = run("say Ali /rehber sure", "wait 600");
        assertShows(out, "[Ali] chat: StartFlow » Your playtime: 0m (0.0 h) · next: 30m (0.0 h) ▰▰▰▰▰▰▰▰▱▱ 83%");
        assertShows(out, "[console] Gave 8 [COOKED_BEEF] to Ali");
        assertShows(out, "[Ali] chat: StartFlow » You played 1m, playtime reward given!");
        assertShows(out, "[Ali] title: Playtime reward | You played 1m!");
        out = run("say Ali /rehber sure", "wait 600");
        // The next milestone is 2h, and no second beef reward follows.
        assertShows(out, "[Ali] chat: StartFlow » Your playtime: 1m (0.0 h) · next: 2h (2 h)");
        assertEquals(0, count(out, "COOKED_BEEF"));
    }
}
