// Stand-in for the Paper 1.21.1 API (never fired by the stand-in server); see README.
package org.bukkit.event.inventory;

import java.util.Set;

public class InventoryDragEvent extends InventoryInteractEvent {
    private InventoryDragEvent() {
        super(null);
    }

    /**
     * Always empty here; Bukkit returns the dragged raw slots.
     */
    public Set<Integer> getRawSlots() { return Set.of(); }
}
