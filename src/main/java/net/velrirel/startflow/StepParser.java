/*
 * Turns one step's configuration map into a Step. buildStep resolves the shared text keys, icon
 * and rewards first, then dispatches on the lower-cased trigger to a parser that checks that
 * trigger's own parameters; bad input usually logs a warning and yields a disabled step rather
 * than throwing. The "sale" and "claim" triggers depend on an economy link and a claim link; when
 * the needed link is unavailable, the step is rebuilt from a nested "fallback" map. That fallback
 * path signals failure by returning null, and resolveFallback turns any failure into one warning
 * and a disabled step.
 */
package net.velrirel.startflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;

/**
 * Holds no per-step state, so one instance can parse any number of step maps in any order.
 */
final class StepParser {

    /**
     * Used only for its logger.
     */
    private final StartFlowPlugin plugin;
    /**
     * Both links are only asked whether they are available; that answer decides between the real
     * trigger and the fallback.
     */
    private final VaultLink vault;
    private final ClaimLink claim;

    StepParser(StartFlowPlugin plugin, VaultLink vault, ClaimLink claim) {
        this.plugin = plugin;
        this.vault = vault;
        this.claim = claim;
    }

    /**
     * The text keys default to ids derived from the step id, so id "mine" with no
     * "display-name-key" gets "step.mine.name". The reward message prefers "reward-message-key",
     * then "reward-message", then "reward.mine.message".
     */
    Step buildStep(Map<?, ?> section, String id) {
        String displayNameKey = optional(section, "display-name-key", "step." + id + ".name");
        String descriptionKey = optional(section, "description-key", "step." + id + ".description");
        String hintKey = optional(section, "hint-key", "step." + id + ".hint");
        Material icon = icon(section, id);
        List<String> rewards = parseRewards(section.get("rewards"), id);
        String rewardMessageKey = optional(section, "reward-message-key", optional(section, "reward-message", "reward." + id + ".message"));
        // A missing trigger becomes the empty string, which lands in the default branch and
        // disables the step. Locale.ROOT keeps "Trade" matching "trade" whatever the server locale
        // is.
        String trigger = optional(section, "trigger", "").toLowerCase(Locale.ROOT);
        return switch (trigger) {
            // Trade and home steps take no parameters, so they pass an empty command, no region,
            // no item, amount 0, gain 0.0 and no place material.
            case "trade" -> new Step(
                id, displayNameKey, descriptionKey, hintKey, trigger, icon,
                true, "", null, null, 0, 0.0, null,
                rewards, rewardMessageKey
            );
            case "command" -> parseCommand(section, id, displayNameKey, descriptionKey, hintKey, trigger, icon, rewards, rewardMessageKey);
            case "region" -> parseRegion(section, id, displayNameKey, descriptionKey, hintKey, trigger, icon, rewards, rewardMessageKey);
            case "item" -> parseItem(section, id, displayNameKey, descriptionKey, hintKey, trigger, icon, rewards, rewardMessageKey);
            case "place" -> parsePlace(section, id, displayNameKey, descriptionKey, hintKey, trigger, icon, rewards, rewardMessageKey);
            // When the economy link is missing, min-gain is never read; the fallback map decides
            // the step instead.
            case "sale" -> vault.isAvailable()
                ? parseSale(section, id, displayNameKey, descriptionKey, hintKey, trigger, icon, rewards, rewardMessageKey)
                : resolveFallback(section, id, displayNameKey, descriptionKey, hintKey, trigger, icon, rewards, rewardMessageKey);
            case "claim" -> claim.isAvailable()
                ? new Step(id, displayNameKey, descriptionKey, hintKey, trigger, icon, true, "", null, null, 0, 0.0, null, rewards, rewardMessageKey)
                : resolveFallback(section, id, displayNameKey, descriptionKey, hintKey, trigger, icon, rewards, rewardMessageKey);
            case "home" -> new Step(
                id, displayNameKey, descriptionKey, hintKey, trigger, icon,
                true, "", null, null, 0, 0.0, null,
                rewards, rewardMessageKey
            );
            default -> {
                plugin.getLogger().warning("Step " + id + " has unknown trigger: " + trigger + ". Disabling step.");
                yield Step.disabled(id, displayNameKey, descriptionKey, hintKey, trigger, icon);
            }
        };
    }

