/*
 * Playtime configuration: on/off flag, AFK limit in seconds and milestone list, defaulting to
 * disabled, 120 seconds and no milestones.
 */
package net.velrirel.startflow;

import java.util.List;

/**
 * Playtime settings.
 */
record PlayTimeSettings(boolean enabled, int afkAfterSeconds, List<Milestone> milestones) {

    PlayTimeSettings() {
        this(false, 120, List.of());
    }

    record Milestone(String id, double hours, long requiredSeconds, List<String> commands, String messageKey) {

        Milestone(String id, double hours, List<String> commands, String messageKey) {
            // Required seconds are derived by rounding: 1.5 hours gives 5400.
            this(id, hours, Math.round(hours * 3600.0), commands, messageKey);
        }
    }
}
