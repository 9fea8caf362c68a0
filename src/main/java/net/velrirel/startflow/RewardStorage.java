/*
 * Persists reward claims, daily streaks, playtime totals and rule acceptance in SQL tables through
 * Database. Each method wraps its statements in db.supply or db.run and returns a
 * CompletableFuture, and most writes run inside db.transaction. Claims use INSERT OR IGNORE, so an
 * insert that conflicts with an existing row affects zero rows, which is read as "already
 * claimed". Daily claims return the previous record, which rollbackDailyClaim uses to put the row
 * back, but only when nothing has changed it since.
 */
package net.velrirel.startflow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

final class RewardStorage {
    private final Database db;

    RewardStorage(Database db) { this.db = db; }

    /**
     * Returns true only when a new row went in, and false when the insert was ignored.
     */
    CompletableFuture<Boolean> claimReward(UUID uuid, String key) {
        return db.supply(() -> db.transaction(() -> {
            try (PreparedStatement s = db.connection().prepareStatement("INSERT OR IGNORE INTO rewards(uuid, key) VALUES(?, ?)")) {
                s.setString(1, uuid.toString());
                s.setString(2, key);
                return s.executeUpdate() == 1;
            }
        }));
    }

    /**
     * With no row, the result has streak 0, best 0 and a null last day.
     */
    CompletableFuture<Storage.DailyRecord> getDaily(UUID uuid) {
        return db.supply(() -> {
            try (PreparedStatement s = db.connection().prepareStatement("SELECT last_day, streak, best FROM daily WHERE uuid = ?")) {
                s.setString(1, uuid.toString());
                try (ResultSet rs = s.executeQuery()) {
                    if (rs.next()) return new Storage.DailyRecord(rs.getInt("streak"), rs.getInt("best"), rs.getString("last_day"));
                    return new Storage.DailyRecord(0, 0, null);
                }
            }
        });
    }

    /**
     * today must be an ISO date string for LocalDate.parse; other text makes the future fail.
     * Example: with resetAfterDays 2, a last claim two days earlier gives oldStreak + 1, and three
     * days earlier resets the streak to 1. best only grows.
     */
    CompletableFuture<Storage.DailyClaim> claimDaily(UUID uuid, String today, int resetAfterDays) {
        return db.supply(() -> db.transaction(() -> {
            LocalDate current = LocalDate.parse(today);
            try (PreparedStatement select = db.connection().prepareStatement("SELECT last_day, streak, best FROM daily WHERE uuid = ?")) {
                select.setString(1, uuid.toString());
                try (ResultSet rs = select.executeQuery()) {
                    if (rs.next()) {
                        String lastDayRaw = rs.getString("last_day");
                        int oldStreak = rs.getInt("streak");
                        int oldBest = rs.getInt("best");
                        Storage.DailyRecord previous = new Storage.DailyRecord(oldStreak, oldBest, lastDayRaw);
                        LocalDate last = LocalDate.parse(lastDayRaw);
                        // A claim on the same day, or one dated after today, returns the stored
                        // values unchanged with claimed false.
                        if (last.isEqual(current) || last.isAfter(current)) {
                            return new Storage.DailyClaim(oldStreak, oldBest, false, previous);
                        }
                        long daysBetween = ChronoUnit.DAYS.between(last, current);
                        int newStreak = daysBetween <= resetAfterDays ? oldStreak + 1 : 1;
                        int newBest = Math.max(oldBest, newStreak);
                        // Matching on the old last_day makes this a compare-and-set. If another
                        // claim moved the row after the select, zero rows change and the old
                        // values are returned unclaimed.
                        try (PreparedStatement update = db.connection().prepareStatement("UPDATE daily SET last_day = ?, streak = ?, best = ? WHERE uuid = ? AND last_day = ?")) {
                            update.setString(1, today);
                            update.setInt(2, newStreak);
                            update.setInt(3, newBest);
                            update.setString(4, uuid.toString());
                            update.setString(5, lastDayRaw);
                            if (update.executeUpdate() == 1) {
                                return new Storage.DailyClaim(newStreak, newBest, true, previous);
                            }
                            return new Storage.DailyClaim(oldStreak, oldBest, false, previous);
                        }
                    }
                }
            }

            // With no row yet, the first claim starts at streak 1 and best 1. Its empty previous
            // record tells rollback to delete the row.
            try (PreparedStatement insert = db.connection().prepareStatement("INSERT OR IGNORE INTO daily(uuid, last_day, streak, best) VALUES(?, ?, 1, 1)")) {
                insert.setString(1, uuid.toString());
                insert.setString(2, today);
                if (insert.executeUpdate() == 1) {
                    return new Storage.DailyClaim(1, 1, true, new Storage.DailyRecord(0, 0, null));
                }
            }
            // An ignored insert means another call created the row first, so the row is re-read
            // and reported as not claimed.
            try (PreparedStatement select = db.connection().prepareStatement("SELECT last_day, streak, best FROM daily WHERE uuid = ?")) {
                select.setString(1, uuid.toString());
                try (ResultSet rs = select.executeQuery()) {
                    if (rs.next()) {
                        return new Storage.DailyClaim(rs.getInt("streak"), rs.getInt("best"), false,
                                new Storage.DailyRecord(rs.getInt("streak"), rs.getInt("best"), rs.getString("last_day")));
                    }
                }
            }
            // This is reached only when no row can be found even after the ignored insert.
            return new Storage.DailyClaim(0, 0, false, new Storage.DailyRecord(0, 0, null));
        }));
    }

