/*
 * Checks the template command, which replaces the steps in config.yml with a bundled template, in
 * its English form (template, confirm) and its Turkish form (sablon, onayla). A first call only
 * asks for confirmation. Applying needs a repeat of the call, or the confirm word, from the same
 * sender for the same template, and it then writes a backup under plugins/StartFlow/backups before
 * changing config.yml. The tests also load every template for an English and a Turkish player and
 * check that each step shows in the menu with its texts. Unknown names, senders without permission
 * and unconfirmed calls must leave the file untouched.
 */
package net.velrirel.startflow;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class TemplatesTest extends ServerTest {
    @Test
    void skyblockReplacesStepsAfterConfirmation() throws Exception {
        start();
        run("op Boss");
        joinAccepted("Boss", "en_us");
        Path config = folder.resolve("plugins/StartFlow/config.yml"), backups = folder.resolve("plugins/StartFlow/backups");
        String before = Files.readString(config);
        assertShows(run("say Boss /startflow template"), "Templates: survival, skyblock, anarsi (anarchy).");
        assertShows(run("say Boss /startflow template skyblock", "wait 20"),
            "Template skyblock replaces the steps in config.yml (a backup is made first). Repeat the command within 30 seconds or click here to confirm. {click: /startflow template skyblock confirm}");
        // The first call only asked, so no backup folder exists yet.
        assertFalse(Files.exists(backups));
        // Repeating the same command confirms it; the reported backup path begins with
        // plugins/StartFlow/backups/config-.
        assertShows(until("applied", "say Boss /startflow template skyblock"), "Skyblock template applied: 8 steps. Backup: plugins/StartFlow/backups/config-");
        try (Stream<Path> files = Files.list(backups)) {
            // The first file listed in the backup folder must hold config.yml exactly as it was
            // before the template was applied.
            assertEquals(before, Files.readString(files.findFirst().orElseThrow()));
        }
        String after = Files.readString(config);
        // The new file has the skyblock step cobble-gen and no explore step, and it still has the
        // update-check-url setting outside the steps.
        assertTrue(after.contains("cobble-gen") && !after.contains("explore") && after.contains("update-check-url"), after);
        // The guide menu now shows the template's sapling step in slot 19.
        assertShows(run("say Boss /rehber", "wait 5"), "slot 19: OAK_SAPLING x1 \"First Sapling\" [Plant an oak sapling on your island.");
    }

    @Test
    void everyTemplateLoadsEveryStepWithItsTexts() throws Exception {
        start();
        joinAccepted("Ali", "en_us");
        joinAccepted("Veli", "tr_tr");
        for (String name : Templates.NAMES) {
            // Counts steps by matching list entries written either as "- id:" or as "- {id:", so
            // both block and inline YAML entries are counted.
            String template = new String(getClass().getResourceAsStream("/templates/" + name + ".yml").readAllBytes(), UTF_8);
            long steps = Pattern.compile("- \\{?id:").matcher(template).results().count();
            // The console applies each template with the Turkish confirm word, and the step count
            // it reports must equal the count taken from the file.
            assertShows(until("şablonu uygulandı", "startflow sablon " + name + " onayla"), "şablonu uygulandı: " + steps + " adım");
            for (String player : new String[] {"Ali", "Veli"}) {
                // Clicking slot 44 opens the page that lists the steps; the regex keeps slots 18
                // to 26 (1[89] gives 18 and 19, and 2[0-6] gives 20 to 26), which is nine slots.
                List<String> menu = run("say " + player + " /rehber", "wait 5", "click " + player + " 44").stream()
                    .filter(line -> line.matches(".*slot (1[89]|2[0-6]): .*")).toList();
                assertEquals(steps, menu.size(), name + " " + menu);
                // An empty display name, or lore whose first line is empty, means a step text is
                // missing for that player's locale.
                assertFalse(menu.stream().anyMatch(line -> line.contains("x1 \"\"") || line.contains("[ |")), name + " " + menu);
            }
        }
    }

    @Test
    void unknownNameNonAdminAndUnconfirmedCallsChangeNothing() throws Exception {
        start();
        run("op Boss");
        joinAccepted("Boss", "en_us");
        joinAccepted("Ali", "en_us");
        String before = Files.readString(folder.resolve("plugins/StartFlow/config.yml"));
        // An unknown name is rejected with the list of options, even when the confirm word is
        // given.
        assertShows(run("startflow sablon xyz onayla", "wait 20"), "Bilinmeyen şablon: xyz. Seçenekler: survival, skyblock, anarsi");
        // Ali is not op, so even the confirm form is refused.
        assertShows(run("say Ali /startflow template skyblock confirm", "wait 20"), "You do not have permission to do that.");
        // a pending confirmation holds only for the same template and the same sender
        run("startflow sablon skyblock");
        // The console's pending prompt is for skyblock, so asking for anarsi starts a new prompt
        // instead of applying.
        assertShows(run("startflow sablon anarsi", "wait 20"), "anarsi şablonu config.yml içindeki adımları değiştirir");
        // For Boss this is a first call, since the console's pending prompt does not carry over to
        // another sender.
        assertShows(run("say Boss /startflow template anarsi", "wait 20"), "Template anarsi replaces the steps");
        // Nothing was applied, so config.yml is byte-for-byte unchanged and no backup folder was
        // made.
        assertEquals(before, Files.readString(folder.resolve("plugins/StartFlow/config.yml")));
        assertFalse(Files.exists(folder.resolve("plugins/StartFlow/backups")));
    }
}
