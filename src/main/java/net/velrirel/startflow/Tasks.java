/*
 * Wraps Paper's global-region, per-entity and async schedulers so callers choose where a Runnable
 * runs: on the global region, on one player's own scheduler, or off the tick threads. Command
 * senders that are players go to their own scheduler; any other sender goes global. Repeating
 * tasks return a TaskRef that the caller keeps in order to cancel them later.
 */
package net.velrirel.startflow;

import java.util.concurrent.TimeUnit;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Runs work on Paper's region schedulers (Folia-safe). */
final class Tasks {
    private final StartFlowPlugin plugin;

    Tasks(StartFlowPlugin plugin) {
        this.plugin = plugin;
    }

    void global(Runnable task) {
        Bukkit.getGlobalRegionScheduler().execute(plugin, task);
    }

    void player(Player player, Runnable task) {
        player.getScheduler().run(plugin, scheduled -> task.run(), null);
    }

    void sender(CommandSender sender, Runnable task) {
        if (sender instanceof Player player) {
            player(player, task);
        } else {
            global(task);
        }
    }

    void playerLater(Player player, Runnable task, long ticks) {
        // The delay is raised to at least one tick, so playerLater(p, t, 0) or a negative delay
        // runs one tick later; playerRepeating clamps both delay and period the same way.
        player.getScheduler().runDelayed(plugin, scheduled -> task.run(), null, Math.max(1L, ticks));
    }

    TaskRef playerRepeating(Player player, Runnable task, long delay, long period) {
        return new TaskRef(player.getScheduler().runAtFixedRate(
                plugin, scheduled -> task.run(), null, Math.max(1L, delay), Math.max(1L, period)));
    }

    TaskRef asyncRepeating(Runnable task, long delay, long period, TimeUnit unit) {
        // Unlike the player variants, delay and period are passed through unclamped and are
        // measured in the given TimeUnit, not in ticks.
        return new TaskRef(Bukkit.getAsyncScheduler().runAtFixedRate(plugin, scheduled -> task.run(), delay, period, unit));
    }

    /**
     * The wrapped task may be null, so cancel checks for it before cancelling.
     */
    record TaskRef(ScheduledTask task) {
        void cancel() {
            if (task != null) {
                task.cancel();
            }
        }
    }
}
