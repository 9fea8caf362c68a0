/*
 * Turns the loaded plugin configuration into a GuideSettings value. It reads the language, each
 * feature section (daily reward, playtime reward, rules, starter kit, join messages), then the
 * completion rewards and the step list. Each feature section has its own private method. Reward
 * command lists and per-step fields go to StepParser, while this class applies defaults, replaces
 * out-of-range numbers and caps list sizes. Steps, playtime milestones and kit items with a bad
 * id, hours value or material are logged and skipped so the rest still loads. Lists and maps are
 * wrapped with List.copyOf or Map.copyOf before they go into the settings records.
 */
package net.velrirel.startflow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Parses the plugin {@code config.yml} into the immutable {@link GuideSettings}
 * snapshot.
 */
final class GuideSettingsParser {

    /**
     * Used only for its logger, to report skipped entries.
     */
    private final StartFlowPlugin plugin;
    /**
     * Every reward command list in the config goes through parseRewards, with its config path as
     * the second argument; steps are built through buildStep.
     */
    private final StepParser stepParser;

    GuideSettingsParser(StartFlowPlugin plugin, StepParser stepParser) {
        this.plugin = plugin;
        this.stepParser = stepParser;
    }

    /**
     * Reads the full guide configuration. An unsupported language falls back
     * to {@code tr}; malformed or duplicate step ids are skipped with a warning
     * rather than failing the whole load.
     */
    GuideSettings parse(FileConfiguration config) {
        // The value is lowercased before the check, so "EN" becomes "en"; anything outside
        // Messages.LANGUAGES, such as "fr", becomes "tr".
        String defaultLanguage = config.getString("default-language", "tr").toLowerCase(Locale.ROOT);
        if (!Messages.LANGUAGES.contains(defaultLanguage)) {
            defaultLanguage = "tr";
        }

        DailyRewardSettings dailyReward = parseDailyReward(config);
        PlayTimeSettings playTimeReward = parsePlayTimeReward(config);
        RulesSettings rules = parseRules(config);
        StarterKitSettings starterKit = parseStarterKit(config);
        MessageFeatureSettings joinMessages = parseJoinMessages(config);

        List<String> completionRewards = stepParser.parseRewards(config.get("completion-rewards"), "completion-rewards");
        String completionRewardMessageKey = config.getString("completion-reward-message-key", "reward.completion.message");
        // A key that is present but blank falls back to the same default as a missing key.
        if (completionRewardMessageKey == null || completionRewardMessageKey.isBlank()) {
            completionRewardMessageKey = "reward.completion.message";
        }

        List<Map<?, ?>> rawSteps = config.getMapList("steps");
        // With no steps configured, the settings are returned with an empty step list; every other
        // field is read exactly as on the full path below.
        if (rawSteps.isEmpty()) {
            return new GuideSettings(
                    defaultLanguage,
                    config.getBoolean("effects", true),
                    config.getBoolean("welcome", true),
                    dailyReward,
                    playTimeReward,
                    rules,
                    starterKit,
                    joinMessages,
                    completionRewards,
                    completionRewardMessageKey,
                    List.of());
        }

        // Ids accepted so far; the first entry with a given id wins, and later duplicates are
        // skipped with a warning.
        Set<String> ids = new HashSet<>();
        List<Step> steps = new ArrayList<>();
        for (Map<?, ?> raw : rawSteps) {
            // Caps the guide at nine steps, counting only accepted ones: with ten entries where
            // the second is invalid, entries 1 and 3 to 10 are kept.
            if (steps.size() >= 9) {
                break;
            }
            Object rawId = raw.get("id");
            // An id must be a String of lowercase letters, digits, underscores or hyphens, so a
            // bare YAML number like 5 or a value like "Intro" fails. ids.add runs last, so only
            // well-formed ids are recorded.
            if (!(rawId instanceof String id) || !id.matches("[a-z0-9_-]+") || !ids.add(id)) {
                plugin.getLogger().warning("Skipping step with invalid or duplicate id: " + rawId);
                continue;
            }
            // Fields other than the id are read by StepParser.buildStep.
            steps.add(stepParser.buildStep(raw, id));
        }

        return new GuideSettings(
                defaultLanguage,
                config.getBoolean("effects", true),
                config.getBoolean("welcome", true),
                dailyReward,
                playTimeReward,
                rules,
                starterKit,
                joinMessages,
                completionRewards,
                completionRewardMessageKey,
                List.copyOf(steps));
    }

