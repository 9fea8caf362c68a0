/*
 * Describes one onboarding step: its message keys, trigger name, icon and enabled flag, plus the
 * parameters a trigger can use (command text, region, item material and amount, minimum gain,
 * place material and rewards). The shorter constructors fill the omitted trailing fields: rewards
 * become an empty list, placeMaterial becomes null where left out, and the reward message key is
 * always derived from the id. disabled builds a step with every parameter empty. RegionBounds
 * tests whether a block position lies in an inclusive box.
 */
package net.velrirel.startflow;

import java.util.List;

import org.bukkit.Material;

record Step(
    String id,
    String displayNameKey,
    String descriptionKey,
    String hintKey,
    String trigger,
    Material icon,
    boolean enabled,
    String command,
    Step.RegionBounds region,
    Material itemMaterial,
    int itemAmount,
    double minGain,
    Material placeMaterial,
    List<String> rewards,
    String rewardMessageKey
) {
    Step(
        String id,
        String displayNameKey,
        String descriptionKey,
        String hintKey,
        String trigger,
        Material icon,
        boolean enabled,
        String command,
        RegionBounds region,
        Material itemMaterial,
        int itemAmount,
        double minGain,
        Material placeMaterial,
        List<String> rewards
    ) {
        // The reward message key is derived from the id: id "mine" gives "reward.mine.message".
        this(
            id,
            displayNameKey,
            descriptionKey,
            hintKey,
            trigger,
            icon,
            enabled,
            command,
            region,
            itemMaterial,
            itemAmount,
            minGain,
            placeMaterial,
            rewards,
            "reward." + id + ".message"
        );
    }

    /**
     * Same as the full shape but without rewards, which become an empty list.
     */
    Step(
        String id,
        String displayNameKey,
        String descriptionKey,
        String hintKey,
        String trigger,
        Material icon,
        boolean enabled,
        String command,
        RegionBounds region,
        Material itemMaterial,
        int itemAmount,
        double minGain,
        Material placeMaterial
    ) {
        this(
            id,
            displayNameKey,
            descriptionKey,
            hintKey,
            trigger,
            icon,
            enabled,
            command,
            region,
            itemMaterial,
            itemAmount,
            minGain,
            placeMaterial,
            List.of(),
            "reward." + id + ".message"
        );
    }

    /**
     * Shape without a place material, so placeMaterial is null and rewards are empty.
     */
    Step(
        String id,
        String displayNameKey,
        String descriptionKey,
        String hintKey,
        String trigger,
        Material icon,
        boolean enabled,
        String command,
        RegionBounds region,
        Material itemMaterial,
        int itemAmount,
        double minGain
    ) {
        this(
            id,
            displayNameKey,
            descriptionKey,
            hintKey,
            trigger,
            icon,
            enabled,
            command,
            region,
            itemMaterial,
            itemAmount,
            minGain,
            null,
            List.of(),
            "reward." + id + ".message"
        );
    }

    /**
     * enabled is false, command is the empty string, region and both materials are null, and
     * amount and gain are zero, so no trigger parameter is set.
     */
    static Step disabled(String id, String displayNameKey, String descriptionKey, String hintKey, String trigger, Material icon) {
        return new Step(
            id,
            displayNameKey,
            descriptionKey,
            hintKey,
            trigger,
            icon,
            false,
            "",
            null,
            null,
            0,
            0.0D,
            null,
            List.of(),
            "reward." + id + ".message"
        );
    }

    /**
     * Inclusive box in one world; each min must not exceed its max, or no position is contained.
     */
    record RegionBounds(String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

        boolean contains(String worldName, int x, int y, int z) {
            // The world name is matched case-insensitively and every bound is inclusive. For
            // bounds 0..10, 0..100, 0..10 in "world", ("WORLD", 10, 64, 0) is inside but x = 11 is
            // not.
            return world.equalsIgnoreCase(worldName)
                && x >= minX && x <= maxX
                && y >= minY && y <= maxY
                && z >= minZ && z <= maxZ;
        }
    }
}
