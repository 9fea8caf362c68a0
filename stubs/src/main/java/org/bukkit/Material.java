// Stand-in for the Paper 1.21.1 API (a subset of the enum); see README.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true, 0), STONE(true), COBBLESTONE(true), DIRT(true), GRASS_BLOCK(true), SAND(true), GRAVEL(true),
    OAK_LOG(true), SPRUCE_LOG(true), BIRCH_LOG(true), OAK_PLANKS(true), OAK_SAPLING(true), OAK_LEAVES(true),
    GLASS(true), CRAFTING_TABLE(true), FURNACE(true), CHEST(true), BARREL(true), TORCH(true),
    WHITE_BED(true, 1), RED_BED(true, 1), RESPAWN_ANCHOR(true), TNT(true), OBSIDIAN(true), ICE(true),
    PUMPKIN(true), HAY_BLOCK(true), SUGAR_CANE(true), CACTUS(true), NETHERRACK(true), EMERALD_BLOCK(true),
    DIAMOND_BLOCK(true), HOPPER(true), ANVIL(true), ENCHANTING_TABLE(true), LECTERN(true), BELL(true),
    OAK_DOOR(true), OAK_SIGN(true, 16), BARRIER(true), PLAYER_HEAD(true), SUNFLOWER(true), WHEAT(true),
    GRAY_STAINED_GLASS_PANE(true), BLACK_STAINED_GLASS_PANE(true), LIME_STAINED_GLASS_PANE(true),
    RED_STAINED_GLASS_PANE(true), YELLOW_STAINED_GLASS_PANE(true),
    WATER_BUCKET(1), LAVA_BUCKET(1), BUCKET(16), WHEAT_SEEDS, BREAD, APPLE, GOLDEN_APPLE, COOKED_BEEF,
    COOKED_CHICKEN, CARROT, POTATO, BAKED_POTATO, MELON_SLICE, COAL, IRON_INGOT, GOLD_INGOT, GOLD_NUGGET,
    DIAMOND, EMERALD, REDSTONE, STICK, CLAY_BALL, FLINT_AND_STEEL(1), WOODEN_PICKAXE(1), STONE_PICKAXE(1),
    IRON_PICKAXE(1), DIAMOND_PICKAXE(1), WOODEN_SWORD(1), STONE_SWORD(1), IRON_SWORD(1), DIAMOND_SWORD(1),
    WOODEN_AXE(1), STONE_AXE(1), IRON_AXE(1), STONE_SHOVEL(1), IRON_SHOVEL(1), WOODEN_HOE(1), IRON_HOE(1),
    LEATHER_HELMET(1), LEATHER_CHESTPLATE(1), LEATHER_LEGGINGS(1), LEATHER_BOOTS(1), IRON_HELMET(1),
    IRON_CHESTPLATE(1), SHIELD(1), BOW(1), ARROW, FISHING_ROD(1), COMPASS, CLOCK, MAP, SPYGLASS(1), BOOK,
    WRITABLE_BOOK(1), WRITTEN_BOOK(16), KNOWLEDGE_BOOK(1), PAPER, NAME_TAG, EXPERIENCE_BOTTLE, ENDER_PEARL(16),
    FIREWORK_ROCKET, LIME_DYE, GRAY_DYE, VILLAGER_SPAWN_EGG;

    private final boolean block;
    private final int maxStack;

    Material() { this(false, 64); }

    Material(int maxStack) { this(false, maxStack); }

    Material(boolean block) { this(block, 64); }

    Material(boolean block, int maxStack) {
        this.block = block;
        this.maxStack = maxStack;
    }

    public boolean isBlock() { return block; }

    public boolean isItem() { return this != AIR; }

    public boolean isAir() { return this == AIR; }

    public int getMaxStackSize() { return maxStack; }

    /**
     * Real material names left out of this subset give null here, where Paper would find them. For
     * example, "minecraft:stone" is cut to "stone" and matches STONE, but "minecraft:granite"
     * gives null.
     */
    public static Material matchMaterial(String name) {
        String filtered = name.startsWith("minecraft:") ? name.substring(10) : name;
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(filtered);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
