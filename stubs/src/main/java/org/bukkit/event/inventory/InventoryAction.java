// Stand-in for the Paper 1.21.1 API (a subset of the enum); see README.
package org.bukkit.event.inventory;

public enum InventoryAction {
    PICKUP_ALL
}