    /**
     * Acts only while the row still holds today's date and this claim's streak and best; otherwise
     * nothing changes. A claim that created the row deletes it, and any other claim restores the
     * previous values.
     */
    CompletableFuture<Void> rollbackDailyClaim(UUID uuid, String today, Storage.DailyClaim claim) {
        return db.run(() -> db.transaction(() -> {
            Storage.DailyRecord previous = claim.previous();
            if (previous.lastDay() == null) {
                try (PreparedStatement delete = db.connection().prepareStatement(
                        "DELETE FROM daily WHERE uuid = ? AND last_day = ? AND streak = ? AND best = ?")) {
                    delete.setString(1, uuid.toString());
                    delete.setString(2, today);
                    delete.setInt(3, claim.streak());
                    delete.setInt(4, claim.best());
                    delete.executeUpdate();
                }
            } else {
                try (PreparedStatement update = db.connection().prepareStatement(
                        "UPDATE daily SET last_day = ?, streak = ?, best = ? WHERE uuid = ? AND last_day = ? AND streak = ? AND best = ?")) {
                    update.setString(1, previous.lastDay());
                    update.setInt(2, previous.streak());
                    update.setInt(3, previous.best());
                    update.setString(4, uuid.toString());
                    update.setString(5, today);
                    update.setInt(6, claim.streak());
                    update.setInt(7, claim.best());
                    update.executeUpdate();
                }
            }
            return null;
        }));
    }

    /**
     * Drops the whole streak row, so the next claimDaily starts again at 1.
     */
    CompletableFuture<Void> resetDaily(UUID uuid) {
        return db.run(() -> db.transaction(() -> {
            try (PreparedStatement s = db.connection().prepareStatement("DELETE FROM daily WHERE uuid = ?")) {
                s.setString(1, uuid.toString());
                s.executeUpdate();
            }
            return null;
        }));
    }

    /**
     * A missing row reads as 0 seconds.
     */
    CompletableFuture<Long> getPlayTime(UUID uuid) {
        return db.supply(() -> {
            try (PreparedStatement s = db.connection().prepareStatement("SELECT seconds FROM playtime WHERE uuid = ?")) {
                s.setString(1, uuid.toString());
                try (ResultSet rs = s.executeQuery()) {
                    return rs.next() ? rs.getLong("seconds") : 0L;
                }
            }
        });
    }

