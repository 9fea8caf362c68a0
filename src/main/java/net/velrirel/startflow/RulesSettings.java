/*
 * Carries the rule gate's settings as one immutable record.
 */
package net.velrirel.startflow;

import java.util.List;
import java.util.Map;

record RulesSettings(
    boolean enabled,
    List<String> linesKeys,
    boolean restrict,
    List<String> acceptRewardCommands,
    List<String> lines,
    Map<String, List<String>> linesByLanguage
) {
    /**
     * Default: gate off, no restriction, four message keys as rule text, no rewards.
     */
    RulesSettings() {
        this(false, List.of("rules.line.1", "rules.line.2", "rules.line.3", "rules.line.4"), false, List.of(), List.of(), Map.of());
    }
}
