/*
 * Bridges this plugin's chat features to the shared Network messenger: it supplies a single lazily
 * opened MySQL connection, registers one handler per channel, and turns outgoing chat, broadcasts,
 * join and quit notices and private messages into JSON payloads. Every server receives every
 * message, and the receiving side decides locally whether it applies, for instance only the server
 * holding a private-message target delivers it. Ignore lists and message toggles are checked on
 * the receiving server, and refusals travel back on their own channel to the sender's server.
 * Received handlers run on the main thread because Network dispatches them there.
 */
package com.jp.chat.network;

import com.google.gson.JsonObject;
import com.jp.chat.JPChat;
import com.jp.chat.data.PlayerDataStore;
import com.jp.chat.util.Sounds;
import com.jp.chat.util.Text;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Cross-server chat, global broadcasts and (optionally) join/quit plus private messages. */
public final class ChatNetwork {

    private final JPChat plugin;
    private final Network network;
    /** Network-wide /r targets per player. */
    private final Map<UUID, String> remotePartner = new ConcurrentHashMap<>();

    /**
     * The one shared connection, created on demand by get() and closed in stop().
     */
    private Connection connection;

    public ChatNetwork(JPChat plugin) {
        this.plugin = plugin;
        this.network = new Network(plugin, "jpchat_network", new Network.Connections() {
            @Override
            public synchronized Connection get() throws SQLException {
                if (connection == null || !connection.isValid(2)) {
                    ConfigurationSection section =
                            plugin.getConfig().getConfigurationSection("network.mysql");
                    if (section == null) {
                        throw new SQLException("network.mysql is missing in config.yml");
                    }
                    String url = "jdbc:mysql://" + section.getString("host", "localhost")
                            + ":" + section.getInt("port", 3306) + "/"
                            + section.getString("database", "minecraft") + "?"
                            + section.getString("parameters", "useSSL=false&characterEncoding=utf8");
                    connection = DriverManager.getConnection(url,
                            section.getString("username", "root"),
                            section.getString("password", ""));
                }
                return connection;
            }

            @Override
            public void release(Connection ignored) {
                // The single connection is kept and reused
            }
        });
        // Tracking must be set before start so the heartbeat is scheduled; the handlers stay
        // registered across restarts because Network's stop does not remove them.
        network.trackPlayers(true);
        network.on("chat", this::receiveChat);
        network.on("broadcast", this::receiveBroadcast);
        network.on("pm", this::receivePrivate);
        network.on("pm-fail", this::receiveFail);
        network.on("join", message -> receiveJoinQuit(message, "network.join-format"));
        network.on("quit", message -> receiveJoinQuit(message, "network.quit-format"));
    }

    public void start() {
        network.start();
    }

