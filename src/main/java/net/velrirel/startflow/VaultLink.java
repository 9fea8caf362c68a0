/*
 * Finds the Vault economy service by reflection, so no Vault type is referenced directly, and
 * reads player balances through it. initialize runs from the constructor and runs again through
 * retry while the hook is not available. balance returns 0 whenever the hook is missing or the
 * call fails.
 */
package net.velrirel.startflow;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

final class VaultLink {
    private final StartFlowPlugin plugin;

    private Object economy;
    private Method balanceMethod;
    /**
     * Set to true only after both a provider and a getBalance method are found. While it is false,
     * the sale trigger is reported as disabled.
     */
    private boolean available;

    VaultLink(StartFlowPlugin plugin) {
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

    double balance(OfflinePlayer player) {
        if (!available || economy == null || balanceMethod == null) {
            return 0D;
        }

        try {
            // Passes whatever the getBalance signature found by initialize expects: the player's
            // name for the String form, otherwise the OfflinePlayer itself.
            Object parameter = balanceMethod.getParameterTypes()[0] == String.class ? player.getName() : player;
            Object result = balanceMethod.invoke(economy, parameter);
            // A null or non-numeric result counts as 0.
            return result instanceof Number number ? number.doubleValue() : 0D;
        } catch (Exception error) {
            plugin.getLogger().warning("Could not read Vault balance for " + player.getName()
                    + ": " + Errors.concise(error));
            return 0D;
        }
    }

    private void initialize() {
        if (!Bukkit.getPluginManager().isPluginEnabled("Vault")) {
            plugin.getLogger().info("Vault not found; sale trigger is disabled.");
            return;
        }

        // Any failure, including Vault's Economy class not being loadable, leaves available false
        // and logs a warning.
        try {
            Class<?> economyClass = Class.forName("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager()
                    .getRegistration(economyClass);

            if (registration == null) {
                plugin.getLogger().warning("Vault economy service is not registered; sale trigger is disabled.");
                return;
            }

            economy = registration.getProvider();
            if (economy == null) {
                plugin.getLogger().warning("Vault economy provider is null; sale trigger is disabled.");
                return;
            }
            // Prefers getBalance(OfflinePlayer) and falls back to getBalance(String). If neither
            // exists, the outer catch handles the exception.
            try {
                balanceMethod = economyClass.getMethod("getBalance", OfflinePlayer.class);
            } catch (NoSuchMethodException missingOfflinePlayerSignature) {
                balanceMethod = economyClass.getMethod("getBalance", String.class);
            }
            available = true;
        } catch (Exception error) {
            plugin.getLogger().warning("Could not hook into Vault: " + Errors.concise(error)
                    + "; sale trigger is disabled.");
            available = false;
        }
    }
}
