// Stand-in for the Paper 1.21.1 API (only the nested SlotType is used); see README.
package org.bukkit.event.inventory;

public enum InventoryType {
    ;

    public enum SlotType {
        CONTAINER, OUTSIDE
    }
}