    public void stop() {
        // The network stops first because its stop may still publish a last player list through
        // this connection; only then is the connection closed and cleared so a later start opens a
        // fresh one.
        network.stop();
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
            connection = null;
        }
    }

    public boolean enabled() {
        return network.enabled();
    }

    public List<String> remotePlayers() {
        return network.remotePlayers();
    }

    /** Server running {@code name} elsewhere on the network, or null if unknown. */
    public String serverOf(String name) {
        return enabled() ? network.serverOf(name) : null;
    }

    private boolean option(String path) {
        // Network features default to on: a missing key such as network.chat counts as true.
        return plugin.getConfig().getBoolean("network." + path, true);
    }

    /** Display components travel as JSON so their formatting survives the trip. */
    private static String json(Component component) {
        return GsonComponentSerializer.gson().serialize(component);
    }

    private static Component component(String json) {
        return GsonComponentSerializer.gson().deserialize(json);
    }

    private Component prefix(String server) {
        String raw = plugin.getConfig().getString("network.server-prefix", "&8[&7{server}&8] ");
        return Text.parse(raw.replace("{server}", server));
    }

    // -- chat -----------------------------------------------------------------

    /** Relays an already formatted global-chat line. */
    public void sendChat(Player sender, Component rendered) {
        if (!enabled() || !option("chat")) {
            return;
        }
        JsonObject data = new JsonObject();
        // The UUID travels with the line so receiving servers can apply their players' ignore
        // lists.
        data.addProperty("uuid", sender.getUniqueId().toString());
        data.addProperty("name", sender.getName());
        data.addProperty("message", json(rendered));
        network.publish("chat", data);
    }

    private void receiveChat(Network.Message message) {
        UUID sender = UUID.fromString(message.data().get("uuid").getAsString());
        Component line = prefix(message.server())
                .append(component(message.data().get("message").getAsString()));
        // Ignore rules still apply across servers
        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerDataStore.ChatProfile profile = plugin.playerData().get(player.getUniqueId());
            if (!profile.ignored().contains(sender)) {
                player.sendMessage(line);
            }
        }
        // The console always gets the line, with no ignore filtering.
        Bukkit.getConsoleSender().sendMessage(line);
    }

    // -- broadcasts -----------------------------------------------------------

    public void sendBroadcast(Component message) {
        if (!enabled() || !option("broadcasts")) {
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("message", json(message));
        network.publish("broadcast", data);
    }

    private void receiveBroadcast(Network.Message message) {
        // Every online player also hears the broadcast sound configured on the receiving server.
        Bukkit.broadcast(component(message.data().get("message").getAsString()));
        for (Player player : Bukkit.getOnlinePlayers()) {
            Sounds.play(player, plugin.settings().broadcastSound());
        }
    }

    // -- join/quit (opt-in) ---------------------------------------------------

    public void sendJoinQuit(Player player, boolean join) {
        // Unlike the other features this one is opt-in, since network.join-messages defaults to
        // false. Only the name is sent; each receiving server applies its own join or quit format.
        if (!enabled() || !plugin.getConfig().getBoolean("network.join-messages", false)) {
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("name", player.getName());
        network.publish(join ? "join" : "quit", data);
    }

    private void receiveJoinQuit(Network.Message message, String formatKey) {
        String format = plugin.getConfig().getString(formatKey, "");
        // An empty or missing format on the receiving server silences that kind of notice there.
        if (format.isEmpty()) {
            return;
        }
        Bukkit.broadcast(Text.parse(format
                .replace("{name}", message.data().get("name").getAsString())
                .replace("{server}", message.server())));
    }

    // -- private messages -----------------------------------------------------

    /**
     * Sends a private message to a player on another server. Returns {@code false} if the
     * target is not on the network, so the caller can show its own "not online" error.
     */
    public boolean sendPrivate(CommandSender sender, String target, Component body,
                               Component sentFormat) {
        // serverOf is null both when the network is off and when the name is unknown or stale, so
        // the caller falls back to its local error.
        String server = serverOf(target);
        if (server == null || !option("private-messages")) {
            return false;
        }
        JsonObject data = new JsonObject();
        // Console senders have an empty fromUuid, which the receiver treats as "skip the ignore
        // check".
        data.addProperty("from", sender instanceof Player player ? player.getName() : "Console");
        data.addProperty("fromUuid", sender instanceof Player player
                ? player.getUniqueId().toString() : "");
        data.addProperty("to", target);
        data.addProperty("message", json(body));
        network.publish("pm", data);

        // The confirmation is shown at once, before delivery; a refusal arrives later as a pm-fail
        // message.
        sender.sendMessage(sentFormat);
        if (sender instanceof Player player) {
            remotePartner.put(player.getUniqueId(), target);
        }
        return true;
    }

    private void receivePrivate(Network.Message message) {
        // Every server receives each pm; only the one holding the target finds the player here.
        Player player = Bukkit.getPlayerExact(message.data().get("to").getAsString());
        if (player == null) {
            return; // Left the server since the last heartbeat
        }
        String from = message.data().get("from").getAsString();
        String fromUuid = message.data().get("fromUuid").getAsString();

        PlayerDataStore.ChatProfile profile = plugin.playerData().get(player.getUniqueId());
        if (!profile.messagesEnabled()) {
            fail(from, "msg.disabled-target", player.getName());
            return;
        }
        if (!fromUuid.isEmpty() && profile.ignored().contains(UUID.fromString(fromUuid))) {
            fail(from, "msg.ignored", player.getName());
            return;
        }

        Component body = component(message.data().get("message").getAsString());
        // The opponent name in the format is tagged with the server they are on
        String format = Text.legacyToMini(plugin.settings().privateMessages().received()
                .replace("{sender}", from + "@" + message.server())
                .replace("{target}", player.getName()))
                .replace("{message}", "<jp_message>");
        Component rendered = Text.mini()
                .deserialize(format, Placeholder.component("jp_message", body))
                .hoverEvent(HoverEvent.showText(Text.parse("&7Click to reply")))
                .clickEvent(ClickEvent.suggestCommand("/r "));

        player.sendMessage(rendered);
        Sounds.play(player, plugin.settings().privateMessages().sound());
        // The reply target is the sender's bare name, so /r goes back across the network to them.
        remotePartner.put(player.getUniqueId(), from);
    }

    /**
     * The refusal is addressed by the original sender's name and carries the message key and the
     * target's name for that key's placeholder.
     */
    private void fail(String to, String key, String target) {
        JsonObject data = new JsonObject();
        data.addProperty("to", to);
        data.addProperty("key", key);
        data.addProperty("target", target);
        network.publish("pm-fail", data);
    }

    private void receiveFail(Network.Message message) {
        // Only the server where the original sender is online shows the refusal; the others find
        // no player and drop it.
        Player player = Bukkit.getPlayerExact(message.data().get("to").getAsString());
        if (player != null) {
            plugin.messages().send(player, message.data().get("key").getAsString(),
                    "player", message.data().get("target").getAsString());
        }
    }

    /** Network-wide /r target for this sender, or null. */
    public String remotePartner(CommandSender sender) {
        return sender instanceof Player player ? remotePartner.get(player.getUniqueId()) : null;
    }

    public void forget(UUID uuid) {
        remotePartner.remove(uuid);
    }
}
