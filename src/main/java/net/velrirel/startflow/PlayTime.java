/*
 * Credits playtime to online players in 30-second steps and keeps the running totals in a memory
 * cache. Joining registers an activity session, loads the stored total in the background and
 * starts a repeating per-player task; each run asks PlayTimeActivity whether the player was
 * active, adds 30 seconds if so, and passes the new total to PlayTimeRewards. The cache is written
 * back on quit, every 300 seconds, and on close. A per-player generation counter lets reset and
 * quit invalidate storage loads that are still in flight, so a late result cannot refill the
 * cache.
 */
package net.velrirel.startflow;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Small facade for the playtime feature.
 */
final class PlayTime implements Listener {

    private final StartFlowPlugin plugin;
    private final Storage storage;
    private final Messages messages;
    private final Supplier<GuideSettings> settings;
    private final Tasks tasks;
    private final PlayTimeActivity activity;
    private final PlayTimeRewards rewards;

    /** Playtime seconds of players, flushed to storage periodically and on quit. */
    private final Map<UUID, Long> cache = new ConcurrentHashMap<>();
    /** Load generations, so a stale storage load cannot refill the cache after a reset. */
    private final Map<UUID, Long> cacheGenerations = new ConcurrentHashMap<>();

    private final Map<UUID, Tasks.TaskRef> playerTasks = new ConcurrentHashMap<>();
    private final Tasks.TaskRef flushTask;

    PlayTime(StartFlowPlugin plugin,
             Storage storage,
             Messages messages,
             Supplier<GuideSettings> settings,
             Tasks tasks) {
        this.plugin = plugin;
        this.storage = storage;
        this.messages = messages;
        this.settings = settings;
        this.tasks = tasks;
        this.activity = new PlayTimeActivity();
        this.rewards = new PlayTimeRewards(plugin, storage, messages, settings, tasks);

        // Repeats every 300 seconds, with the first save also 300 seconds in; close cancels it
        // before its own final save.
        this.flushTask = tasks.asyncRepeating(this::flush, 300L, 300L, TimeUnit.SECONDS);
    }
    
    /** Seconds credited per active tick. */
    private static final long TICK_SECONDS = 30L;

    PlayTimeActivity activity() { return activity; }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        start(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        stop(event.getPlayer());
    }

    void start(Player player) {
        UUID uuid = player.getUniqueId();
        activity.register(uuid);
        // Registering the session before the load means activity counting starts at once; load
        // takes a fresh generation, so any older load for the same player is ignored.
        load(uuid);
        // A repeated start for the same player cancels the old task first; otherwise two tasks
        // would each credit 30 seconds.
        Tasks.TaskRef previous = playerTasks.remove(uuid);
        if (previous != null) {
            previous.cancel();
        }
        
        Tasks.TaskRef ref = tasks.playerRepeating(
                player,
                () -> tick(player),
                TICK_SECONDS * 20L,
                TICK_SECONDS * 20L
        );
        playerTasks.put(uuid, ref);
    }

    void stop(Player player) {
        UUID uuid = player.getUniqueId();
        // Removing the generation first makes storeLoadedSeconds drop any load still pending, so
        // it cannot put the player back into the cache after the save below.
        cacheGenerations.remove(uuid);
        Tasks.TaskRef ref = playerTasks.remove(uuid);
        if (ref != null) {
            ref.cancel();
        }
        activity.unregister(uuid);
        // Nothing is saved unless a loaded or credited value was cached; a failed save is only
        // logged.
        Long seconds = cache.remove(uuid);
        if (seconds != null) {
            storage.savePlayTime(uuid, seconds).exceptionally(error -> {
                plugin.getLogger().warning("Could not save playtime of " + player.getName() + ": " + Errors.concise(error));
                return null;
            });
        }
    }