    /**
     * A missing "fallback" key disables the step without a warning. A fallback that is not a map,
     * that parseFallback rejects with null, or that throws during parsing all produce the same
     * warning and a disabled step.
     */
    private Step resolveFallback(Map<?, ?> section, String id, String displayNameKey, String descriptionKey, String hintKey, String trigger, Material icon, List<String> rewards, String rewardMessageKey) {
        Object fallbackObj = section.get("fallback");
        if (fallbackObj == null) {
            return Step.disabled(id, displayNameKey, descriptionKey, hintKey, trigger, icon);
        }
        if (!(fallbackObj instanceof Map<?, ?> fallbackSection)) {
            plugin.getLogger().warning("Step " + id + " has invalid fallback configuration. Disabling step.");
            return Step.disabled(id, displayNameKey, descriptionKey, hintKey, trigger, icon);
        }
        try {
            Step fallback = parseFallback(fallbackSection, id, displayNameKey, descriptionKey, hintKey, icon, rewards, rewardMessageKey);
            if (fallback == null) {
                plugin.getLogger().warning("Step " + id + " has invalid fallback configuration. Disabling step.");
                return Step.disabled(id, displayNameKey, descriptionKey, hintKey, trigger, icon);
            }
            return fallback;
        } catch (Exception e) {
            plugin.getLogger().warning("Step " + id + " has invalid fallback configuration. Disabling step.");
            return Step.disabled(id, displayNameKey, descriptionKey, hintKey, trigger, icon);
        }
    }

    /**
     * The defaults are the outer step's already resolved values, so a fallback that sets only a
     * trigger keeps the original name, hint, icon and rewards. Only command, trade, sale, claim,
     * home and place are accepted here; region, item, unknown and missing triggers give null.
     */
    private Step parseFallback(Map<?, ?> section, String id, String defaultNameKey, String defaultDescKey, String defaultHintKey, Material defaultIcon, List<String> defaultRewards, String defaultRewardMessageKey) {
        String displayNameKey = optional(section, "display-name-key", defaultNameKey);
        String descriptionKey = optional(section, "description-key", defaultDescKey);
        String hintKey = optional(section, "hint-key", defaultHintKey);
        // This checks presence rather than value, so a "rewards" key whose value is null yields an
        // empty list instead of the outer rewards.
        List<String> rewards = section.containsKey("rewards") ? parseRewards(section.get("rewards"), id) : defaultRewards;
        String rewardMessageKey = optional(section, "reward-message-key", optional(section, "reward-message", defaultRewardMessageKey));
        Material icon = defaultIcon;
        // A bad icon rejects the whole fallback, unlike icon(), which substitutes BOOK.
        if (section.containsKey("icon")) {
            Object iconObj = section.get("icon");
            if (!(iconObj instanceof String s) || s.isBlank()) return null;
            Material parsed = Material.matchMaterial(s.trim());
            if (parsed == null || !parsed.isItem()) return null;
            icon = parsed;
        }
        String trigger = optional(section, "trigger", "").toLowerCase(Locale.ROOT);
        return switch (trigger) {
            case "command" -> {
                Object cmdObj = section.get("command");
                if (!(cmdObj instanceof String s) || s.isBlank()) {
                    yield null;
                }
                // The command is stored trimmed, as in parseCommand.
                yield new Step(id, displayNameKey, descriptionKey, hintKey, trigger, icon, true, s.trim(), null, null, 0, 0.0, null, rewards, rewardMessageKey);
            }
            case "trade" -> new Step(id, displayNameKey, descriptionKey, hintKey, trigger, icon, true, "", null, null, 0, 0.0, null, rewards, rewardMessageKey);
            // Follows parseSale's rules but returns null instead of logging. A fallback of type
            // sale still needs the economy link, so a sale step with a sale fallback fails when
            // that link is missing.
            case "sale" -> {
                if (!vault.isAvailable()) yield null;
                Object gainObj = section.get("min-gain");
                double minGain = 1.0;
                if (gainObj instanceof Number n) minGain = n.doubleValue();
                else if (gainObj instanceof String s) {
                    try {
                        minGain = Double.parseDouble(s.trim());
                    } catch (NumberFormatException e) {
                        yield null;
                    }
                }
                // A parsed "-5" or "0" is rejected here, as is a numeric 0.
                if (minGain <= 0) yield null;
                yield new Step(id, displayNameKey, descriptionKey, hintKey, trigger, icon, true, "", null, null, 0, minGain, null, rewards, rewardMessageKey);
            }
            // A claim fallback is usable only when the claim link is present; otherwise the
            // fallback is rejected.
            case "claim" -> claim.isAvailable() ? new Step(id, displayNameKey, descriptionKey, hintKey, trigger, icon, true, "", null, null, 0, 0.0, null, rewards, rewardMessageKey) : null;
            case "home" -> new Step(id, displayNameKey, descriptionKey, hintKey, trigger, icon, true, "", null, null, 0, 0.0, null, rewards, rewardMessageKey);
            // A missing material means a chest, as in parsePlace.
            case "place" -> {
                Material mat = parsePlaceMaterial(section.get("material"));
                if (mat == null) {
                    yield null;
                }
                yield new Step(id, displayNameKey, descriptionKey, hintKey, trigger, icon, true, "", null, null, 0, 0.0, mat, rewards, rewardMessageKey);
            }
            default -> null;
        };
    }