    /**
     * INSERT OR REPLACE overwrites the stored total with the given seconds; it does not add to it.
     */
    CompletableFuture<Void> savePlayTime(UUID uuid, long seconds) {
        return db.run(() -> db.transaction(() -> {
            try (PreparedStatement s = db.connection().prepareStatement("INSERT OR REPLACE INTO playtime(uuid, seconds) VALUES(?, ?)")) {
                s.setString(1, uuid.toString());
                s.setLong(2, seconds);
                s.executeUpdate();
            }
            return null;
        }));
    }

    /**
     * A null or empty snapshot returns an already completed future without touching the database.
     * Otherwise every entry is written in one batch inside one transaction.
     */
    CompletableFuture<Void> saveAllPlayTime(Map<UUID, Long> snapshot) {
        if (snapshot == null || snapshot.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        return db.run(() -> db.transaction(() -> {
            try (PreparedStatement s = db.connection().prepareStatement("INSERT OR REPLACE INTO playtime(uuid, seconds) VALUES(?, ?)")) {
                for (Map.Entry<UUID, Long> entry : snapshot.entrySet()) {
                    s.setString(1, entry.getKey().toString());
                    s.setLong(2, entry.getValue());
                    s.addBatch();
                }
                s.executeBatch();
            }
            return null;
        }));
    }

    /**
     * Clears the total and every reward claim whose key starts with "playtime:", so those rewards
     * can be claimed again.
     */
    CompletableFuture<Void> resetPlayTime(UUID uuid) {
        return db.run(() -> db.transaction(() -> {
            try (PreparedStatement s = db.connection().prepareStatement("DELETE FROM playtime WHERE uuid = ?");
                 PreparedStatement rewards = db.connection().prepareStatement("DELETE FROM rewards WHERE uuid = ? AND key LIKE 'playtime:%'")) {
                s.setString(1, uuid.toString());
                s.executeUpdate();
                rewards.setString(1, uuid.toString());
                rewards.executeUpdate();
            }
            return null;
        }));
    }

    /**
     * True when any acceptance row exists for the uuid.
     */
    CompletableFuture<Boolean> hasAcceptedRules(UUID uuid) {
        return db.supply(() -> {
            try (PreparedStatement s = db.connection().prepareStatement("SELECT 1 FROM rules_accepted WHERE uuid = ?")) {
                s.setString(1, uuid.toString());
                try (ResultSet rs = s.executeQuery()) { return rs.next(); }
            }
        });
    }

    /**
     * Stores the acceptance time in epoch milliseconds; returns true only on the first acceptance.
     */
    CompletableFuture<Boolean> acceptRules(UUID uuid) {
        return db.supply(() -> db.transaction(() -> {
            try (PreparedStatement s = db.connection().prepareStatement("INSERT OR IGNORE INTO rules_accepted(uuid, time) VALUES(?, ?)")) {
                s.setString(1, uuid.toString());
                s.setLong(2, Instant.now().toEpochMilli());
                return s.executeUpdate() == 1;
            }
        }));
    }

    /**
     * Removing the 'rules' claim along with the acceptance lets the rules reward be granted again
     * after a new acceptance.
     */
    CompletableFuture<Void> resetRules(UUID uuid) {
        return db.run(() -> db.transaction(() -> {
            try (PreparedStatement s = db.connection().prepareStatement("DELETE FROM rules_accepted WHERE uuid = ?");
                 PreparedStatement rewards = db.connection().prepareStatement("DELETE FROM rewards WHERE uuid = ? AND key = 'rules'")) {
                s.setString(1, uuid.toString());
                s.executeUpdate();
                rewards.setString(1, uuid.toString());
                rewards.executeUpdate();
            }
            return null;
        }));
    }

    /**
     * Deletes only the 'kit' claim, leaving the player's other claims in place.
     */
    CompletableFuture<Void> resetKit(UUID uuid) {
        return db.run(() -> db.transaction(() -> {
            try (PreparedStatement s = db.connection().prepareStatement("DELETE FROM rewards WHERE uuid = ? AND key = 'kit'")) {
                s.setString(1, uuid.toString());
                s.executeUpdate();
            }
            return null;
        }));
    }
}