    private DailyRewardSettings parseDailyReward(FileConfiguration config) {
        boolean enabled = config.getBoolean("daily-reward.enabled", false);
        // A reset period below one day, such as 0 or -3, is replaced by the default of 2.
        int resetAfterDays = config.getInt("daily-reward.reset-after-days", 2);
        if (resetAfterDays < 1) {
            resetAfterDays = 2;
        }
        String messageKey = config.getString("daily-reward.message-key", "daily.reward.message");
        if (messageKey == null || messageKey.isBlank()) {
            messageKey = "daily.reward.message";
        }

        String milestoneMessageKey = config.getString("daily-reward.milestone-message-key", "daily.milestone.message");
        if (milestoneMessageKey == null || milestoneMessageKey.isBlank()) {
            milestoneMessageKey = "daily.milestone.message";
        }

        List<String> commands = stepParser.parseRewards(config.get("daily-reward.commands"), "daily-reward.commands");

        Map<Integer, List<String>> milestones = new HashMap<>();
        // Milestone keys are day numbers mapped to reward commands: "7" is kept, "0" or "-1" are
        // dropped without a warning, and "week" fails parseInt and is logged.
        ConfigurationSection milestonesSection = config.getConfigurationSection("daily-reward.milestones");
        if (milestonesSection != null) {
            for (String key : milestonesSection.getKeys(false)) {
                try {
                    int day = Integer.parseInt(key);
                    if (day <= 0) {
                        continue;
                    }
                    List<String> milestoneCommands = stepParser.parseRewards(
                            milestonesSection.get(key), "daily-reward.milestones." + key);
                    // A milestone whose command list parses empty is left out of the map.
                    if (!milestoneCommands.isEmpty()) {
                        milestones.put(day, milestoneCommands);
                    }
                } catch (NumberFormatException invalid) {
                    plugin.getLogger().warning("Invalid milestone day in config: " + key);
                }
            }
        }
        return new DailyRewardSettings(enabled, resetAfterDays, messageKey,
                milestoneMessageKey, commands, Map.copyOf(milestones));
    }

