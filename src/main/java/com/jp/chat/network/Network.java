/*
 * Carries JSON envelopes between servers over a chosen transport, MySQL polling or Redis, and
 * routes received ones to handlers registered per channel. Each envelope holds a random
 * per-instance origin id, the server name, the channel and a data object; the instance's own
 * echoes are dropped by origin id, and the rest reach the handlers on the main thread. With player
 * tracking on, a heartbeat publishes the local player list every few seconds, and received lists
 * are stamped with their arrival time so lookups skip servers that went quiet. Tracking has to be
 * set before start, which rereads config and can be called again to restart.
 */
package com.jp.chat.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Cross-server messenger over MySQL polling or Redis.
 *
 * <p>A plugin opts in through its own {@code network} config section:
 * <pre>
 * network:
 *   enabled: true
 *   server-name: lobby-1
 *   messenger: MYSQL            # MYSQL or REDIS
 *   mysql-poll-ms: 1000
 *   redis:                      # only read when messenger is REDIS
 *     host: localhost
 *     port: 6379
 *     password: ""
 *     channel: jp
 * </pre>
 *
 * <p>Messages travel as JSON envelopes carrying origin, server name, channel and data;
 * handlers are registered per channel.
 */
public final class Network {

    /** Source of MySQL connections for the SQL transport. */
    public interface Connections {
        /** A valid connection to the shared database. */
        Connection get() throws SQLException;

        /** Returns a connection to the caller; a no-op if it is reused forever. */
        void release(Connection connection);
    }

    /** One received network message. */
    public record Message(String server, String channel, JsonObject data) { }

    /**
     * Transports carry raw strings only; building and reading envelopes stays in this class.
     */
    interface Transport {
        /** Starts delivering received payloads to {@code receiver}. */
        void start(Consumer<String> receiver) throws Exception;

        /** Sends a payload to every server (including this one; the receiver filters its own). */
        void publish(String payload);

        void stop();
    }

    private final JavaPlugin plugin;
    private final String table;
    private final Connections connections;
    /**
     * A channel can have several handlers, each run in registration order.
     */
    private final Map<String, List<Consumer<Message>>> handlers = new ConcurrentHashMap<>();
    /**
     * Server name to lower-cased player names, each with the local time in milliseconds their list
     * arrived; every new list replaces that server's whole map.
     */
    private final Map<String, Map<String, Long>> playersByServer = new ConcurrentHashMap<>();
    /**
     * Eight characters of a random UUID, distinct per instance, so echoes are recognised even if
     * two servers share a server-name.
     */
    private final String origin = UUID.randomUUID().toString().substring(0, 8);

    private Transport transport;
    private BukkitTask heartbeat;

    private String serverName = "server";
    private boolean trackPlayers;

    public Network(JavaPlugin plugin, String table, Connections connections) {
        this.plugin = plugin;
        this.table = table;
        this.connections = connections;
    }

    public boolean enabled() {
        return transport != null;
    }

    public String serverName() {
        return serverName;
    }

    /**
     * Publishes the local server's player list on the heartbeat so {@link #serverOf} and
     * {@link #remotePlayers()} answer across the whole network. Call before {@link #start()}.
     */
    public void trackPlayers(boolean track) {
        this.trackPlayers = track;
    }

    /** Runs {@code handler} on the main thread for a channel this network delivers. */
    public void on(String channel, Consumer<Message> handler) {
        handlers.computeIfAbsent(channel, key -> new ArrayList<>()).add(handler);
    }

    // -- lifecycle ------------------------------------------------------------

    /** Reads config and brings the network up from scratch. */
    public void start() {
        // Stopping first makes start work as a reload: the old transport, heartbeat and player
        // lists are gone before config is reread. When disabled, transport stays null and
        // enabled() is false.
        stop();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("network");
        if (section == null || !section.getBoolean("enabled", false)) {
            return;
        }
        serverName = section.getString("server-name", "server");
        String type = section.getString("messenger", "MYSQL").toUpperCase(Locale.ROOT);
        try {
            if (type.equals("REDIS")) {
                // The plugin name is appended so several plugins can share one base channel: with
                // the default jp and a plugin named JPChat the channel is "jp:jpchat".
                transport = new RedisTransport(
                        section.getString("redis.host", "localhost"),
                        section.getInt("redis.port", 6379),
                        section.getString("redis.password", ""),
                        section.getString("redis.channel", "jp") + ":" + plugin.getName().toLowerCase(Locale.ROOT));
            } else if (connections == null) {
                plugin.getLogger().warning("network.messenger is MYSQL but this plugin is not using MySQL."
                        + " Use REDIS or switch storage to MYSQL.");
                return;
            } else {
                // The poll interval is at least 200 ms: 50 becomes 200, while the default 1000
                // stays.
                transport = new SqlTransport(plugin, table, connections,
                        Math.max(200, section.getInt("mysql-poll-ms", 1000)));
            }
            transport.start(this::receive);
            plugin.getLogger().info("Network on as \"" + serverName + "\" through " + type + ".");
        } catch (Throwable throwable) {
            plugin.getLogger().warning("Could not start the network (" + type + "): " + throwable.getMessage());
            transport = null;
            return;
        }
        if (trackPlayers) {
            // Heartbeat: keeps this server's player list fresh on the other servers
            heartbeat = Bukkit.getScheduler().runTaskTimer(plugin, this::sendPlayers, 20L, 100L);
        }
    }

