/*
 * Grants a once-per-day login reward and keeps each online player's daily record in memory. On
 * join, processJoin runs after a delay and asks storage to claim today's date. Back on the global
 * scheduler it caches the returned streak and, if the claim was granted, runs console commands and
 * shows messages; if the player has left by then, a granted claim is rolled back. The cache is
 * filled by claims, load and showStatus and cleared on quit or reset, so streak and bestStreak
 * report 0 until a record has arrived. Days are LocalDate strings in the system default time zone.
 */
package net.velrirel.startflow;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

final class DailyReward implements Listener {
    private final StartFlowPlugin plugin;
    private final Storage storage;
    private final Messages messages;
    private final Supplier<GuideSettings> settings;
    private final Tasks tasks;
    /**
     * Written from storage-future callbacks as well as scheduler tasks, hence a concurrent map
     * keyed by player UUID.
     */
    private final Map<UUID, Storage.DailyRecord> cache = new ConcurrentHashMap<>();

    DailyReward(StartFlowPlugin plugin, Storage storage, Messages messages,
                Supplier<GuideSettings> settings, Tasks tasks) {
        this.plugin = plugin;
        this.storage = storage;
        this.messages = messages;
        this.settings = settings;
        this.tasks = tasks;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Process the daily claim a few seconds after joining.
        tasks.playerLater(player, () -> processJoin(player), 60L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A record that arrives after this removal is not re-added, because load and processJoin
        // re-check that the player is online before caching.
        cache.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Fetches the stored record asynchronously and caches it only if it is non-null and the player
     * is still online when it arrives; a missing record leaves the cache empty, so streak reads as
     * 0.
     */
    void load(UUID uuid) {
        storage.getDaily(uuid).thenAccept(record -> {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline() && record != null) {
                cache.put(uuid, record);
            }
        });
    }

    Storage.DailyRecord cached(UUID uuid) {
        return cache.get(uuid);
    }

    int streak(UUID uuid) {
        Storage.DailyRecord record = cache.get(uuid);
        return record != null ? record.streak() : 0;
    }

    int bestStreak(UUID uuid) {
        Storage.DailyRecord record = cache.get(uuid);
        return record != null ? record.best() : 0;
    }

    /**
     * The cached entry is dropped before the storage reset starts, so reads report 0 at once;
     * callers chain on the returned future to know when the stored row is reset.
     */
    CompletableFuture<Void> reset(UUID uuid) {
        cache.remove(uuid);
        return storage.resetDaily(uuid);
    }

    void showStatus(Player player) {
        UUID uuid = player.getUniqueId();
        Storage.DailyRecord cached = cache.get(uuid);
        if (cached != null) {
            sendStatus(player, cached);
            return;
        }
        // On a cache miss the record is loaded, cached if present, and sent from a
        // player-scheduled task; a null record still produces a status, with streak and best shown
        // as 0.
        storage.getDaily(uuid).thenAccept(record -> {
            if (!player.isOnline()) return;
            if (record != null) cache.put(uuid, record);
            tasks.player(player, () -> sendStatus(player, record));
        });
    }

    private void sendStatus(Player player, Storage.DailyRecord record) {
        if (!player.isOnline()) return;
        DailyRewardSettings config = settings.get().dailyReward();
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        // Today counts as claimed only when the stored day text equals today's
        // LocalDate.toString() exactly.
        boolean claimedToday = record != null && record.lastDay() != null
                && today.toString().equals(record.lastDay());
        // A disabled reward reports disabled even if the player already claimed today.
        String status = !config.enabled()
                ? messages.text(player, "daily-status-disabled")
                : claimedToday
                ? messages.text(player, "daily-status-claimed")
                : messages.text(player, "daily-status-available");
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime now = ZonedDateTime.now(zone);
        // Countdown to the next local midnight: at 21:15 the remaining time is 2h45m, so hours is
        // 2 and minutes is 45, because toMinutesPart gives only the minutes left over after whole
        // hours.
        ZonedDateTime next = now.toLocalDate().plusDays(1).atStartOfDay(zone);
        Duration remaining = Duration.between(now, next);
        long hours = remaining.toHours();
        long minutes = remaining.toMinutesPart();
        int streak = record != null ? record.streak() : 0;
        int best = record != null ? record.best() : 0;
        messages.send(player, "daily-info", Map.of(
                "streak", String.valueOf(streak),
                "best", String.valueOf(best),
                "hours", String.valueOf(hours),
                "minutes", String.valueOf(minutes)
        ), Map.of("status", status));
    }

    /**
     * Runs after the join delay, so the player may already be gone. When the reward is disabled,
     * only the stored record is loaded, so status still shows the streak and no claim is made.
     */
    private void processJoin(Player player) {
        if (!player.isOnline()) {
            return;
        }
        DailyRewardSettings config = settings.get().dailyReward();
        // Computed once and reused for the claim, the cached record and any rollback, so all three
        // name the same day even if midnight passes while storage is working.
        String today = LocalDate.now(ZoneId.systemDefault()).toString();
        if (!config.enabled()) {
            load(player.getUniqueId());
            return;
        }
        UUID uuid = player.getUniqueId();
        storage.claimDaily(uuid, today, config.resetAfterDays())
                .thenAccept(result -> tasks.global(() -> {
                    // The player is looked up again by UUID because they may have quit while the
                    // claim was pending.
                    Player online = Bukkit.getPlayer(uuid);
                    if (online != null && online.isOnline()) {
                        // The cache is refreshed even when nothing was granted, for example on a
                        // second join the same day, so it matches the stored streak.
                        cache.put(uuid, new Storage.DailyRecord(result.streak(), result.best(), today));
                        if (result.granted()) {
                            grant(online, result.streak(), result.best(), config);
                        }
                    } else if (result.granted()) {
                        // A granted claim for a player who has left is undone, so the day is not
                        // used up without the reward commands having run.
                        storage.rollbackDailyClaim(uuid, today, result);
                    }
                }))
                .exceptionally(error -> {
                    plugin.getLogger().warning("Could not process daily reward for "
                            + player.getName() + ": " + Errors.concise(error));
                    return null;
                });
    }

    /**
     * Base commands always run. Milestone commands run as well only when the milestones map holds
     * a non-empty list for exactly this streak: with a milestone at 7, they fire on streak 7 but
     * not on 8 or 14. The chat message then uses the milestone key instead of the normal one.
     */
    private void grant(Player player, int streak, int best, DailyRewardSettings config) {
        UUID uuid = player.getUniqueId();
        String playerName = player.getName();
        executeCommands(config.commands(), playerName, uuid, streak);
        List<String> milestone = config.milestones().get(streak);
        boolean milestoneReached = milestone != null && !milestone.isEmpty();
        if (milestoneReached) executeCommands(milestone, playerName, uuid, streak);
        // Commands are dispatched from the calling task, while chat, title and sound go to the
        // player through a player-scheduled task; title and sound appear only when effects are on.
        tasks.player(player, () -> {
            String key = milestoneReached ? config.milestoneMessageKey() : config.messageKey();
            Map<String, String> values = Map.of(
                    "player", player.getName(),
                    "streak", String.valueOf(streak),
                    "best", String.valueOf(best)
            );
            messages.send(player, key, values);
            if (settings.get().effects()) {
                Component title = messages.message(player, "daily-title", values);
                Component subtitle = messages.message(player, "daily-subtitle", values);
                player.showTitle(Title.title(title, subtitle, Title.Times.times(
                        Duration.ofMillis(200), Duration.ofSeconds(2), Duration.ofMillis(300))));
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
            }
        });
    }

    /**
     * Each template has its placeholders filled, a leading slash removed and surrounding spaces
     * trimmed, then runs as the console. For player Alex on streak 3, "/give <player> diamond
     * <streak>" becomes "give Alex diamond 3". A false result or a thrown exception logs the raw
     * template, and the loop continues with the next command.
     */
    private void executeCommands(List<String> commands, String playerName, UUID uuid, int streak) {
        if (commands == null || commands.isEmpty()) {
            return;
        }
        for (String command : commands) {
            String resolved = command.replace("<player>", playerName)
                    .replace("<uuid>", uuid.toString())
                    .replace("<streak>", String.valueOf(streak));
            String execute = resolved.startsWith("/") ? resolved.substring(1).trim() : resolved.trim();
            try {
                if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), execute)) {
                    plugin.getLogger().warning("Daily reward command failed for "
                            + playerName + ": " + command);
                }
            } catch (Exception ignored) {
                plugin.getLogger().warning("Daily reward command failed for "
                        + playerName + ": " + command);
            }
        }
    }
}
