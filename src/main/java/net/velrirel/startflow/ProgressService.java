/*
 * Caches guide step progress for online players: it is loaded on join and dropped on quit. Every
 * change goes to storage first and then refreshes the cache, usually by reading the progress back.
 * completeStep notifies the completion listener only when storage reports a newly inserted step,
 * with the number of completed steps among the currently configured ids.
 */
package net.velrirel.startflow;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * A running progress service.
 */
public final class ProgressService implements Listener {

    public record Progress(Set<String> completedSteps, boolean skipped) {
    }

    /**
     * An internal event emitted after a step completes.
     */
    record Completion(UUID uuid,
                      String stepId,
                      int completed,
                      boolean allDone,
                      boolean admin,
                      boolean skipped) {
    }

    private final Storage storage;

    /**
     * Read on every call, so each call sees the current step ids rather than the ones present at
     * construction.
     */
    private final Supplier<Set<String>> stepIds;

    private final Consumer<Completion> completionListener;

    private final Map<UUID, Progress> cache = new ConcurrentHashMap<>();

    ProgressService(Storage storage,
                    Supplier<Set<String>> stepIds,
                    Consumer<Completion> completionListener) {
        this.storage = storage;
        this.stepIds = stepIds;
        this.completionListener = completionListener;
    }

    /**
     * The cached progress lookup.
     */
    public Progress cached(UUID uuid) {
        return cache.get(uuid);
    }

    /**
     * Fetches progress and primes the cache of an online player.
     */
    public CompletableFuture<Progress> load(UUID uuid) {
        // Only caches if the player is online when the load completes, so lookups of offline
        // players leave the cache unchanged.
        return storage.getProgress(uuid).thenApply(progress -> {
            if (Bukkit.getPlayer(uuid) != null) {
                cache.put(uuid, progress);
            }
            return progress;
        });
    }

    /**
     * Drops cached progress.
     */
    public void unload(UUID uuid) {
        cache.remove(uuid);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        load(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        unload(event.getPlayer().getUniqueId());
    }

    /**
     * Fetches progress, preferring the cached value.
     */
    public CompletableFuture<Progress> getProgress(UUID uuid) {
        // A cache miss falls through to load, which also primes the cache when the player is
        // online.
        Progress progress = cache.get(uuid);
        if (progress != null) {
            return CompletableFuture.completedFuture(progress);
        }
        return load(uuid);
    }

    /**
     * Marks a step complete on behalf of a player.
     */
    public CompletableFuture<Boolean> completeStep(UUID uuid, String stepId) {
        return completeStep(uuid, stepId, true);
    }

    /**
     * The admin flag is only passed on in the Completion event; the one-argument overload sets it
     * to true.
     */
    public CompletableFuture<Boolean> completeStep(UUID uuid, String stepId, boolean admin) {
        if (stepId == null || stepId.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("A step id is required"));
        }
        // A snapshot copy of the configured ids is passed so later changes to the supplier cannot
        // affect the call.
        return storage.completeStep(uuid, stepId, Set.copyOf(stepIds.get()))
                .thenCompose(inserted -> {
                    // A false result, for example when storage does not insert the step, skips
                    // both the cache refresh and the listener.
                    if (!inserted) {
                        return CompletableFuture.completedFuture(false);
                    }
                    return storage.getProgress(uuid).thenApply(progress -> {
                        cache.put(uuid, progress);
                        // Only ids still in the configuration are counted. Example: stored {a, b,
                        // old} with configured {a, b, c} gives 2 completed and allDone false.
                        int completed = (int) progress.completedSteps().stream()
                                .filter(stepIds.get()::contains)
                                .count();
                        // An empty configuration never reports everything as done.
                        boolean all = !stepIds.get().isEmpty()
                                && completed >= stepIds.get().size();
                        // Runs on whichever thread completes the storage future.
                        completionListener.accept(new Completion(uuid, stepId, completed, all, admin, progress.skipped()));
                        return true;
                    });
                });
    }

    /**
     * Marks a player's guide as skipped.
     */
    public CompletableFuture<Void> skip(UUID uuid) {
        // Unlike load, this updates the cache even when the player is offline.
        return storage.skip(uuid)
                .thenCompose(unused -> storage.getProgress(uuid).thenAccept(progress -> cache.put(uuid, progress)));
    }

    /**
     * Clears every step for a player.
     */
    public CompletableFuture<Void> reset(UUID uuid) {
        // Writes empty, not-skipped progress into the cache without reading it back from storage.
        return storage.reset(uuid).thenAccept(unused -> cache.put(uuid, new Progress(Set.of(), false)));
    }

    /**
     * Clears a single step.
     */
    public CompletableFuture<Void> resetStep(UUID uuid, String stepId) {
        if (stepId == null || stepId.isBlank()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("A step id is required"));
        }
        // Reads the progress back after the step is cleared so the cache matches what storage
        // holds.
        return storage.resetStep(uuid, stepId)
                .thenCompose(unused -> storage.getProgress(uuid).thenAccept(progress -> cache.put(uuid, progress)));
    }

}
