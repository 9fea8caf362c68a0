// Stand-in for Vault (net.milkbowl.vault.economy.Economy): the balance the sale trigger reads; see README.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    double getBalance(OfflinePlayer player);

    double getBalance(String playerName);
}