    /**
     * The command must be a non-blank string and is stored trimmed, so " spawn " becomes "spawn".
     */
    private Step parseCommand(Map<?, ?> section, String id, String displayNameKey, String descriptionKey, String hintKey, String trigger, Material icon, List<String> rewards, String rewardMessageKey) {
        Object commandObj = section.get("command");
        if (!(commandObj instanceof String command) || command.isBlank()) {
            plugin.getLogger().warning("Step " + id + " has invalid command parameter. Disabling step.");
            return Step.disabled(id, displayNameKey, descriptionKey, hintKey, trigger, icon);
        }
        return new Step(id, displayNameKey, descriptionKey, hintKey, trigger, icon, true, command.trim(), null, null, 0, 0.0, null, rewards, rewardMessageKey);
    }

    /**
     * Both corners must be three-element coordinate lists and the world a non-blank string. The
     * corners are normalised per axis, so min [10, 64, -5] with max [0, 70, 5] gives x 0..10, y
     * 64..70, z -5..5.
     */
    private Step parseRegion(Map<?, ?> section, String id, String displayNameKey, String descriptionKey, String hintKey, String trigger, Material icon, List<String> rewards, String rewardMessageKey) {
        Object worldObj = section.get("world");
        List<Integer> min = coordinates(section.get("min"));
        List<Integer> max = coordinates(section.get("max"));
        if (!(worldObj instanceof String world) || world.isBlank() || min == null || max == null) {
            plugin.getLogger().warning("Step " + id + " has invalid region parameters. Disabling step.");
            return Step.disabled(id, displayNameKey, descriptionKey, hintKey, trigger, icon);
        }
        return new Step(id, displayNameKey, descriptionKey, hintKey, trigger, icon, true, "", new Step.RegionBounds(world.trim(), Math.min(min.get(0), max.get(0)), Math.min(min.get(1), max.get(1)), Math.min(min.get(2), max.get(2)), Math.max(min.get(0), max.get(0)), Math.max(min.get(1), max.get(1)), Math.max(min.get(2), max.get(2))), null, 0, 0.0, null, rewards, rewardMessageKey);
    }

    /**
     * The material must match an obtainable item. The amount must be a numeric value, not a
     * string, and intValue truncates it, so 2.7 becomes 2 and 0.5 becomes 0, which is rejected.
     */
    private Step parseItem(Map<?, ?> section, String id, String displayNameKey, String descriptionKey, String hintKey, String trigger, Material icon, List<String> rewards, String rewardMessageKey) {
        Material material = section.get("material") instanceof String materialValue ? Material.matchMaterial(materialValue.trim()) : null;
        int amount = section.get("amount") instanceof Number number ? number.intValue() : 0;
        if (material == null || !material.isItem() || amount < 1) {
            plugin.getLogger().warning("Step " + id + " has invalid item parameters. Disabling step.");
            return Step.disabled(id, displayNameKey, descriptionKey, hintKey, trigger, icon);
        }
        return new Step(id, displayNameKey, descriptionKey, hintKey, trigger, icon, true, "", null, material, amount, 0.0, null, rewards, rewardMessageKey);
    }

    /**
     * Checks only the block material; a missing material means a chest.
     */
    private Step parsePlace(Map<?, ?> section, String id, String displayNameKey, String descriptionKey, String hintKey, String trigger, Material icon, List<String> rewards, String rewardMessageKey) {
        Material material = parsePlaceMaterial(section.get("material"));
        if (material == null) {
            plugin.getLogger().warning("Step " + id + " has invalid place parameters. Disabling step.");
            return Step.disabled(id, displayNameKey, descriptionKey, hintKey, trigger, icon);
        }
        return new Step(id, displayNameKey, descriptionKey, hintKey, trigger, icon, true, "", null, null, 0, 0.0, material, rewards, rewardMessageKey);
    }

