/*
 * Normalizes typed words and maps Turkish and English subcommand aliases to one canonical Turkish
 * key. It also supplies the lists of subcommand words in either language. Callers compare the
 * result of command against the canonical words; for example, both "reset" and "sıfırla" give
 * "sifirla".
 */
package net.velrirel.startflow;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Words {
    /**
     * Keys must be in folded form, because command folds input before the lookup. Values are the
     * canonical names; "about" and "menu" are canonical even though the other entries use Turkish
     * words.
     */
    private static final Map<String, String> COMMANDS = Map.ofEntries(
            Map.entry("atla", "atla"),
            Map.entry("skip", "atla"),
            Map.entry("sifirla", "sifirla"),
            Map.entry("reset", "sifirla"),
            Map.entry("yenile", "yenile"),
            Map.entry("reload", "yenile"),
            Map.entry("oyuncu", "oyuncu"),
            Map.entry("player", "oyuncu"),
            Map.entry("adim", "adim"),
            Map.entry("step", "adim"),
            Map.entry("bilgi", "bilgi"),
            Map.entry("info", "bilgi"),
            Map.entry("about", "about"),
            Map.entry("hakkinda", "about"),
            Map.entry("menu", "menu"),
            Map.entry("rapor", "rapor"),
            Map.entry("report", "rapor"),
            Map.entry("csv", "csv"),
            Map.entry("gunluk", "gunluk"),
            Map.entry("daily", "gunluk"),
            Map.entry("gunluk-sifirla", "gunluk-sifirla"),
            Map.entry("reset-daily", "gunluk-sifirla"),
            Map.entry("daily-reset", "gunluk-sifirla"),
            Map.entry("sure", "sure"),
            Map.entry("time", "sure"),
            Map.entry("playtime", "sure"),
            Map.entry("sure-sifirla", "sure-sifirla"),
            Map.entry("reset-playtime", "sure-sifirla"),
            Map.entry("playtime-reset", "sure-sifirla"),
            Map.entry("kurallar", "kurallar"),
            Map.entry("rules", "kurallar"),
            Map.entry("kabul", "kabul"),
            Map.entry("accept", "kabul"),
            Map.entry("kural-sifirla", "kural-sifirla"),
            Map.entry("reset-rules", "kural-sifirla"),
            Map.entry("rules-reset", "kural-sifirla"),
            Map.entry("kit-sifirla", "kit-sifirla"),
            Map.entry("reset-kit", "kit-sifirla"),
            Map.entry("kit-reset", "kit-sifirla"),
            Map.entry("sablon", "sablon"),
            Map.entry("template", "sablon"),
            Map.entry("onayla", "onayla"),
            Map.entry("confirm", "onayla")
    );

    private Words() {
    }

    /**
     * An unknown word gives the empty string instead of null, so callers can compare the result
     * with equals directly.
     */
    static String command(String value) {
        return COMMANDS.getOrDefault(fold(value), "");
    }

    static String fold(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replace('\u0131', 'i')
                .toLowerCase(Locale.ROOT);
    }

    /**
     * The Turkish lists hold display spellings with accents. Every entry in this list and the
     * lists below still folds to a key of COMMANDS; for example, "günlük" becomes "gunluk" and
     * "günlük-sıfırla" becomes "gunluk-sifirla".
     */
    static List<String> guide(boolean turkish) {
        return turkish
                ? List.of("günlük", "süre", "kurallar", "atla", "sıfırla")
                : List.of("daily", "playtime", "rules", "skip", "reset");
    }

    static List<String> rulesActions(boolean turkish) {
        return turkish ? List.of("kabul") : List.of("accept");
    }

    /**
     * Returns the same words as guide.
     */
    static List<String> basla(boolean turkish) {
        return guide(turkish);
    }

    static List<String> startflow(boolean turkish) {
        return turkish
                ? List.of("menü", "yenile", "oyuncu", "hakkında", "rapor", "şablon")
                : List.of("menu", "reload", "player", "about", "report", "template");
    }

    static List<String> playerActions(boolean turkish) {
        return turkish
                ? List.of("adım", "sıfırla", "günlük-sıfırla", "süre-sıfırla",
                        "kural-sıfırla", "kit-sıfırla", "bilgi")
                : List.of("step", "reset", "reset-daily", "reset-playtime",
                        "reset-rules", "reset-kit", "info");
    }
}
