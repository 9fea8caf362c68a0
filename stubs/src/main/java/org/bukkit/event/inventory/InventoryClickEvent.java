// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;

    /**
     * The slot type, click and action are dropped here. Bukkit's event stores them.
     */
    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click, InventoryAction action) {
        super(view);
        rawSlot = slot;
    }

    public int getRawSlot() { return rawSlot; }

    public Inventory getClickedInventory() {
        if (rawSlot < 0) return null;
        Inventory top = getView().getTopInventory();
        return rawSlot < top.getSize() ? top : getView().getBottomInventory();
    }
}
