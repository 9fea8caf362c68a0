// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
