package net.velrirel.startflow;

/**
 * Optional Startflow join/quit announcements. Disabled by default, and each
 * message only applies when its key actually has text in the default-language
 * message file.
 */
record MessageFeatureSettings(boolean enabled,
        boolean firstJoinBroadcast,
        String firstJoin,
        String join,
        String quit) {

    /**
     * Matches the parser's defaults: the feature is off, and the first-join broadcast is on once
     * the feature is enabled.
     */
    MessageFeatureSettings() {
        this(false, true, "join.first.message", "join.player.message", "quit.player.message");
    }
}