    private PlayTimeSettings parsePlayTimeReward(FileConfiguration config) {
        boolean enabled = config.getBoolean("playtime-reward.enabled", false);
        // Values below ten seconds, such as 5, revert to 120 rather than being raised to 10.
        int afkAfterSeconds = config.getInt("playtime-reward.afk-after-seconds", 120);
        if (afkAfterSeconds < 10) {
            afkAfterSeconds = 120;
        }
        List<Map<?, ?>> rawMilestones = config.getMapList("playtime-reward.milestones");
        if (rawMilestones.isEmpty()) {
            return new PlayTimeSettings(enabled, afkAfterSeconds, List.of());
        }

        Set<String> ids = new HashSet<>();
        List<PlayTimeSettings.Milestone> milestones = new ArrayList<>();
        for (Map<?, ?> raw : rawMilestones) {
            // At most twelve accepted milestones are kept; skipped entries do not count toward the
            // cap.
            if (milestones.size() >= 12) {
                break;
            }
            Object rawId = raw.get("id");
            if (!(rawId instanceof String id) || !id.matches("[a-z0-9_-]+") || !ids.add(id)) {
                plugin.getLogger().warning("Skipping playtime milestone with invalid or duplicate id: " + rawId);
                continue;
            }
            Object rawHours = raw.get("hours");
            // -1 marks the hours as unusable. It stays when the value is absent, of another type
            // or an unparseable string, and the check below then drops the milestone.
            double hours = -1.0d;
            if (rawHours instanceof Number number) {
                hours = number.doubleValue();
            } else if (rawHours instanceof String text) {
                try {
                    // A quoted value such as "1.5" parses to 1.5 hours.
                    hours = Double.parseDouble(text);
                } catch (NumberFormatException ignored) {
                    // Invalid number keeps the milestone out below.
                }
            }
            // Zero and negative hours are rejected along with the unusable case.
            if (hours <= 0.0d) {
                plugin.getLogger().warning("Skipping playtime milestone with invalid hours: " + rawHours);
                continue;
            }
            List<String> commands = stepParser.parseRewards(
                    raw.get("commands"), "playtime-reward.milestones." + id);
            // A missing or blank message key is stored as null.
            String messageKey = raw.get("message-key") instanceof String key && !key.isBlank() ? key : null;
            milestones.add(new PlayTimeSettings.Milestone(id, hours, commands, messageKey));
        }
        // Sorted ascending by requiredSeconds, so the result no longer follows config order.
        // List.sort is stable, so ties keep their config order.
        milestones.sort(Comparator.comparingLong(PlayTimeSettings.Milestone::requiredSeconds));
        return new PlayTimeSettings(enabled, afkAfterSeconds, List.copyOf(milestones));
    }

    private RulesSettings parseRules(FileConfiguration config) {
        boolean enabled = config.getBoolean("rules.enabled", false);
        boolean restrict = config.getBoolean("rules.restrict", false);
        List<String> linesKeys = config.getStringList("rules.lines-keys");
        // An empty or missing list of line keys falls back to the four default rules.line keys.
        if (linesKeys.isEmpty()) {
            linesKeys = List.of("rules.line.1", "rules.line.2", "rules.line.3", "rules.line.4");
        }
        List<String> rewardCommands = stepParser.parseRewards(
                config.get("rules.accept-reward-commands"), "rules.accept-reward-commands");
        // Literal rule lines, with blank entries removed.
        List<String> lines = config.getStringList("rules.lines").stream()
                .filter(line -> !line.isBlank())
                .toList();
        Map<String, List<String>> linesByLanguage = new HashMap<>();
        ConfigurationSection byLanguage = config.getConfigurationSection("rules.lines-by-language");

        if (byLanguage != null) {
            // Language keys are lowercased, so "EN" and "en" both land under "en" and the later
            // one in iteration order replaces the earlier. A language whose list is empty after
            // blanks are removed is omitted.
            for (String language : byLanguage.getKeys(false)) {
                List<String> localized = byLanguage.getStringList(language).stream()
                        .filter(line -> !line.isBlank())
                        .toList();
                if (!localized.isEmpty()) {
                    linesByLanguage.put(language.toLowerCase(Locale.ROOT), localized);
                }
            }
        }
        return new RulesSettings(enabled, linesKeys,
                restrict, rewardCommands, lines, Map.copyOf(linesByLanguage));
    }

