/*
 * Drives the StartFlow admin commands from the console and from player chat on a test server and
 * checks the printed lines. The tests cover per-player step completion, reset and info, including
 * unknown names; resets of playtime, streak, rules and kit; reloading config, with and without a
 * broken file; admin-only access; and tab completion. Each test calls start() first, and most join
 * a player through joinAccepted so the rules gate does not hold back what follows.
 */
package net.velrirel.startflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class AdminCommandsTest extends ServerTest {
    @Test
    void playerGuideActions() {
        start();
        joinAccepted("Ali", "en_us");
        // Completing wood pays its reward through a console give of a STONE_AXE, and the waits let
        // that work finish before info is read.
        List<String> out = run("startflow oyuncu Ali adim wood", "wait 20", "startflow oyuncu Ali bilgi", "wait 5");
        assertShows(out, "[console] StartFlow » Ali için wood adımı tamamlandı.");
        assertShows(out, "[console] Gave 1 [STONE_AXE] to Ali");
        assertShows(out, "[console] StartFlow » Ali tamamlanan adımlar: wood");
        // Turkish and English subcommand words and the short alias sf reach the same handlers:
        // resetting wood and then completing trade leaves trade as the only completed step.
        out = run("sf player Ali reset wood", "sf oyuncu Ali adim trade", "wait 5", "sf oyuncu Ali bilgi", "wait 20");
        assertShows(out, "[console] StartFlow » Ali için wood adımı sıfırlandı.");
        assertShows(out, "[console] StartFlow » Ali tamamlanan adımlar: trade");
        out = run("sf oyuncu Ali sifirla", "wait 5", "sf oyuncu Ali bilgi", "wait 20");
        assertShows(out, "[console] StartFlow » Ali oyuncusunun rehber ilerlemesi sıfırlandı.");
        // List.contains matches the whole line, so this passes only when no step name follows the
        // colon after the full reset.
        assertTrue(out.contains("[console] StartFlow » Ali tamamlanan adımlar:"), out::toString);
        // One unknown player, one unknown step for adim and another for sifirla, and one unknown
        // action that falls back to the usage line.
        out = run("sf oyuncu Nobody bilgi", "sf oyuncu Ali adim nope", "sf oyuncu Ali sifirla nope", "sf oyuncu Ali zzz", "wait 5");
        assertShows(out, "[console] StartFlow » Oyuncu bulunamadı: Nobody");
        // Both the adim form and the sifirla form with the unknown step nope report the same
        // error, which gives exactly two such lines.
        assertEquals(2, count(out, "[console] StartFlow » Böyle bir adım yok: nope"));
        assertShows(out, "[console] StartFlow » Kullanım: /startflow");
    }

    @Test
    void playerRewardActions() {
        start();
        joinAccepted("Ali", "en_us");
        // The 600-tick wait gives one 30 s playtime tick before /rehber sure, after which each
        // reset runs from the console.
        List<String> out = run("wait 600", "say Ali /rehber sure", "sf oyuncu Ali sure-sifirla", "sf oyuncu Ali gunluk-sifirla",
            "sf oyuncu Ali kural-sifirla", "sf oyuncu Ali kit-sifirla", "wait 20");
        // 30 s of the 30 m milestone is 1.67 %, shown rounded as 2%.
        assertShows(out, "▱ 2%");
        assertShows(out, "[console] StartFlow » Ali oyuncusunun oynama süresi sıfırlandı.");
        assertShows(out, "[console] StartFlow » Ali oyuncusunun günlük ödül serisi sıfırlandı.");
        assertShows(out, "[console] StartFlow » Ali kuralları yeniden kabul etmeli.");
        assertShows(out, "[console] StartFlow » Ali başlangıç kitini yeniden alabilir.");
        // the kit is given again at once (give-on: first-join, player online)
        assertEquals(2, count(server.shown("Ali"), "Your starter kit was added to your inventory!"));
        // After the resets, playtime and streak read zero, Ali's chat line is held back, and
        // /kurallar offers the accept button again.
        out = run("say Ali /rehber sure", "say Ali /rehber gunluk", "say Ali hi", "say Ali /kurallar", "wait 20");
        assertShows(out, "[Ali] chat: StartFlow » Your playtime: 0m (0.0 h) · next: 30m (0.5 h) ▱▱▱▱▱▱▱▱▱▱ 0%");
        assertShows(out, "[Ali] chat: StartFlow » Daily reward: available today · streak 0 days, best 0");
        assertShows(out, "» Click to accept «");
        assertEquals(0, count(out, "<Ali> hi"));
    }

    @Test
    void reloadAppliesConfigAndKeepsOldSettingsWhenBroken() throws IOException {
        start();
        Path dir = folder.resolve("plugins/StartFlow");
        // The config is rewritten while the server runs, so only the reload picks up English; the
        // deleted en.yml must be written back by that reload.
        config("default-language: tr", "default-language: en");
        Files.delete(dir.resolve("messages/en.yml"));
        assertShows(run("startflow yenile", "wait 20"), "[console] StartFlow » Settings and messages reloaded.");
        assertTrue(Files.exists(dir.resolve("messages/en.yml")));
        // Writes an unclosed YAML sequence; the reload must report the error and keep running on
        // the English settings, which the about line checks.
        Files.writeString(dir.resolve("config.yml"), "default-language: tr\nsteps: [\n");
        List<String> out = run("sf reload", "wait 20", "sf about");
        assertShows(out, "[console] StartFlow » config.yml could not be read, old settings kept: ");
        assertShows(out, "[console] StartFlow » StartFlow 1.0.0 · new-player guide, rewards and rules.");
        // a start on the broken file: the loader's one warning, no second report
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The server's log during the restart is read from System.out, so it is redirected into a
        // buffer, and the finally block restores it even if restart throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            restart();
        } finally {
            System.setOut(console);
        }
        out = List.of(printed.toString(StandardCharsets.UTF_8).split("\n"));
        assertShows(out, "[StartFlow] WARNING: config.yml is not valid YAML; keeping the previous settings: ");
        assertNone(out, "SEVERE");
    }

    @Test
    void aboutForAdminsOnly() {
        start();
        joinAccepted("Ali", "en_us");
        // Ali has no op, so both /startflow commands are refused; the kit reset never runs, which
        // is why no line mentions a kit.
        List<String> out = run("startflow about", "say Ali /startflow about", "say Ali /sf oyuncu Ali kit-sifirla", "wait 20");
        assertShows(out, "[console] StartFlow » StartFlow 1.0.0 · yeni oyuncu rehberi, ödüller ve kurallar.");
        assertEquals(2, count(out, "[Ali] chat: StartFlow » You do not have permission to do that."));
        assertEquals(0, count(out, "kit"));
        // Once Ali is op, the same commands answer in Ali's language (English) rather than the
        // console's default of Turkish.
        out = run("op Ali", "say Ali /sf about", "say Ali /sf player Ali info", "wait 20");
        assertShows(out, "[Ali] chat: StartFlow » StartFlow 1.0.0 · new-player guide, rewards and rules.");
        assertShows(out, "[Ali] chat: StartFlow » Ali completed steps:");
    }

    @Test
    void tabCompletion() {
        start();
        joinAccepted("Ali", "en_us");
        joinAccepted("Veli", "tr_tr");
        // Each tab command prints one "[tab] " line of comma-joined suggestions, and the expected
        // list follows the same order. Suggestions come in the asker's language: the console gets
        // Turkish, Ali gets English /rehber words, and Veli with prefix k gets both kural-sıfırla
        // and kit-sıfırla. "/sf " for Ali, who lacks op, yields an empty line, and prefix v
        // matches Veli.
        List<String> out = run("op Veli", "tab console /sf ", "tab console /sf oyuncu ", "tab console /startflow oyuncu v",
            "tab console /sf oyuncu Ali ", "tab console /sf oyuncu Ali adim w", "tab console /sf rapor ", "tab console /sf sablon ",
            "tab console /sf sablon survival ", "tab Veli /sf player Ali k", "tab Ali /sf ", "tab Ali /rehber ", "tab Veli /rehber s",
            "tab Ali /kurallar ", "tab Ali /guide rules ");
        assertEquals(List.of("menü, yenile, oyuncu, hakkında, rapor, şablon", "Ali, Veli", "Veli",
            "adım, sıfırla, günlük-sıfırla, süre-sıfırla, kural-sıfırla, kit-sıfırla, bilgi", "wood, workbench", "csv",
            "survival, skyblock, anarsi", "onayla", "kural-sıfırla, kit-sıfırla", "", "daily, playtime, rules, skip, reset",
            "süre, sıfırla", "accept", "accept"),
            out.stream().filter(line -> line.startsWith("[tab] ")).map(line -> line.substring(6)).toList());
    }
}
