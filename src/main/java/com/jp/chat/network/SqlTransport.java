/*
 * Carries chat payloads between servers through a shared SQL table that acts as a message log.
 * start creates the table if needed and records the highest existing id. A single scheduled reader
 * thread then polls for rows above that id, passes each payload to the receiver and advances the
 * id. A single writer thread inserts published payloads with a creation timestamp. The reader also
 * deletes rows older than two minutes about once a minute, so the table stays small. Connections
 * are always borrowed from the shared Network.Connections and handed back with release in a
 * finally block.
 */
package com.jp.chat.network;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * SQL-table transport. Servers poll the table for rows newer than the last one they have
 * seen and stale rows are pruned every minute.
 */
final class SqlTransport implements Network.Transport {

    private final JavaPlugin plugin;
    private final String table;
    private final Network.Connections connections;
    private final long pollMs;

    private ScheduledExecutorService poller;
    private ExecutorService writer;
    /**
     * Volatile because start sets it on the caller's thread and the reader thread reads and
     * advances it afterwards.
     */
    private volatile long lastId;
    /**
     * Read and written only on the reader thread, which runs one poll at a time; it starts at
     * zero, so the first poll also prunes.
     */
    private long lastCleanup;

    SqlTransport(JavaPlugin plugin, String table, Network.Connections connections, long pollMs) {
        this.plugin = plugin;
        this.table = table;
        this.connections = connections;
        this.pollMs = pollMs;
    }

    @Override
    public void start(Consumer<String> receiver) throws SQLException {
        // If table creation or the max-id query throws, start fails before the executors exist.
        // Publish then drops messages instead of queuing them.
        Connection connection = connections.get();
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + table
                    + " (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, payload MEDIUMTEXT NOT NULL,"
                    + " created BIGINT NOT NULL, INDEX idx_created (created))");
            // Start after the newest row already present, so a fresh server does not replay history.
            try (ResultSet result = statement.executeQuery("SELECT COALESCE(MAX(id), 0) FROM " + table)) {
                // COALESCE turns the NULL max of an empty table into 0, so polling starts from id
                // 0.
                lastId = result.next() ? result.getLong(1) : 0L;
            }
        } finally {
            connections.release(connection);
        }

        // A single writer thread keeps inserts in call order. scheduleWithFixedDelay waits pollMs
        // after each poll finishes, so two polls never overlap; with pollMs 500 the first poll
        // runs half a second after start.
        writer = Executors.newSingleThreadExecutor(runnable -> thread(runnable, "writer"));
        poller = Executors.newSingleThreadScheduledExecutor(runnable -> thread(runnable, "reader"));
        poller.scheduleWithFixedDelay(() -> poll(receiver), pollMs, pollMs, TimeUnit.MILLISECONDS);
    }

    private Thread thread(Runnable runnable, String role) {
        Thread thread = new Thread(runnable, plugin.getName() + "-network-" + role);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Each poll reads at most 500 rows in id order. A burst of 1200 new rows is delivered over
     * three polls. lastId is advanced row by row, so the next poll resumes right after the last
     * delivered row.
     */
    private void poll(Consumer<String> receiver) {
        Connection connection = null;
        try {
            connection = connections.get();
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT id, payload FROM " + table + " WHERE id > ? ORDER BY id LIMIT 500")) {
                select.setLong(1, lastId);
                try (ResultSet result = select.executeQuery()) {
                    while (result.next()) {
                        lastId = result.getLong(1);
                        receiver.accept(result.getString(2));
                    }
                }
            }
            long now = System.currentTimeMillis();
            // The prune runs on the first poll and then only after more than 60 seconds have
            // passed. At now = 200000 it deletes rows with created below 80000.
            if (now - lastCleanup > 60_000L) {
                lastCleanup = now;
                try (PreparedStatement delete = connection.prepareStatement(
                        "DELETE FROM " + table + " WHERE created < ?")) {
                    delete.setLong(1, now - 120_000L);
                    delete.executeUpdate();
                }
            }
        } catch (SQLException exception) {
            // Read failures are logged only at fine level, and the next scheduled poll retries
            // from the same lastId.
            plugin.getLogger().fine("Network read failed: " + exception.getMessage());
        } finally {
            if (connection != null) {
                connections.release(connection);
            }
        }
    }

    @Override
    public void publish(String raw) {
        // Copied to a local so the null and shutdown checks and the execute call all use the same
        // executor. Messages published before start or after stop are silently dropped.
        ExecutorService currentWriter = writer; // null before start
        if (currentWriter == null || currentWriter.isShutdown()) {
            return;
        }
        currentWriter.execute(() -> {
            Connection connection = null;
            try {
                connection = connections.get();
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO " + table + " (payload, created) VALUES (?, ?)")) {
                    insert.setString(1, raw);
                    // The timestamp comes from the sending server's clock and is what the reader's
                    // two-minute prune compares against.
                    insert.setLong(2, System.currentTimeMillis());
                    insert.executeUpdate();
                }
            } catch (SQLException exception) {
                plugin.getLogger().warning("Network message could not be sent: " + exception.getMessage());
            } finally {
                if (connection != null) {
                    connections.release(connection);
                }
            }
        });
    }

    @Override
    public void stop() {
        if (poller != null) {
            // shutdownNow interrupts a poll in progress. The writer gets an orderly shutdown and
            // up to three seconds to finish queued inserts, so recent messages are still written.
            poller.shutdownNow();
        }
        if (writer != null) {
            writer.shutdown();
            try {
                writer.awaitTermination(3, TimeUnit.SECONDS);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag so the caller can still see that it was interrupted.
                Thread.currentThread().interrupt();
            }
        }
    }
}
