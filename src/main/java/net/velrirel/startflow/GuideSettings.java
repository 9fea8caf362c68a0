package net.velrirel.startflow;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The immutable snapshot of config.yml, built by {@link GuideSettingsParser}. */
record GuideSettings(
    String defaultLanguage,
    boolean effects,
    boolean welcome,
    DailyRewardSettings dailyReward,
    PlayTimeSettings playTime,
    RulesSettings rules,
    StarterKitSettings starterKit,
    MessageFeatureSettings joinMessages,
    List<String> completionRewards,
    String completionRewardMessageKey,
    List<Step> steps
) {
    /** Settings used before the first load. */
    static GuideSettings defaults() {
        return new GuideSettings("tr", true, true, new DailyRewardSettings(), new PlayTimeSettings(),
                new RulesSettings(), new StarterKitSettings(), new MessageFeatureSettings(),
                List.of(), "reward.completion.message", List.of());
    }

    Step step(String id) {
        for (Step step : steps) {
            if (step.id().equalsIgnoreCase(id)) {
                return step;
            }
        }
        return null;
    }

    /** Every step id, in config order. */
    Set<String> stepIds() {
        Set<String> ids = new LinkedHashSet<>();
        steps.forEach(step -> ids.add(step.id()));
        return Collections.unmodifiableSet(ids);
    }

    /** Enabled step ids, in config order. */
    Set<String> enabledStepIds() {
        Set<String> ids = new LinkedHashSet<>();
        steps.stream().filter(Step::enabled).forEach(step -> ids.add(step.id()));
        return Collections.unmodifiableSet(ids);
    }
}