    private StarterKitSettings parseStarterKit(FileConfiguration config) {
        boolean enabled = config.getBoolean("starter-kit.enabled", false);
        String giveOn = config.getString("starter-kit.give-on", "first-join");
        // Any value other than rules-accept (compared ignoring case) becomes first-join, so a typo
        // such as "rules_accept" gives the kit on first join. A matching value keeps its
        // configured case.
        if (!"rules-accept".equalsIgnoreCase(giveOn)) {
            giveOn = "first-join";
        }
        String messageKey = config.getString("starter-kit.message-key", "starter-kit.message");
        if (messageKey == null || messageKey.isBlank()) {
            messageKey = "starter-kit.message";
        }
        List<Map<?, ?>> rawItems = config.getMapList("starter-kit.items");
        List<StarterKitSettings.KitItem> items = new ArrayList<>();
        for (Map<?, ?> raw : rawItems) {
            // The kit holds at most 27 items, counting only items that were added.
            if (items.size() >= 27) {
                break;
            }
            Object rawMaterial = raw.get("material");
            // The material name is kept as text; only a non-String or blank value is rejected
            // here.
            if (!(rawMaterial instanceof String materialName) || materialName.isBlank()) {
                plugin.getLogger().warning("Skipping kit item without valid material: " + rawMaterial);
                continue;
            }
            // Amount defaults to 1 and is raised to at least 1. For example, 0 or -4 becomes 1,
            // and a number 2.7 truncates to 2 through intValue. A string "2.7" fails parseInt and
            // keeps 1.
            int amount = 1;
            Object rawAmount = raw.get("amount");
            if (rawAmount instanceof Number number) {
                amount = Math.max(1, number.intValue());
            } else if (rawAmount instanceof String text) {
                try {
                    amount = Math.max(1, Integer.parseInt(text));
                } catch (NumberFormatException ignored) {
                    // Bad amount falls back to 1 rather than dropping the item.
                }
            }
            Map<String, String> names = parseKitNames(raw.get("name"));
            Map<String, List<String>> lores = parseKitLores(raw.get("lore"));
            items.add(new StarterKitSettings.KitItem(materialName, amount, names, lores));
        }
        return new StarterKitSettings(enabled, giveOn, messageKey, List.copyOf(items));
    }

    /** Names: a single string (under {@code *}) or a per-language map. */
    private static Map<String, String> parseKitNames(Object raw) {
        // A blank string, missing value or other type yields an empty map. Map keys are
        // lowercased, so colliding keys keep the later one in iteration order.
        Map<String, String> names = new HashMap<>();
        if (raw instanceof String text && !text.isBlank()) {
            names.put(StarterKitSettings.KitItem.ANY, text);
        } else if (raw instanceof Map<?, ?> byLanguage) {
            for (Map.Entry<?, ?> entry : byLanguage.entrySet()) {
                if (entry.getKey() != null && entry.getValue() instanceof String value && !value.isBlank()) {
                    names.put(entry.getKey().toString().toLowerCase(Locale.ROOT), value);
                }
            }
        }
        return Map.copyOf(names);
    }

    /** Lores: a list of lines (under {@code *}) or a per-language map of lists. */
    private static Map<String, List<String>> parseKitLores(Object raw) {
        // A bare list goes under ANY; from a map, only entries whose value is a list are kept. An
        // empty list still produces an entry with no lines.
        Map<String, List<String>> lores = new HashMap<>();
        if (raw instanceof List<?> lines) {
            lores.put(StarterKitSettings.KitItem.ANY, kitLines(lines));
        } else if (raw instanceof Map<?, ?> byLanguage) {
            for (Map.Entry<?, ?> entry : byLanguage.entrySet()) {
                if (entry.getKey() != null && entry.getValue() instanceof List<?> entryLines) {
                    lores.put(entry.getKey().toString().toLowerCase(Locale.ROOT), kitLines(entryLines));
                }
            }
        }
        return Map.copyOf(lores);
    }

    private static List<String> kitLines(List<?> lines) {
        List<String> result = new ArrayList<>();
        for (Object line : lines) {
            if (line != null) {
                result.add(line.toString());
            }
        }
        return List.copyOf(result);
    }

    private MessageFeatureSettings parseJoinMessages(FileConfiguration config) {
        // Keys are passed through without blank checks; JoinMessages skips null or blank keys, and
        // keys with no text, when it uses them.
        boolean enabled = config.getBoolean("join-messages.enabled", false);
        boolean firstJoinBroadcast = config.getBoolean("join-messages.first-join-broadcast", true);
        String firstJoin = config.getString("join-messages.first-join", "join.first.message");
        String join = config.getString("join-messages.join", "join.player.message");
        String quit = config.getString("join-messages.quit", "quit.player.message");
        return new MessageFeatureSettings(enabled, firstJoinBroadcast, firstJoin, join, quit);
    }
}
