/*
 * Shows the player what happened when a guide step is completed. completed finds the online
 * player, then in a player-scheduled task resolves the step and counts the enabled steps as the
 * total. With effects off it sends a single chat line. Otherwise advance or finish shows a title,
 * a sound, particles and a temporary boss bar, and finish also launches a firework. An unknown
 * step id produces nothing.
 */
package net.velrirel.startflow;

import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;

final class Feedback {
    private final StartFlowPlugin plugin;
    private final Messages messages;
    private final Supplier<GuideSettings> settings;
    private final Tasks tasks;

    Feedback(StartFlowPlugin plugin, Messages messages, Supplier<GuideSettings> settings,
             Tasks tasks) {
        this.plugin = plugin;
        this.messages = messages;
        this.settings = settings;
        this.tasks = tasks;
    }

    void completed(ProgressService.Completion completion) {
        Player player = Bukkit.getPlayer(completion.uuid());
        if (player == null || !player.isOnline()) {
            return;
        }
        tasks.player(player, () -> {
            // The scheduled task re-checks that the player is online, because they may have left
            // before it ran.
            if (!player.isOnline()) return;
            Step step = settings.get().step(completion.stepId());
            if (step == null) {
                return;
            }
            // Only enabled steps count toward the total, while current comes from the completion
            // itself.
            int total = (int) settings.get().steps().stream().filter(Step::enabled).count();
            int current = completion.completed();
            if (!settings.get().effects()) {
                messages.send(player, "step-complete-chat", Map.of(
                        "step", messages.text(player, step.displayNameKey()),
                        "current", Integer.toString(current),
                        "total", Integer.toString(total)));
                return;
            }
            // Using >= means a count at or above the total finishes the guide: 5 completed against
            // 4 enabled steps still triggers finish.
            if (current >= total) {
                finish(player, step, current, total);
            } else {
                advance(player, step, current, total);
            }
        });
    }

    private void advance(Player player, Step step, int current, int total) {
        player.showTitle(Title.title(
                messages.message(player, "step-complete-title", Map.of("step", messages.text(player, step.displayNameKey()))),
                messages.message(player, "step-complete-subtitle", Map.of(
                        "current", Integer.toString(current), "total", Integer.toString(total))),
                Title.Times.times(Duration.ofMillis(250), Duration.ofSeconds(2), Duration.ofMillis(400))));
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.9f, 1.2f);
        burst(player.getLocation(), 18);
        bar(player, current, total);
    }

    private void finish(Player player, Step step, int current, int total) {
        player.showTitle(Title.title(
                messages.message(player, "guide-complete-title", Map.of()),
                messages.message(player, "guide-complete-subtitle", Map.of(
                        "step", messages.text(player, step.displayNameKey()),
                        "current", Integer.toString(current), "total", Integer.toString(total))),
                Title.Times.times(Duration.ofMillis(250), Duration.ofSeconds(3), Duration.ofMillis(600))));
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        burst(player.getLocation(), 35);
        Firework firework = player.getWorld().spawn(player.getLocation(), Firework.class);
        FireworkMeta meta = firework.getFireworkMeta();
        meta.addEffect(FireworkEffect.builder().withColor(Color.LIME)
                .with(FireworkEffect.Type.BALL_LARGE).build());
        meta.setPower(1);
        firework.setFireworkMeta(meta);
        bar(player, current, total);
    }

    private void burst(Location location, int count) {
        // Particles spawn one block above the given location, spread 0.6, 0.8 and 0.6 blocks on x,
        // y and z, with speed 0.1.
        location.getWorld().spawnParticle(Particle.HAPPY_VILLAGER,
                location.clone().add(0, 1.0, 0), count, 0.6, 0.8, 0.6, 0.1);
    }

    private void bar(Player player, int current, int total) {
        // The localised component is flattened to plain text, because a Bukkit boss bar title
        // takes a String.
        BossBar bar = Bukkit.createBossBar(PlainTextComponentSerializer.plainText().serialize(
                        messages.message(player, "boss-progress", Map.of(
                                "current", Integer.toString(current),
                                "total", Integer.toString(total)))),
                BarColor.GREEN, BarStyle.SOLID);
        // Bukkit accepts progress only from 0 to 1, so the value is clamped and a total of 0 shows
        // a full bar: 3 of 4 gives 0.75, and 5 of 4 gives 1.0.
        bar.setProgress(total == 0 ? 1.0 : Math.min(1.0, current / (double) total));
        bar.addPlayer(player);
        // Every call creates a new bar, and this delayed task removes all its viewers, so the bar
        // disappears after a while.
        tasks.playerLater(player, bar::removeAll, 100L);
    }
}