    void load(UUID uuid) {
        long generation = cacheGeneration(uuid);
        storage.getPlayTime(uuid).thenAccept(seconds -> {
            if (seconds != null) {
                storeLoadedSeconds(uuid, generation, seconds);
            }
        });
    }

    Long cached(UUID uuid) {
        return cache.get(uuid);
    }

    /**
     * Reports 0 while nothing is cached, for example before the join-time load has finished.
     */
    long seconds(UUID uuid) {
        Long seconds = cache.get(uuid);
        return seconds != null ? seconds : 0L;
    }

    /**
     * Bumping the generation invalidates loads already in flight, and the cache is cleared at once
     * rather than when storage finishes. For offline players the generation entry is dropped so
     * the map does not keep them; online players keep it so later loads can still be stored.
     */
    CompletableFuture<Void> reset(UUID uuid) {
        advanceCacheGeneration(uuid);
        cache.remove(uuid);
        Player player = Bukkit.getPlayer(uuid);
        if (player == null || !player.isOnline()) {
            cacheGenerations.remove(uuid);
        }
        return storage.resetPlayTime(uuid);
    }

    void close() {
        // Tasks are cancelled before the final save so no tick can add seconds after the snapshot
        // is taken.
        flushTask.cancel();
        playerTasks.values().forEach(Tasks.TaskRef::cancel);
        playerTasks.clear();

        if (!cache.isEmpty()) {
            try {
                // Blocks until the save finishes; the cache is cleared even when the save throws.
                storage.saveAllPlayTime(Map.copyOf(cache)).join();
            } catch (Exception error) {
                plugin.getLogger().warning("Could not save playtime: " + Errors.concise(error));
            }
            cache.clear();
        }
    }

    private void flush() {
        if (!cache.isEmpty()) {
            // Saves a snapshot copy so ticks can keep changing the live map; the returned future
            // is not observed here.
            storage.saveAllPlayTime(Map.copyOf(cache));
        }
    }

    /**
     * Runs every 30 seconds per player. The activity check also clears the session counters, so
     * each 30-second window is judged on its own. Time is credited whether or not the feature is
     * enabled; only milestone checks depend on the flag.
     */
    private void tick(Player player) {
        if (!player.isOnline()) {
            return;
        }
        UUID uuid = player.getUniqueId();
        PlayTimeSettings config = settings.get().playTime();

        boolean active = activity.checkAndResetActive(uuid, config.afkAfterSeconds());
        if (!active) {
            return;
        }

        // Atomic add that starts from 0 when no value is cached. Example: 3570 becomes 3600, which
        // reaches a one-hour milestone (requiredSeconds 3600).
        long updated = cache.compute(uuid, (id, current) -> (current == null ? 0L : current) + TICK_SECONDS);
        if (config.enabled()) {
            rewards.checkMilestones(player, updated, config);
        }
    }

    /**
     * Uses the cached total when there is one; otherwise it loads once under a fresh generation,
     * caches the result (0 if storage has none) and sends the status on the player's own task.
     */
    void showStatus(Player player) {
        UUID uuid = player.getUniqueId();
        Long cached = cache.get(uuid);
        if (cached != null) {
            sendStatus(player, cached);
            return;
        }
        // Fetch from storage once, then cache it so subsequent checks warm up.
        long generation = cacheGeneration(uuid);
        storage.getPlayTime(uuid).thenAccept(sec -> {
            long seconds = sec != null ? sec : 0L;
            storeLoadedSeconds(uuid, generation, seconds);
            tasks.player(player, () -> sendStatus(player, seconds));
        });
    }

