package net.velrirel.startflow;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** The plugin's storage: guide progress, sessions and reports here, rewards in {@link RewardStorage}. */
final class Storage {
    private final Database db;
    private final RewardStorage rewards;

    record DailyRecord(int streak, int best, String lastDay) {
    }

    record DailyClaim(int streak, int best, boolean granted, DailyRecord previous) {
    }

    record Report(int players, int started, int completed, int skipped, Map<String, Integer> stepCompletions) {
    }

    Storage(Path path) {
        this.db = new Database(path);
        this.rewards = new RewardStorage(db);
    }

    CompletableFuture<Void> initialize() {
        return db.initialize();
    }

    void close() {
        db.close();
    }

    CompletableFuture<ProgressService.Progress> getProgress(UUID uuid) {
        return db.supply(() -> {
            try (PreparedStatement s = prepare("SELECT skipped FROM players WHERE uuid = ?", uuid.toString());
                 ResultSet rs = s.executeQuery()) {
                boolean skipped = rs.next() && rs.getObject("skipped") != null;
                return new ProgressService.Progress(Set.copyOf(db.completedSteps(uuid)), skipped);
            }
        });
    }

    /** True when the step was newly recorded; marks the guide started/completed as it goes. */
    CompletableFuture<Boolean> completeStep(UUID uuid, String step, Set<String> enabledIds) {
        return db.supply(() -> db.transaction(() -> {
            db.ensurePlayer(uuid);
            long now = System.currentTimeMillis();
            if (update("INSERT OR IGNORE INTO progress(uuid, step, time) VALUES(?, ?, ?)", uuid.toString(), step, now) == 0) {
                return false;
            }
            update("UPDATE players SET started = ? WHERE uuid = ? AND started IS NULL", now, uuid.toString());
            if (!enabledIds.isEmpty() && db.completedSteps(uuid).containsAll(enabledIds)) {
                update("UPDATE players SET completed = ? WHERE uuid = ? AND completed IS NULL", now, uuid.toString());
            }
            return true;
        }));
    }

    CompletableFuture<Void> skip(UUID uuid) {
        return db.run(() -> db.transaction(() -> {
            db.ensurePlayer(uuid);
            return update("UPDATE players SET skipped = ? WHERE uuid = ? AND skipped IS NULL",
                    System.currentTimeMillis(), uuid.toString());
        }));
    }

    /** Clears the guide; rewards rows stay, so step rewards are not granted twice. */
    CompletableFuture<Void> reset(UUID uuid) {
        return db.run(() -> db.transaction(() -> {
            update("DELETE FROM progress WHERE uuid = ?", uuid.toString());
            return update("UPDATE players SET started = NULL, completed = NULL, skipped = NULL WHERE uuid = ?", uuid.toString());
        }));
    }

    CompletableFuture<Void> resetStep(UUID uuid, String step) {
        return db.run(() -> db.transaction(() -> {
            update("DELETE FROM progress WHERE uuid = ? AND step = ?", uuid.toString(), step);
            return update("UPDATE players SET completed = NULL WHERE uuid = ?", uuid.toString());
        }));
    }

    /** Records today's session; true only the first time a player is welcomed (when enabled). */
    CompletableFuture<Boolean> recordJoinAndClaimWelcome(UUID uuid, String day, boolean enabled) {
        return db.supply(() -> db.transaction(() -> {
            db.ensurePlayer(uuid);
            update("INSERT OR IGNORE INTO sessions(uuid, day) VALUES(?, ?)", uuid.toString(), day);
            return enabled && update("UPDATE players SET welcomed = ? WHERE uuid = ? AND welcomed IS NULL",
                    System.currentTimeMillis(), uuid.toString()) == 1;
        }));
    }

    CompletableFuture<Report> report() {
        return db.supply(() -> {
            Map<String, Integer> steps = new LinkedHashMap<>();
            try (PreparedStatement s = prepare("SELECT step, COUNT(*) FROM progress GROUP BY step ORDER BY step");
                 ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    steps.put(rs.getString(1), rs.getInt(2));
                }
            }
            try (PreparedStatement s = prepare("SELECT COUNT(*), COUNT(started), COUNT(completed), COUNT(skipped) FROM players");
                 ResultSet rs = s.executeQuery()) {
                rs.next();
                return new Report(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4), steps);
            }
        });
    }

    CompletableFuture<Boolean> claimReward(UUID uuid, String key) {
        return rewards.claimReward(uuid, key);
    }

    CompletableFuture<DailyRecord> getDaily(UUID uuid) {
        return rewards.getDaily(uuid);
    }

    CompletableFuture<DailyClaim> claimDaily(UUID uuid, String today, int resetAfterDays) {
        return rewards.claimDaily(uuid, today, resetAfterDays);
    }

    CompletableFuture<Void> rollbackDailyClaim(UUID uuid, String today, DailyClaim claim) {
        return rewards.rollbackDailyClaim(uuid, today, claim);
    }

    CompletableFuture<Void> resetDaily(UUID uuid) {
        return rewards.resetDaily(uuid);
    }

    CompletableFuture<Long> getPlayTime(UUID uuid) {
        return rewards.getPlayTime(uuid);
    }

    CompletableFuture<Void> savePlayTime(UUID uuid, long seconds) {
        return rewards.savePlayTime(uuid, seconds);
    }

    CompletableFuture<Void> saveAllPlayTime(Map<UUID, Long> snapshot) {
        return rewards.saveAllPlayTime(snapshot);
    }

    CompletableFuture<Void> resetPlayTime(UUID uuid) {
        return rewards.resetPlayTime(uuid);
    }

    CompletableFuture<Boolean> hasAcceptedRules(UUID uuid) {
        return rewards.hasAcceptedRules(uuid);
    }

    CompletableFuture<Boolean> acceptRules(UUID uuid) {
        return rewards.acceptRules(uuid);
    }

    CompletableFuture<Void> resetRules(UUID uuid) {
        return rewards.resetRules(uuid);
    }

    CompletableFuture<Void> resetKit(UUID uuid) {
        return rewards.resetKit(uuid);
    }

    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement statement = db.connection().prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    private int update(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(sql, values)) {
            return statement.executeUpdate();
        }
    }
}
