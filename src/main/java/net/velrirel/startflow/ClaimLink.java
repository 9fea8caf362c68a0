package net.velrirel.startflow;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** GriefPrevention hook by reflection (no compile-time dependency): how many claims a player owns. */
final class ClaimLink {
    private final StartFlowPlugin plugin;

    private Object dataStore;
    private Method playerDataMethod;
    private Method claimsMethod;
    private boolean available;

    ClaimLink(StartFlowPlugin plugin) {
        this.plugin = plugin;
        initialize();
    }

    void retry() {
        if (!available) {
            initialize();
        }
    }

    boolean isAvailable() {
        return available;
    }

    int claims(OfflinePlayer player) {
        if (!available) {
            return 0;
        }

        try {
            Object playerData = playerDataMethod.invoke(dataStore, player.getUniqueId());
            Object claims = playerData == null ? null : claimsMethod.invoke(playerData);
            return claims instanceof Collection<?> collection ? collection.size() : 0;
        } catch (Exception error) {
            plugin.getLogger().warning("Could not read GriefPrevention claims for " + player.getName()
                    + ": " + Errors.concise(error));
            return 0;
        }
    }

    private void initialize() {
        if (!Bukkit.getPluginManager().isPluginEnabled("GriefPrevention")) {
            plugin.getLogger().info("GriefPrevention not found; claim trigger is disabled.");
            return;
        }

        try {
            Class<?> mainClass = Class.forName("me.ryanhamshire.GriefPrevention.GriefPrevention");
            Object instance = mainClass.getField("instance").get(null);
            Field dataStoreField = mainClass.getField("dataStore");
            dataStore = dataStoreField.get(instance);
            if (dataStore == null) {
                plugin.getLogger().warning("GriefPrevention data store is not ready; claim trigger is disabled.");
                return;
            }
            playerDataMethod = dataStoreField.getType().getMethod("getPlayerData", UUID.class);
            claimsMethod = playerDataMethod.getReturnType().getMethod("getClaims");
            available = true;
        } catch (Exception error) {
            plugin.getLogger().warning("Could not hook into GriefPrevention: " + Errors.concise(error)
                    + "; claim trigger is disabled.");
            available = false;
        }
    }
}
