/*
 * Turns step-completion events into console-run reward commands and player feedback. completed
 * picks the step's own reward list and, once every step is done, the completion list, and passes
 * each to grant. grant asks Storage to claim the uuid and key pair and continues only when that
 * claim succeeds. It then runs the commands on the global task, and, if at least one ran and the
 * player is online, sends a message, title and sound on the player's own task.
 */
package net.velrirel.startflow;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

final class RewardService {
    private final StartFlowPlugin plugin;
    private final Storage storage;
    private final Messages messages;
    private final Supplier<GuideSettings> settings;
    private final Tasks tasks;

    RewardService(StartFlowPlugin plugin, Storage storage, Messages messages, Supplier<GuideSettings> settings, Tasks tasks) {
        this.plugin = plugin;
        this.storage = storage;
        this.messages = messages;
        this.settings = settings;
        this.tasks = tasks;
    }

    /**
     * Skipped steps pay out only when an admin completed them. total counts enabled steps only, so
     * five enabled steps with three done gives "3/5". A step id missing from the current settings
     * gives a null step, leaving only the completion rewards possible.
     */
    void completed(ProgressService.Completion completion) {
        if (completion.skipped() && !completion.admin()) {
            return;
        }

        GuideSettings current = settings.get();
        Step step = current.step(completion.stepId());
        int total = (int) current.steps().stream().filter(Step::enabled).count();
        String totalProgress = completion.completed() + "/" + total;

        if (step != null && !step.rewards().isEmpty()) {
            grant(completion.uuid(), step.id(), step.rewards(), step.displayNameKey(), step.rewardMessageKey(), totalProgress);
        }
        if (completion.allDone() && !current.completionRewards().isEmpty()) {
            // The fixed key "__completion__" keeps the all-done bundle's claim apart from any
            // step's claim.
            grant(completion.uuid(), "__completion__", current.completionRewards(), "reward-completion", current.completionRewardMessageKey(), totalProgress);
        }
    }

    /**
     * The name is resolved before claiming, so an unknown name logs a warning and returns without
     * recording a claim.
     */
    private void grant(UUID uuid, String key, List<String> commands, String displayKey, String rewardMessageKey, String totalProgress) {
        String playerName = resolveName(uuid);
        if (playerName == null || playerName.isBlank()) {
            plugin.getLogger().warning("Cannot grant reward for " + key + ": player name is unknown for " + uuid);
            return;
        }

        // A false claim means this key is already recorded for the uuid, so nothing runs again.
        storage.claimReward(uuid, key).thenAccept(claimed -> {
            if (!claimed) {
                return;
            }
            tasks.global(() -> {
                int executed = 0;
                for (String raw : commands) {
                    // With the name Alex, "give <player> bread" becomes "give Alex bread"; <step>
                    // becomes the claim key, so completion rewards see "__completion__".
                    String command = raw.replace("<player>", playerName)
                            .replace("<uuid>", uuid.toString())
                            .replace("<step>", key);
                    // The console dispatch is given the command text without a leading slash.
                    if (command.startsWith("/")) {
                        command = command.substring(1).trim();
                    } else {
                        command = command.trim();
                    }
                    try {
                        // A false return and a thrown exception are both logged with the raw
                        // template, and the loop goes on to the next command.
                        if (Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)) {
                            executed++;
                        } else {
                            plugin.getLogger().warning("Reward command failed for " + key + ": " + raw);
                        }
                    } catch (Exception ex) {
                        plugin.getLogger().warning("Reward command failed for " + key + ": " + raw);
                    }
                }
                // With no command run, the player gets no feedback, though the claim stays
                // recorded.
                if (executed == 0) {
                    return;
                }
                Player p = Bukkit.getPlayer(uuid);
                if (p == null || !p.isOnline()) {
                    return;
                }
                tasks.player(p, () -> {
                    String stepName = messages.text(p, displayKey);
                    // Prefer a custom, context-rich reward message (with <player> and <total>),
                    // falling back to the generic reward-given message if none is defined.
                    if (rewardMessageKey != null && messages.has(p, rewardMessageKey)) {
                        messages.send(p, rewardMessageKey,
                                Map.of("player", p.getName(), "step", stepName, "total", totalProgress));
                    } else {
                        messages.send(p, "reward-given", Map.of("step", stepName));
                    }
                    // The effects flag is read fresh here; the title parses the step name as
                    // MiniMessage and fades in over 200 ms, stays 2 s and fades out over 300 ms.
                    if (settings.get().effects()) {
                        p.showTitle(Title.title(MiniMessage.miniMessage().deserialize(stepName), Component.empty(), Title.Times.times(Duration.ofMillis(200), Duration.ofSeconds(2), Duration.ofMillis(300))));
                        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
                    }
                });
            });
        });
    }

    /**
     * The online player's name is preferred; the offline record can return null for a uuid the
     * server has never seen, which grant rejects.
     */
    private String resolveName(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        if (player != null && player.isOnline()) {
            return player.getName();
        }
        return Bukkit.getOfflinePlayer(uuid).getName();
    }
}