    /**
     * The economy link is checked again here and the step is disabled without a warning if it is
     * missing. A min-gain that is absent or neither a number nor a string keeps the default of
     * 1.0; a string is trimmed and parsed, so " 2.5 " gives 2.5.
     */
    private Step parseSale(Map<?, ?> section, String id, String displayNameKey, String descriptionKey, String hintKey, String trigger, Material icon, List<String> rewards, String rewardMessageKey) {
        if (!vault.isAvailable()) {
            return Step.disabled(id, displayNameKey, descriptionKey, hintKey, trigger, icon);
        }
        Object gainObj = section.get("min-gain");
        double minGain = 1.0;
        if (gainObj instanceof Number n) {
            minGain = n.doubleValue();
        } else if (gainObj instanceof String s) {
            try {
                minGain = Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                plugin.getLogger().warning("Step " + id + " has invalid min-gain: " + s + ". Disabling step.");
                return Step.disabled(id, displayNameKey, descriptionKey, hintKey, trigger, icon);
            }
        }
        if (minGain <= 0) {
            plugin.getLogger().warning("Step " + id + " min-gain must be greater than zero. Disabling step.");
            return Step.disabled(id, displayNameKey, descriptionKey, hintKey, trigger, icon);
        }
        return new Step(id, displayNameKey, descriptionKey, hintKey, trigger, icon, true, "", null, null, 0, minGain, null, rewards, rewardMessageKey);
    }

    /**
     * A null value gives an empty list without a warning. A value that is not a list, or a list
     * with any entry that is not a string, logs a warning and drops all rewards rather than
     * keeping the valid entries. Entries are kept as written, without trimming or blank checks.
     */
    List<String> parseRewards(Object rawRewards, String sourceId) {
        if (rawRewards == null) return List.of();
        if (!(rawRewards instanceof List<?> list)) {
            plugin.getLogger().warning("Invalid rewards for " + sourceId + ": must be a list.");
            return List.of();
        }
        List<String> rewards = new ArrayList<>();
        for (Object e : list) {
            if (e instanceof String s) rewards.add(s);
            else {
                plugin.getLogger().warning("Invalid rewards for " + sourceId + ": entries must be strings.");
                return List.of();
            }
        }
        // The result is an unmodifiable copy, so callers cannot change the parsed rewards.
        return List.copyOf(rewards);
    }

    /**
     * Accepts exactly three entries, each either a number, truncated by intValue, or a string
     * parsed as an integer after trimming. A string such as "1.5" therefore fails, and any bad
     * entry makes the whole list null.
     */
    private List<Integer> coordinates(Object raw) {
        if (!(raw instanceof List<?> list) || list.size() != 3) {
            return null;
        }
        List<Integer> values = new ArrayList<>(3);
        for (Object value : list) {
            if (value instanceof Number n) {
                values.add(n.intValue());
            } else if (value instanceof String s) {
                try {
                    values.add(Integer.parseInt(s.trim()));
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return values;
    }

    /**
     * A missing icon quietly becomes a book. A non-string, blank or unknown value, or one that is
     * not an item, logs a warning and also becomes a book, so the step is never disabled over its
     * icon.
     */
    private Material icon(Map<?, ?> section, String id) {
        Object iconObj = section.get("icon");
        if (iconObj == null) return Material.BOOK;
        if (!(iconObj instanceof String s) || s.isBlank()) {
            plugin.getLogger().warning("Invalid icon for step " + id + ": " + iconObj + ". Using BOOK.");
            return Material.BOOK;
        }
        Material parsed = Material.matchMaterial(s.trim());
        if (parsed == null || !parsed.isItem()) {
            plugin.getLogger().warning("Invalid icon for step " + id + ": " + s + ". Using BOOK.");
            return Material.BOOK;
        }
        return parsed;
    }

    /**
     * Only a non-blank string counts as set and is returned trimmed; numbers, lists and blank
     * strings all give the fallback, so an "icon-like" value of 5 under a text key is ignored.
     */
    private String optional(Map<?, ?> section, String key, String fallback) {
        Object value = section.get(key);
        return value instanceof String s && !s.isBlank() ? s.trim() : fallback;
    }

    /**
     * Null means a chest, but a non-string, blank or unknown name gives null. The material must be
     * placeable as a block, while icons and item steps require an item.
     */
    private Material parsePlaceMaterial(Object rawMaterial) {
        if (rawMaterial == null) {
            return Material.CHEST;
        }
        if (!(rawMaterial instanceof String value) || value.isBlank()) {
            return null;
        }
        Material parsed = Material.matchMaterial(value.trim());
        if (parsed == null || !parsed.isBlock()) {
            return null;
        }
        return parsed;
    }
}
