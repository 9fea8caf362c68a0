/*
 * Greets a joining player with a title and a clickable chat line that runs /basla. The join
 * handler waits until initialFiles completes, whether it succeeds or fails, and then reads whether
 * the welcome is enabled. It then asks storage to record the join under today's UTC date and to
 * claim the welcome. Only when that returns true is the greeting scheduled through
 * tasks.playerLater with a delay of 60. A storage failure is only logged, so the join event itself
 * is never affected.
 */
package net.velrirel.startflow;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.title.Title;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

final class Welcome implements Listener {
    private final StartFlowPlugin plugin;
    private final Storage storage;
    private final Messages messages;
    private final Supplier<GuideSettings> settings;
    private final CompletableFuture<Void> initialFiles;
    private final Tasks tasks;

    Welcome(
            StartFlowPlugin plugin,
            Storage storage,
            Messages messages,
            Supplier<GuideSettings> settings,
            CompletableFuture<Void> initialFiles,
            Tasks tasks
    ) {
        this.plugin = plugin;
        this.storage = storage;
        this.messages = messages;
        this.settings = settings;
        this.initialFiles = initialFiles;
        this.tasks = tasks;
    }

    @EventHandler
    public void joined(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // handle discards any failure of initialFiles, so the welcome flag is still read if the
        // initial file setup failed. The join is recorded whether or not the welcome is enabled,
        // and the flag is passed to storage. The date is the ISO form of LocalDate, for example
        // 2000-01-31.
        initialFiles.handle((unused, ignored) -> settings.get().welcome())
                .thenCompose(enabled -> storage.recordJoinAndClaimWelcome(
                        uuid,
                        LocalDate.now(ZoneOffset.UTC).toString(),
                        enabled
                ))
                .whenComplete((shouldGreet, error) -> {
                    if (error == null && shouldGreet) {
                        tasks.playerLater(player, () -> show(player), 60L);
                    }
                    if (error != null) {
                        plugin.getLogger().warning("Could not record a player join: "
                                + Errors.concise(error));
                    }
                });
    }

    private void show(Player player) {
        // The player may have left during the delay, so nothing is shown then.
        if (!player.isOnline()) {
            return;
        }

        player.showTitle(Title.title(
                messages.message(player, "welcome-title", Map.of()),
                messages.message(player, "welcome-subtitle", Map.of()),
                Title.Times.times(Duration.ofMillis(250), Duration.ofSeconds(2), Duration.ofMillis(400))
        ));
        player.sendMessage(messages.message(player, "welcome-open", Map.of())
                .clickEvent(ClickEvent.runCommand("/basla")));
    }
}
