/*
 * Answers PlaceholderAPI requests under the startflow identifier. Guide progress is computed over
 * the enabled steps of the current settings, and streak and playtime parameters are forwarded to
 * DailyReward and PlayTime. When an online player has nothing cached, the matching service is
 * asked to load their data; offline players trigger no load. Text values come from Messages in the
 * player's language, or the default language when the player is offline.
 */
package net.velrirel.startflow;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI integration ({@code %startflow_<param>%}) exposing a
 * player's guide progress.
 */
final class Placeholders extends PlaceholderExpansion {

    private final StartFlowPlugin plugin;
    private final ProgressService progress;
    private final DailyReward dailyReward;
    private final PlayTime playTime;
    private final Messages messages;
    /**
     * Read on every request, so reloaded settings change totals without re-registering the
     * expansion.
     */
    private final GuideSettingsLoader settings;

    Placeholders(StartFlowPlugin plugin, ProgressService progress, DailyReward dailyReward,
                 PlayTime playTime, Messages messages, GuideSettingsLoader settings) {
        this.plugin = plugin;
        this.progress = progress;
        this.dailyReward = dailyReward;
        this.playTime = playTime;
        this.messages = messages;
        this.settings = settings;
    }

    /** Keep the expansion loaded across PlaceholderAPI reloads. */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String getIdentifier() {
        return "startflow";
    }

    @Override
    public String getAuthor() {
        return "Example Author";
    }

    @Override
    public String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public String onRequest(OfflinePlayer offlinePlayer, String params) {
        if (offlinePlayer == null || params == null) {
            return "";
        }
        UUID uuid = offlinePlayer.getUniqueId();
        Player online = offlinePlayer.getPlayer();
        // The snapshot is read before load is called and is not re-read afterwards, so a player
        // with nothing cached is answered from an empty Progress on this call.
        ProgressService.Progress cached = progress.cached(uuid);
        if (cached == null && online != null) {
            progress.load(uuid);
        }
        ProgressService.Progress data = cached != null ? cached : new ProgressService.Progress(Set.of(), false);
        // Only enabled steps count: a completed step that is now disabled adds to neither done nor
        // total.
        List<Step> enabledSteps = settings.settings().steps().stream().filter(Step::enabled).toList();
        int total = enabledSteps.size();
        int done = (int) enabledSteps.stream().filter(step -> data.completedSteps().contains(step.id())).count();
        // Rounded percentage: 2 of 3 steps gives 66.67 and so 67, and 1 of 3 gives 33. Zero
        // enabled steps gives 0 instead of dividing by zero.
        int percent = total == 0 ? 0 : Math.min(100, Math.round(done * 100f / total));
        // With no enabled steps the guide is never reported complete.
        boolean complete = total > 0 && done >= total;
        // online is null for offline players, and language then returns the default language.
        String language = messages.language(online);
        // Params are matched ignoring case.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "progress" -> done + "/" + total;
            case "progress_percent" -> String.valueOf(percent);
            case "step" -> {
                // A skipped guide shows the completed text even if steps remain.
                if (complete || data.skipped()) {
                    yield messages.text(language, "placeholder-step-completed");
                }
                // Otherwise, the first enabled step in config order that is not yet completed.
                Step current = null;
                for (Step step : enabledSteps) {
                    if (!data.completedSteps().contains(step.id())) {
                        current = step;
                        break;
                    }
                }
                yield current == null
                        ? messages.text(language, "placeholder-step-completed")
                        : messages.text(language, current.displayNameKey());
            }
            case "completed" -> messages.text(language, complete ? "placeholder-completed-yes" : "placeholder-completed-no");
            case "bar" -> {
                int width = 10;
                // Filled cells are the rounded share of ten: 2 of 3 gives 6.67, so 7 filled and 3
                // empty. The result is MiniMessage markup, not rendered text.
                int filled = total == 0 ? 0 : Math.min(width, Math.round(width * (float) done / total));
                StringBuilder bar = new StringBuilder();
                bar.append("<green>");
                for (int i = 0; i < filled; i++) {
                    bar.append('▰');
                }
                bar.append("</green><dark_gray>");
                for (int i = filled; i < width; i++) {
                    bar.append('▱');
                }
                bar.append("</dark_gray>");
                yield bar.toString();
            }
            // Daily reward streak; data is loaded for online players not yet cached.
            case "streak" -> {
                if (online != null && dailyReward.cached(uuid) == null) {
                    dailyReward.load(uuid);
                }
                yield String.valueOf(dailyReward.streak(uuid));
            }
            case "best_streak" -> {
                if (online != null && dailyReward.cached(uuid) == null) {
                    dailyReward.load(uuid);
                }
                yield String.valueOf(dailyReward.bestStreak(uuid));
            }
            case "playtime" -> {
                if (online != null && playTime.cached(uuid) == null) {
                    playTime.load(uuid);
                }
                yield playTime.formatted(uuid, language);
            }
            case "playtime_hours" -> {
                if (online != null && playTime.cached(uuid) == null) {
                    playTime.load(uuid);
                }
                yield playTime.formattedHours(uuid);
            }
            case "next_milestone" -> {
                if (online != null && playTime.cached(uuid) == null) {
                    playTime.load(uuid);
                }
                yield playTime.nextMilestoneId(uuid, language);
            }
            // Unknown params return null, unlike the empty string returned for a missing player or
            // params.
            default -> null;
        };
    }
}
