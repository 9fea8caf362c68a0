// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private Meta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : type == Material.FIREWORK_ROCKET ? new Firework() : new Meta();
    }

    /**
     * Always returns true, and any ItemMeta not made by this class fails the cast. Bukkit returns
     * false when the meta does not fit the item type.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : ((Meta) itemMeta).clone();
        return true;
    }

    public boolean isSimilar(ItemStack stack) {
        return stack != null && type == stack.type && Objects.equals(meta, stack.meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    private static class Meta implements ItemMeta, Cloneable {
        Component displayName;
        List<Component> lore;

        @Override
        public Component displayName() { return displayName; }

        @Override
        public void displayName(Component displayName) { this.displayName = displayName; }

        @Override
        public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

        @Override
        public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }

        @Override
        public boolean equals(Object o) {
            return o instanceof Meta m && m.getClass() == getClass() && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore);
        }

        @Override
        public int hashCode() { return Objects.hash(displayName, lore); }

        @Override
        protected Meta clone() {
            try {
                return (Meta) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new Error(e);
            }
        }
    }

    /**
     * Without its own equals, isSimilar ignores effects and power here. Bukkit's firework meta
     * compares both.
     */
    private static final class Firework extends Meta implements FireworkMeta {
        List<FireworkEffect> effects = new ArrayList<>();
        int power;

        @Override
        public void addEffect(FireworkEffect effect) { effects.add(effect); }

        @Override
        public void setPower(int power) { this.power = power; }

        @Override
        protected Firework clone() {
            Firework copy = (Firework) super.clone();
            copy.effects = new ArrayList<>(effects);
            return copy;
        }
    }
}
