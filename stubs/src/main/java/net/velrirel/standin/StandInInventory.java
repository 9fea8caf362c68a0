// Stand-in for the Paper server: inventories and open inventory views; see README.
package net.velrirel.standin;

import java.util.HashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

class StandInInventory implements Inventory {
    private final ItemStack[] items;
    private final InventoryHolder holder;
    final Component title;

    StandInInventory(int size, InventoryHolder holder, Component title) {
        items = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            int amount = stacks[i].getAmount(), max = stacks[i].getType().getMaxStackSize();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < items.length && amount > 0; slot++) {
                    if (pass == 0 && items[slot] != null && items[slot].isSimilar(stacks[i])) {
                        int add = Math.min(amount, max - items[slot].getAmount());
                        if (add <= 0) continue;
                        items[slot].setAmount(items[slot].getAmount() + add);
                        amount -= add;
                    } else if (pass == 1 && items[slot] == null) {
                        items[slot] = stacks[i].clone();
                        items[slot].setAmount(Math.min(amount, max));
                        amount -= items[slot].getAmount();
                    }
                }
            }
            if (amount > 0) {
                ItemStack rest = stacks[i].clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public ItemStack[] getContents() {
        return items.clone();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    static final class Own extends StandInInventory implements PlayerInventory {
        /**
         * Has 36 slots and no armor or offhand slots, unlike Paper's player inventory, which has
         * 41.
         */
        Own(StandInPlayer player) {
            super(36, player, null);
        }
    }

    record View(StandInInventory top, StandInPlayer player) implements InventoryView {
        @Override
        public Inventory getTopInventory() {
            return top;
        }

        @Override
        public Inventory getBottomInventory() {
            return player.getInventory();
        }

        @Override
        public HumanEntity getPlayer() {
            return player;
        }
    }
}
