/*
 * Claims and delivers playtime milestone rewards. On each credited tick, every milestone whose
 * required seconds have been reached is claimed in storage under the key "playtime:" plus its id,
 * one claim after another. Only a claim that completes with true leads to grant, which runs the
 * milestone's console commands on the global task and then, if the player is still online, sends
 * the message, title and sound on that player's task. The static formatters are shared with
 * PlayTime for status texts.
 */
package net.velrirel.startflow;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Claims and delivers playtime rewards.
 */
final class PlayTimeRewards {

    private final StartFlowPlugin plugin;
    private final Storage storage;
    private final Messages messages;
    private final Supplier<GuideSettings> settings;
    private final Tasks tasks;

    PlayTimeRewards(StartFlowPlugin plugin,
                    Storage storage,
                    Messages messages,
                    Supplier<GuideSettings> settings,
                    Tasks tasks) {
        this.plugin = plugin;
        this.storage = storage;
        this.messages = messages;
        this.settings = settings;
        this.tasks = tasks;
    }

    /**
     * Called on every credited tick with all reached milestones; whether a repeat claim returns
     * true is up to Storage.claimReward.
     */
    void checkMilestones(Player player, long seconds, PlayTimeSettings config) {
        UUID uuid = player.getUniqueId();
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (PlayTimeSettings.Milestone milestone : config.milestones()) {
            if (seconds >= milestone.requiredSeconds()) {
                // thenCompose starts each claim only after the previous one finishes. Because
                // exceptionally sits inside the step, a failed claim is logged and the chain goes
                // on with the next milestone.
                chain = chain.thenCompose(v -> storage.claimReward(uuid, "playtime:" + milestone.id())
                        .thenAccept(granted -> {
                            if (granted) {
                                grant(player, milestone);
                            }
                        }).exceptionally(error -> {
                            plugin.getLogger().warning("Could not claim playtime reward " + milestone.id()
                                    + " for " + player.getName() + ": " + Errors.concise(error));
                            return null;
                        }));
            }
        }
    }

    private void grant(Player player, PlayTimeSettings.Milestone milestone) {
        UUID uuid = player.getUniqueId();
        // The name is captured now because commands run later on the global task, possibly after
        // the player has left.
        String playerName = player.getName();
        tasks.global(() -> {
            executeCommands(milestone.commands(), playerName, uuid, milestone.hours());
            // The player is looked up again after the commands; the commands still run for a
            // player who has gone offline, but messages do not.
            Player online = Bukkit.getPlayer(uuid);
            if (online == null || !online.isOnline()) {
                return;
            }
            tasks.player(online, () -> {
                // A milestone without its own message key falls back to "playtime.reward.message".
                String messageKey = milestone.messageKey() != null ? milestone.messageKey() : "playtime.reward.message";
                String hoursText = formatHours(milestone.hours());
                Map<String, String> tokens = Map.of(
                        "player", online.getName(),
                        "hours", hoursText,
                        "duration", formatDuration(
                                messages.text(online, "playtime-format"),
                                Math.round(milestone.hours() * 60.0)
                        ),
                        "id", milestone.id()
                );
                messages.send(online, messageKey, tokens);

                // The effects flag gates only the title and sound, not the chat message. The title
                // fades in for 200 ms, stays 2 s and fades out for 300 ms.
                if (settings.get().effects()) {
                    Component title = messages.message(online, "playtime-title", tokens);
                    Component subtitle = messages.message(online, "playtime-subtitle", tokens);
                    online.showTitle(Title.title(
                            title,
                            subtitle,
                            Title.Times.times(
                                    Duration.ofMillis(200),
                                    Duration.ofSeconds(2),
                                    Duration.ofMillis(300)
                            )
                    ));
                    online.playSound(online.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                }
            });
        });
    }

    private void executeCommands(List<String> commands, String playerName, UUID uuid, double hours) {
        if (commands == null || commands.isEmpty()) {
            return;
        }
        String hoursText = formatHours(hours);
        for (String command : commands) {
            // Placeholders are replaced literally. Example: "/give <player> diamond" becomes
            // "give", the player's name and "diamond" once the leading slash is stripped and the
            // text trimmed.
            String formatted = command
                    .replace("<player>", playerName)
                    .replace("<uuid>", uuid.toString())
                    .replace("<hours>", hoursText);
            String cmd = formatted.startsWith("/") ? formatted.substring(1).trim() : formatted.trim();
            try {
                // A false return or an exception is logged with the unformatted command, and the
                // loop goes on with the next one.
                if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd)) {
                    plugin.getLogger().warning(() -> "Playtime reward command failed for " + playerName + ": " + command);
                }
            } catch (Exception error) {
                plugin.getLogger().warning(() -> "Playtime reward command failed for " + playerName + ": " + command);
            }
        }
    }

    /**
     * Drops the part that would show zero, assuming the hours part comes before "<minutes>" in the
     * template. Example with "<hours>h <minutes>m": 45 gives "45m", 120 gives "2h", 90 gives "1h
     * 30m". A template without "<minutes>" is never trimmed.
     */
    static String formatDuration(String template, long totalMinutes) {
        long hours = totalMinutes / 60;
        long minutes = totalMinutes % 60;
        String pattern = template;
        int minutesAt = pattern.indexOf("<minutes>");
        if (minutesAt >= 0) {
            if (hours == 0) {
                pattern = pattern.substring(minutesAt);
            } else if (minutes == 0) {
                pattern = pattern.substring(0, minutesAt).trim();
            }
        }
        return pattern.replace("<hours>", String.valueOf(hours))
                .replace("<minutes>", String.valueOf(minutes));
    }

    static String formatHours(double hours) {
        // Whole values print without decimals: 2.0 gives "2", 1.5 gives "1.5".
        if (hours == (long) hours) {
            return String.valueOf((long) hours);
        }
        return String.format(Locale.ROOT, "%.1f", hours);
    }
}