    public void stop() {
        if (heartbeat != null) {
            heartbeat.cancel();
            heartbeat = null;
        }
        if (transport != null) {
            // This goes out before transport.stop, since publish does nothing once the transport
            // is gone.
            if (trackPlayers) {
                // Announce a clean shutdown so peers drop this server's players immediately
                JsonObject empty = new JsonObject();
                empty.addProperty("names", "");
                publish("players", empty);
            }
            transport.stop();
            transport = null;
        }
        // Cleared so serverOf and remotePlayers find nothing while stopped.
        playersByServer.clear();
    }

    // -- messaging ------------------------------------------------------------

    /** Publishes a message to the same channel on every server of the network. */
    public void publish(String channel, JsonObject data) {
        // The field is read once, so a concurrent stop cannot null it between the check and the
        // call.
        Transport current = transport;
        if (current == null) {
            return;
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("o", origin);
        envelope.addProperty("s", serverName);
        envelope.addProperty("c", channel);
        envelope.add("d", data);
        current.publish(envelope.toString());
    }

    private void receive(String payload) {
        JsonObject envelope;
        try {
            envelope = JsonParser.parseString(payload).getAsJsonObject();
        } catch (RuntimeException exception) {
            return; // Not ours or corrupted
        }
        // Only the origin id is compared, so another instance using the same server name is still
        // delivered.
        if (origin.equals(envelope.get("o").getAsString())) {
            return; // Our own publish echoed back
        }
        Message message = new Message(
                envelope.get("s").getAsString(),
                envelope.get("c").getAsString(),
                envelope.getAsJsonObject("d"));
        // Parsing runs on the transport's calling thread, handlers on the main thread. The players
        // channel updates tracking before its own handlers run, and a failing handler is logged
        // without stopping the others.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (message.channel().equals("players")) {
                updatePlayers(message);
            }
            for (Consumer<Message> handler : handlers.getOrDefault(message.channel(), List.of())) {
                try {
                    handler.accept(message);
                } catch (RuntimeException exception) {
                    plugin.getLogger().warning("Network message '" + message.channel()
                            + "' failed: " + exception.getMessage());
                }
            }
        });
    }

    // -- player tracking ------------------------------------------------------

    private void sendPlayers() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        JsonObject data = new JsonObject();
        // Names are comma-joined, such as "Steve,Alex"; an empty server sends "", the same as the
        // shutdown notice.
        data.addProperty("names", String.join(",", names));
        publish("players", data);
    }

    private void updatePlayers(Message message) {
        Map<String, Long> names = new ConcurrentHashMap<>();
        long now = System.currentTimeMillis();
        // Blank pieces are skipped, so "" gives an empty map. Every name gets the same arrival
        // time, so "Steve,Alex" yields steve and alex both stamped now.
        for (String name : message.data().get("names").getAsString().split(",")) {
            if (!name.isBlank()) {
                names.put(name.toLowerCase(Locale.ROOT), now);
            }
        }
        playersByServer.put(message.server(), names);
    }

    /** Player entries older than this (in milliseconds) count as gone. */
    private static final long STALE = 20_000L;

    /** The server currently running {@code name}, or null if nobody by that name is known. */
    public String serverOf(String name) {
        long now = System.currentTimeMillis();
        // Lookup ignores case because names are stored lower-cased; an entry exactly 20000 ms old
        // already counts as gone.
        String lower = name.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Map<String, Long>> entry : playersByServer.entrySet()) {
            Long seen = entry.getValue().get(lower);
            if (seen != null && now - seen < STALE) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Every fresh foreign player on the network. */
    public List<String> remotePlayers() {
        List<String> names = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Names come back lower-cased, and a name listed by two servers appears twice.
        for (Map<String, Long> players : playersByServer.values()) {
            players.forEach((name, seen) -> {
                if (now - seen < STALE) {
                    names.add(name);
                }
            });
        }
        return names;
    }
}
