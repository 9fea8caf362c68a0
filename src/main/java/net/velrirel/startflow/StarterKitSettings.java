/*
 * Holds the starter kit configuration: the on/off flag, the trigger mode, the message key and the
 * item list. The no-argument constructor gives a disabled kit on first join with no items. KitItem
 * resolves a localized display name and lore for one item.
 */
package net.velrirel.startflow;

import java.util.List;
import java.util.Map;

record StarterKitSettings(
    boolean enabled,
    String giveOn,
    String messageKey,
    List<StarterKitSettings.KitItem> items
) {
    StarterKitSettings() {
        this(false, "first-join", "starter-kit.message", List.of());
    }

    record KitItem(
        String material,
        int amount,
        Map<String, String> names,
        Map<String, List<String>> lores
    ) {
        /**
         * Wildcard key checked after the exact language and before the fallback language: with
         * names {"*":"A","en":"B"}, language "de" and fallback "en", the result is "A".
         */
        static final String ANY = "*";

        KitItem(String material, int amount) {
            this(material, amount, Map.of(), Map.of());
        }

        /**
         * Returns null when no key matches, which grant treats as no custom name.
         */
        String name(String language, String fallbackLanguage) {
            String named = names.get(language);
            if (named == null) {
                named = names.get(ANY);
            }
            if (named == null) {
                named = names.get(fallbackLanguage);
            }
            return named;
        }

        List<String> lore(String language, String fallbackLanguage) {
            List<String> lines = lores.get(language);
            if (lines == null) {
                lines = lores.get(ANY);
            }
            if (lines == null) {
                lines = lores.get(fallbackLanguage);
            }
            // An empty list is returned in place of null, so callers can iterate without checks.
            return lines == null ? List.of() : lines;
        }
    }
}