    private void sendStatus(Player player, long seconds) {
        if (!player.isOnline()) {
            return;
        }
        PlayTimeSettings config = settings.get().playTime();
        List<PlayTimeSettings.Milestone> milestones = config.milestones();

        // Progress toward the next milestone (bar is 10 cells wide).
        PlayTimeSettings.Milestone next = null;
        long prevSeconds = 0L;
        for (PlayTimeSettings.Milestone milestone : milestones) {
            if (milestone.requiredSeconds() > seconds) {
                next = milestone;
                break;
            }
            prevSeconds = milestone.requiredSeconds();
        }

        int percent;
        int filled;
        if (next == null) {
            // With no next milestone, a non-empty list means all are passed (full bar, 100); an
            // empty list shows an empty bar and 0.
            percent = milestones.isEmpty() ? 0 : 100;
            filled = milestones.isEmpty() ? 0 : 10;
        } else {
            long span = next.requiredSeconds() - prevSeconds;
            long progress = Math.max(0L, seconds - prevSeconds);
            percent = span <= 0 ? 100 : (int) Math.min(100L, Math.round(progress * 100.0 / span));
            filled = Math.min(10, Math.max(0, (int) Math.round(progress * 10.0 / span)));
        }

        // Always 10 cells: green filled ones followed by dark gray empty ones, passed in a
        // separate map from the plain text tokens.
        StringBuilder bar = new StringBuilder("<green>");
        for (int i = 0; i < filled; i++) bar.append('▰');
        bar.append("</green><dark_gray>");
        for (int i = filled; i < 10; i++) bar.append('▱');
        bar.append("</dark_gray>");

        // The time and hours texts read the cache through seconds(uuid), while the bar uses the
        // seconds value passed in.
        String formatted = formatted(player.getUniqueId(), messages.language(player));
        String nextText = next != null ? next.id() : messages.text(player, "playtime-milestone-none");
        String nextHours = next != null ? PlayTimeRewards.formatHours(next.hours()) : "-";

        messages.send(player, "playtime-info",
                Map.of(
                        "time", formatted,
                        "hours", formattedHours(player.getUniqueId()),
                        "next", nextText,
                        "next_hours", nextHours,
                        "percent", String.valueOf(percent)
                ),
                Map.of("bar", bar.toString()));
    }

    String formatted(UUID uuid, String language) {
        // Whole minutes by integer division: 5430 seconds gives 90 minutes, shown by
        // formatDuration as 1 hour 30 minutes.
        return PlayTimeRewards.formatDuration(messages.text(language, "playtime-format"), seconds(uuid) / 60);
    }

    String formattedHours(UUID uuid) {
        // One decimal with a dot in every locale: 5400 seconds gives "1.5".
        return String.format(Locale.ROOT, "%.1f", seconds(uuid) / 3600.0);
    }

    /**
     * Uses the same first-unreached rule as the status bar and falls back to the localized "none"
     * text when every milestone is reached.
     */
    String nextMilestoneId(UUID uuid, String language) {
        long sec = seconds(uuid);
        for (PlayTimeSettings.Milestone milestone : settings.get().playTime().milestones()) {
            if (milestone.requiredSeconds() > sec) {
                return milestone.id();
            }
        }
        return messages.text(language, "playtime-milestone-none");
    }

    /**
     * Starts at 1 and returns the new value, which a load carries until it completes.
     */
    private long cacheGeneration(UUID uuid) {
        return cacheGenerations.compute(uuid, (id, current) ->
                current == null ? 1L : current + 1L);
    }

    /**
     * Same increment as cacheGeneration, but used only to invalidate loads, so the value is
     * discarded.
     */
    private void advanceCacheGeneration(UUID uuid) {
        cacheGenerations.compute(uuid, (id, current) ->
                current == null ? 1L : current + 1L);
    }

    /**
     * Inside computeIfPresent the check and the store are atomic with other generation updates. A
     * missing entry (player quit, or offline reset) or a changed generation drops the result;
     * putIfAbsent keeps any value a tick has already written.
     */
    private void storeLoadedSeconds(UUID uuid, long generation, long seconds) {
        cacheGenerations.computeIfPresent(uuid, (id, current) -> {
            if (current == generation) {
                cache.putIfAbsent(uuid, seconds);
            }
            return current;
        });
    }
}
