/*
 * Plugin entry point that builds every chat service on enable, binds the command names and
 * listeners to them, and exposes the services through getters so commands, listeners and services
 * reach each other through this one instance. onEnable creates the services and loads settings
 * before anything reads settings(), and defers hook and placeholder expansion setup to the next
 * server tick. reload re-reads the config and restarts the network, announcer and chat games in
 * place. onDisable stops those services and shuts down player data, tolerating fields that were
 * never assigned.
 */
package com.jp.chat;

import com.jp.chat.command.ChatCommands;
import com.jp.chat.config.MessageService;
import com.jp.chat.config.Settings;
import com.jp.chat.data.PlayerDataStore;
import com.jp.chat.filter.ChatFilter;
import com.jp.chat.hook.ChatExpansion;
import com.jp.chat.hook.Hooks;
import com.jp.chat.hub.ConfigUpdater;
import com.jp.chat.hub.JPHub;
import com.jp.chat.listener.ChatListener;
import com.jp.chat.listener.JoinQuitListener;
import com.jp.chat.network.ChatNetwork;
import com.jp.chat.service.AnnouncerService;
import com.jp.chat.service.ChatGameService;
import com.jp.chat.service.ChatService;
import com.jp.chat.service.NameColorMenu;
import com.jp.chat.service.PrivateMessageService;
import com.jp.chat.util.Text;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class JPChat extends JavaPlugin {

    /**
     * Replaced as a whole by loadSettings on enable and reload; volatile, so a thread that reads
     * it sees the latest Settings reference rather than a stale one.
     */
    private volatile Settings settings;
    private MessageService messages;
    private Hooks hooks;
    private PlayerDataStore playerData;
    private ChatFilter chatFilter;
    private ChatService chatService;
    private PrivateMessageService privateMessages;
    private AnnouncerService announcer;
    private ChatGameService chatGames;
    private NameColorMenu nameColorMenu;
    /**
     * Held as Object and assigned only when the placeholder hook is found on the deferred tick; it
     * stays null otherwise, which the instanceof check in onDisable handles.
     */
    private Object expansion;
    private ChatNetwork network;

    public ChatNetwork network() { return network; }

    @Override
    public void onEnable() {
        JPHub.install(this);
        saveDefaultConfig();
        ConfigUpdater.update(this, "config.yml", "formats", "colors", "replacements");

        network = new ChatNetwork(this);

        messages = new MessageService(this);
        hooks = new Hooks(this);
        playerData = new PlayerDataStore(this);
        chatFilter = new ChatFilter();
        chatService = new ChatService(hooks, playerData);
        chatGames = new ChatGameService(this);
        nameColorMenu = new NameColorMenu(this);
        privateMessages = new PrivateMessageService(this);
        announcer = new AnnouncerService(this);

        // Must run after the services are built and before the deferred task and the start calls
        // below read settings().
        loadSettings();

        ChatCommands commands = new ChatCommands(this);
        // getCommand returns null for a name the plugin descriptor does not declare, so such a
        // name is skipped and gets no executor.
        for (String name : new String[] {
            "jpchat", "msg", "reply", "msgtoggle", "ignore", "socialspy", "broadcast", "namecolor", "chatgame"
        }) {
            PluginCommand command = getCommand(name);
            if (command != null) {
                command.setExecutor(commands);
                command.setTabCompleter(commands);
            }
        }

        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        getServer().getPluginManager().registerEvents(new JoinQuitListener(this), this);
        getServer().getPluginManager().registerEvents(nameColorMenu, this);

        // Players already online when the plugin enables get no join event, so their profiles are
        // loaded here.
        for (Player player : Bukkit.getOnlinePlayers()) {
            playerData.loadAsync(player.getUniqueId());
        }

        // Runs on the next server tick, after plugins enabled later in startup have loaded, so the
        // hook check can find them; the expansion is registered only if the placeholder hook
        // reports present.
        Bukkit.getScheduler().runTask(this, () -> {
            hooks.reload(settings.placeholderApi(), settings.vault());
            if (hooks.hasPlaceholderApi()) {
                ChatExpansion chatExpansion = new ChatExpansion(this);
                chatExpansion.register();
                expansion = chatExpansion;
            }
        });

        announcer.start();
        chatGames.start();
        network.start();
    }

    @Override
    public void onDisable() {
        // Each null guard covers a field left unassigned if onEnable threw before reaching it.
        if (network != null) { network.stop(); }
        if (announcer != null) { announcer.stop(); }
        if (chatGames != null) { chatGames.stop(); }
        if (expansion instanceof ChatExpansion chatExpansion) {
            chatExpansion.unregister();
        }
        if (playerData != null) {
            playerData.shutdown();
        }
    }

    /**
     * network.start runs before loadSettings, so it sees the reloaded config but not the new
     * Settings object; hooks are refreshed only after the new settings exist.
     */
    public void reload() {
        reloadConfig();
        network.start();
        messages.reload();
        loadSettings();
        hooks.reload(settings.placeholderApi(), settings.vault());
        announcer.start();
        chatGames.start();
    }

    private void loadSettings() {
        settings = Settings.load(getConfig(), getLogger());
    }

    /**
     * Returns true only when the ignore feature is on, the sender lacks the bypass permission, and
     * the viewer's stored ignore set holds the sender's id; the toggle is checked first so player
     * data is not read when the feature is off.
     */
    public boolean isIgnoring(Player viewer, Player sender) {
        boolean ignoreEnabled = settings.toggles().ignore() && !sender.hasPermission("jpchat.bypass.ignore");
        if (!ignoreEnabled) {
            return false;
        }
        return playerData.get(viewer.getUniqueId()).ignored().contains(sender.getUniqueId());
    }

    public void notifyStaff(Player player, String message, String reason) {
        if (!settings.moderation().notifyStaff()) {
            return;
        }
        // The alert is built before scheduling, with the message passed through Text.escape before
        // it fills the template; sending and logging then happen on the main thread.
        Component alert = messages.plain(
            "staff-notify",
            "player", player.getName(),
            "message", Text.escape(message),
            "reason", reason
        );
        Bukkit.getScheduler().runTask(this, () -> {
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.hasPermission("jpchat.notify")) {
                    online.sendMessage(alert);
                }
            }
            // The console log uses the unescaped message text.
            getLogger().info("[Filter] " + player.getName() + ": " + message + " (" + reason + ")");
        });
    }

    /**
     * These return the fields assigned in onEnable, so callers must not use them before enable has
     * run.
     */
    public Settings settings() { return settings; }
    public MessageService messages() { return messages; }
    public Hooks hooks() { return hooks; }
    public PlayerDataStore playerData() { return playerData; }
    public ChatFilter chatFilter() { return chatFilter; }
    public ChatService chatService() { return chatService; }
    public PrivateMessageService privateMessages() { return privateMessages; }
    public AnnouncerService announcer() { return announcer; }
    public ChatGameService chatGames() { return chatGames; }
    public NameColorMenu nameColorMenu() { return nameColorMenu; }
}
