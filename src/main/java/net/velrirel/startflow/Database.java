/*
 * Owns one SQLite connection that is used from a single daemon worker thread. run and supply queue
 * work on that thread as futures and wrap checked exceptions in CompletionException. initialize
 * connects and brings the schema up to version 6. transaction commits or rolls back a batch and
 * then restores auto-commit. ensurePlayer, completedSteps and transaction have no threading of
 * their own, so callers keep to the one thread by invoking them inside run or supply. close queues
 * the connection close behind pending work, then waits up to 10 seconds.
 */
package net.velrirel.startflow;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final class Database {
    private final Path path;
    private final ExecutorService executor;
    /**
     * Set only by connect on the worker thread; null until initialize has run.
     */
    private Connection connection;

    Database(Path path) {
        this.path = path;
        // One thread runs every statement in submission order, so the shared connection is never
        // used concurrently; as a daemon thread it does not keep the JVM alive.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "StartFlow-SQLite");
            thread.setDaemon(true);
            return thread;
        });
    }

    CompletableFuture<Void> initialize() {
        return run(() -> {
            connect();
            migrate();
        });
    }

    /**
     * Exposes the raw connection, which is null before initialize completes.
     */
    Connection connection() {
        return connection;
    }

    void close() {
        // The close is queued rather than done inline, so statements already submitted finish
        // first. shutdown then refuses new work, and the wait is capped at 10 seconds; an
        // interrupt ends the wait early and restores the thread's interrupt flag.
        executor.execute(() -> {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ignored) {
                }
            }
        });
        executor.shutdown();
        try {
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * uuid is the primary key, so only the first call stores first_join; later calls for the same
     * player change nothing.
     */
    void ensurePlayer(UUID uuid) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT OR IGNORE INTO players(uuid, first_join) VALUES(?, ?)")) {
            statement.setString(1, uuid.toString());
            statement.setLong(2, Instant.now().toEpochMilli());
            statement.executeUpdate();
        }
    }

    /**
     * An unknown player yields an empty set, not an error.
     */
    Set<String> completedSteps(UUID uuid) throws SQLException {
        Set<String> result = new HashSet<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT step FROM progress WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet set = statement.executeQuery()) {
                while (set.next()) {
                    result.add(set.getString("step"));
                }
            }
        }
        return result;
    }

    /**
     * Checked exceptions are wrapped in CompletionException, so the future completes exceptionally
     * with the original exception as its cause.
     */
    CompletableFuture<Void> run(DatabaseAction action) {
        return CompletableFuture.runAsync(() -> {
            try {
                action.run();
            } catch (Exception exception) {
                throw new CompletionException(exception);
            }
        }, executor);
    }

    <T> CompletableFuture<T> supply(DatabaseQuery<T> action) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return action.get();
            } catch (Exception exception) {
                throw new CompletionException(exception);
            }
        }, executor);
    }

    <T> T transaction(DatabaseQuery<T> action) throws Exception {
        // Whatever mode the connection was in is restored in the finally block, whether the batch
        // committed or was rolled back and rethrown.
        boolean previous = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            T result = action.get();
            connection.commit();
            return result;
        } catch (Exception exception) {
            connection.rollback();
            throw exception;
        } finally {
            connection.setAutoCommit(previous);
        }
    }

    /**
     * Does nothing if a connection is already open. It creates the parent folders first, because
     * SQLite does not create missing directories for a new database file. The driver class is
     * loaded explicitly before the connection is opened.
     */
    private void connect() throws Exception {
        if (connection != null && !connection.isClosed()) {
            return;
        }
        Files.createDirectories(path.getParent());
        Class.forName("org.sqlite.JDBC");
        connection = DriverManager.getConnection("jdbc:sqlite:" + path.toAbsolutePath());
        try (Statement statement = connection.createStatement()) {
            // Makes SQLite wait up to 5000 ms for a lock held elsewhere before a statement fails
            // as busy.
            statement.execute("PRAGMA busy_timeout = 5000");
        }
    }

    /**
     * Each version step runs in its own transaction and inserts its version number in that same
     * transaction. A step's changes and its version row therefore commit together, and on the next
     * start migration resumes at the first version not yet recorded. The version is re-read before
     * every step.
     */
    private void migrate() throws Exception {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS schema_version (version INTEGER PRIMARY KEY)");
        }
        if (schemaVersion() < 1) {
            transaction(() -> {
                try (Statement statement = connection.createStatement()) {
                    statement.execute("CREATE TABLE IF NOT EXISTS players (uuid TEXT PRIMARY KEY, first_join INTEGER NOT NULL, started INTEGER, completed INTEGER, skipped INTEGER)");
                    statement.execute("CREATE TABLE IF NOT EXISTS progress (uuid TEXT NOT NULL, step TEXT NOT NULL, time INTEGER NOT NULL, PRIMARY KEY(uuid, step))");
                    statement.execute("CREATE TABLE IF NOT EXISTS rewards (uuid TEXT NOT NULL, key TEXT NOT NULL, PRIMARY KEY(uuid, key))");
                    statement.execute("CREATE TABLE IF NOT EXISTS sessions (uuid TEXT NOT NULL, day TEXT NOT NULL, PRIMARY KEY(uuid, day))");
                    statement.execute("CREATE TABLE IF NOT EXISTS events (uuid TEXT NOT NULL, step TEXT, event TEXT NOT NULL, time INTEGER NOT NULL)");
                    statement.execute("INSERT INTO schema_version(version) VALUES(1)");
                }
                return null;
            });
        }
        if (schemaVersion() < 2) {
            transaction(() -> {
                try (Statement statement = connection.createStatement()) {
                    // Plain ADD COLUMN would fail if the column already existed; this step runs
                    // only once because its version row commits with it.
                    statement.execute("ALTER TABLE players ADD COLUMN welcomed INTEGER");
                    statement.execute("INSERT INTO schema_version(version) VALUES(2)");
                }
                return null;
            });
        }
        if (schemaVersion() < 3) {
            transaction(() -> {
                try (Statement statement = connection.createStatement()) {
                    boolean exists = false;
                    boolean hasKey = false;
                    try (ResultSet columns = statement.executeQuery("PRAGMA table_info(rewards)")) {
                        while (columns.next()) {
                            exists = true;
                            if ("key".equalsIgnoreCase(columns.getString("name"))) {
                                hasKey = true;
                            }
                        }
                    }
                    if (!exists) {
                        statement.execute("CREATE TABLE rewards (uuid TEXT NOT NULL, key TEXT NOT NULL, PRIMARY KEY(uuid, key))");
                    } else if (!hasKey) {
                        statement.execute("CREATE TABLE rewards_new (uuid TEXT NOT NULL, key TEXT NOT NULL, PRIMARY KEY(uuid, key))");
                        statement.execute("INSERT OR IGNORE INTO rewards_new(uuid, key) SELECT uuid, reward_id FROM rewards");
                        statement.execute("DROP TABLE rewards");
                        statement.execute("ALTER TABLE rewards_new RENAME TO rewards");
                    }
                    statement.execute("INSERT INTO schema_version(version) VALUES(3)");
                }
                return null;
            });
        }
        if (schemaVersion() < 4) {
            transaction(() -> {
                try (Statement statement = connection.createStatement()) {
                    statement.execute("CREATE TABLE IF NOT EXISTS daily (uuid TEXT PRIMARY KEY, last_day TEXT NOT NULL, streak INTEGER NOT NULL, best INTEGER NOT NULL)");
                    statement.execute("INSERT INTO schema_version(version) VALUES(4)");
                }
                return null;
            });
        }
        if (schemaVersion() < 5) {
            transaction(() -> {
                try (Statement statement = connection.createStatement()) {
                    statement.execute("CREATE TABLE IF NOT EXISTS playtime (uuid TEXT PRIMARY KEY, seconds INTEGER NOT NULL)");
                    statement.execute("INSERT INTO schema_version(version) VALUES(5)");
                }
                return null;
            });
        }
        if (schemaVersion() < 6) {
            transaction(() -> {
                try (Statement statement = connection.createStatement()) {
                    statement.execute("CREATE TABLE IF NOT EXISTS rules_accepted (uuid TEXT PRIMARY KEY, time INTEGER NOT NULL)");
                    statement.execute("INSERT INTO schema_version(version) VALUES(6)");
                }
                return null;
            });
        }
    }

    /**
     * On an empty table, MAX returns one row holding NULL, which getInt reads as 0, so a fresh
     * database runs all six steps.
     */
    private int schemaVersion() throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet set = statement.executeQuery("SELECT MAX(version) AS version FROM schema_version")) {
            return set.next() ? set.getInt("version") : 0;
        }
    }

    /**
     * Lets lambdas throw checked exceptions such as SQLException, which Runnable cannot.
     */
    @FunctionalInterface
    interface DatabaseAction {
        void run() throws Exception;
    }

    /**
     * Supplier counterpart of DatabaseAction, used by supply and transaction to return a value.
     */
    @FunctionalInterface
    interface DatabaseQuery<T> {
        T get() throws Exception;
    }
}
