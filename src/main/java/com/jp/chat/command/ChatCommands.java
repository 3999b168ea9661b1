/*
 * Single executor and tab completer for all of the plugin's commands, dispatching on the
 * registered command name so that aliases reach the same handler. Each handler checks its feature
 * toggle or permission, validates arguments, then delegates to the plugin's services, sending a
 * message key for each refusal or result. Profile changes are made on the in-memory profile and
 * followed by saveAsync. Tab completion follows the same command names and narrows candidates with
 * a case-insensitive prefix match.
 */
package com.jp.chat.command;

import com.jp.chat.JPChat;
import com.jp.chat.config.Settings;
import com.jp.chat.data.PlayerDataStore;
import com.jp.chat.util.Sounds;
import com.jp.chat.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class ChatCommands implements CommandExecutor, TabCompleter {

    private final JPChat plugin;

    public ChatCommands(JPChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Uses the registered name rather than the typed label; the label is still passed to
        // ignore, where it separates ignore from unignore.
        String name = command.getName().toLowerCase(Locale.ROOT);
        switch (name) {
            case "msg" -> message(sender, args);
            case "reply" -> reply(sender, args);
            case "msgtoggle" -> {
                if (enabled(sender, plugin.settings().toggles().msgToggle())) {
                    toggleMessages(sender);
                }
            }
            case "ignore" -> {
                if (enabled(sender, plugin.settings().toggles().ignore())) {
                    ignore(sender, label, args);
                }
            }
            case "socialspy" -> {
                if (enabled(sender, plugin.settings().toggles().socialSpy())) {
                    socialSpy(sender);
                }
            }
            case "broadcast" -> {
                if (enabled(sender, plugin.settings().toggles().broadcast())) {
                    broadcast(sender, args);
                }
            }
            case "jpchat" -> admin(sender, args);
            case "namecolor" -> nameColor(sender, args);
            case "chatgame" -> chatGame(sender, args);
            // Returning false makes Bukkit show the command's usage; this is reached only for a
            // name no case handles.
            default -> {
                return false;
            }
        }
        return true;
    }

    private void nameColor(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "player-only");
            return;
        }
        Settings.NameColors colors = plugin.settings().nameColors();
        if (!enabled(sender, colors.enabled())) {
            return;
        }
        // No argument opens the menu; "reset" passes a null color to choose.
        if (args.length == 0) {
            plugin.nameColorMenu().open(player);
            return;
        }
        if (args[0].equalsIgnoreCase("reset")) {
            plugin.nameColorMenu().choose(player, null);
            return;
        }
        // Any other argument is looked up by key; a null result sends namecolor.unknown, e.g.
        // "/namecolor foo" fills color with "foo".
        Settings.NameColor color = colors.find(args[0]);
        if (color == null) {
            plugin.messages().send(sender, "namecolor.unknown", "color", args[0]);
            return;
        }
        plugin.nameColorMenu().choose(player, color);
    }

    private void chatGame(CommandSender sender, String[] args) {
        if (!sender.hasPermission("jpchat.chatgames.admin")) {
            plugin.messages().send(sender, "no-permission");
            return;
        }
        // No argument defaults to start. "/chatgame start math" passes "math" as the type, and
        // "/chatgame start" passes null; a false result from startGame sends cannot-start.
        String action = args.length == 0 ? "start" : args[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "start" -> {
                String type = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : null;
                if (!plugin.chatGames().startGame(type)) {
                    plugin.messages().send(sender, "chatgames.cannot-start");
                }
            }
            case "stop" -> {
                if (plugin.chatGames().stopGame()) {
                    plugin.messages().send(sender, "chatgames.stopped");
                } else {
                    plugin.messages().send(sender, "chatgames.none-running");
                }
            }
            default -> plugin.messages().send(sender, "usage.chatgame");
        }
    }

    /**
     * Sends feature-disabled when the toggle is off and returns the toggle unchanged, so one call
     * both reports and gates.
     */
    private boolean enabled(CommandSender sender, boolean toggle) {
        if (!toggle) {
            plugin.messages().send(sender, "feature-disabled");
        }
        return toggle;
    }

    private void message(CommandSender sender, String[] args) {
        if (!enabled(sender, plugin.settings().privateMessages().enabled())) {
            return;
        }
        if (args.length < 2) {
            plugin.messages().send(sender, "usage.msg");
            return;
        }
        // Resolution order: the literal "console" gives the console sender, then an exact online
        // name, then Bukkit's partial-name match, which a player sender accepts only if it can see
        // that player while the console skips the visibility check. For example "/msg Ste hi"
        // reaches a visible online "Steve".
        CommandSender target = args[0].equalsIgnoreCase("console") ? Bukkit.getConsoleSender() : Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            Player partial = Bukkit.getPlayer(args[0]);
            if (partial != null && (!(sender instanceof Player player) || player.canSee(partial))) {
                target = partial;
            }
        }
        // Only when every local lookup fails is the name offered to the network; player-not-found
        // is sent only if sendRemote returns false.
        if (target == null) {
            if (plugin.privateMessages().sendRemote(sender, args[0],
                String.join(" ", Arrays.copyOfRange(args, 1, args.length)))) {
                return;
            }
            plugin.messages().send(sender, "player-not-found", "player", args[0]);
            return;
        }
        // Arguments from index 1 on are rejoined with single spaces to form the message body.
        plugin.privateMessages().send(sender, target, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
    }

    private void reply(CommandSender sender, String[] args) {
        if (!enabled(sender, plugin.settings().privateMessages().enabled())) {
            return;
        }
        if (args.length < 1) {
            plugin.messages().send(sender, "usage.reply");
            return;
        }
        // A null reply target or an offline player falls back to the network's remote partner for
        // this sender; if there is none or the remote send fails, msg.no-reply is sent. Every
        // argument is part of the body, since reply takes no name.
        CommandSender target = plugin.privateMessages().replyTarget(sender);
        if (target == null || (target instanceof Player player && !player.isOnline())) {
            String remote = plugin.network().remotePartner(sender);
            if (remote != null && plugin.privateMessages().sendRemote(sender, remote, String.join(" ", args))) {
                return;
            }
            plugin.messages().send(sender, "msg.no-reply");
            return;
        }
        plugin.privateMessages().send(sender, target, String.join(" ", args));
    }

    private void toggleMessages(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "player-only");
            return;
        }
        PlayerDataStore.ChatProfile profile = plugin.playerData().get(player.getUniqueId());
        // The flag is flipped on the in-memory profile before saving, and the confirmation reads
        // it afterwards, so it reports the new state.
        profile.messagesEnabled(!profile.messagesEnabled());
        plugin.playerData().saveAsync(player.getUniqueId());
        plugin.messages().send(player, profile.messagesEnabled() ? "msg.toggle-on" : "msg.toggle-off");
    }

    private void ignore(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "player-only");
            return;
        }
        PlayerDataStore.ChatProfile profile = plugin.playerData().get(player.getUniqueId());
        // With no argument the list is shown only under the "ignore" label; any other label, such
        // as "unignore", gets the usage message instead. "list" shows the list under any label.
        if (args.length < 1 || args[0].equalsIgnoreCase("list")) {
            if (args.length < 1 && !label.equalsIgnoreCase("ignore")) {
                plugin.messages().send(player, "usage.ignore");
                return;
            }
            if (profile.ignored().isEmpty()) {
                plugin.messages().send(player, "ignore.list-empty");
                return;
            }
            List<String> names = new ArrayList<>();
            for (UUID id : profile.ignored()) {
                String name = Bukkit.getOfflinePlayer(id).getName();
                // An id whose name the server does not know is shown by the first eight characters
                // of its UUID string.
                names.add(name == null ? id.toString().substring(0, 8) : name);
            }
            plugin.messages().send(player, "ignore.list", "players", String.join(", ", names));
            return;
        }
        Player online = Bukkit.getPlayerExact(args[0]);
        // An exact online match comes first, then the server's cache of known offline players, so
        // a name this server has never seen is reported as not found.
        OfflinePlayer target = online != null ? online : Bukkit.getOfflinePlayerIfCached(args[0]);
        if (target == null) {
            plugin.messages().send(player, "player-not-found", "player", args[0]);
            return;
        }
        // Falls back to the typed name when the resolved player has no stored name.
        String name = target.getName() == null ? args[0] : target.getName();
        if (target.getUniqueId().equals(player.getUniqueId())) {
            plugin.messages().send(player, "ignore.self");
            return;
        }
        // Acts as a toggle: the unignore label always removes, and the ignore label removes when
        // the target is already ignored, so running "/ignore Bob" twice adds and then removes Bob.
        // ignore.not-ignored is therefore reachable only through unignore.
        boolean unignore = label.equalsIgnoreCase("unignore") || profile.ignored().contains(target.getUniqueId());
        if (unignore) {
            if (profile.ignored().remove(target.getUniqueId())) {
                plugin.messages().send(player, "ignore.removed", "player", name);
                plugin.playerData().saveAsync(player.getUniqueId());
            } else {
                plugin.messages().send(player, "ignore.not-ignored", "player", name);
            }
            return;
        }
        // The bypass permission is checked only on an online target and only when adding; removing
        // an entry is never blocked by it.
        if (online != null && online.hasPermission("jpchat.bypass.ignore")) {
            plugin.messages().send(player, "ignore.cannot", "player", name);
            return;
        }
        profile.ignored().add(target.getUniqueId());
        plugin.playerData().saveAsync(player.getUniqueId());
        plugin.messages().send(player, "ignore.added", "player", name);
    }

    private void socialSpy(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "player-only");
            return;
        }
        PlayerDataStore.ChatProfile profile = plugin.playerData().get(player.getUniqueId());
        // Same flip, save and confirm order as toggleMessages, applied to the social spy flag.
        profile.socialSpy(!profile.socialSpy());
        plugin.playerData().saveAsync(player.getUniqueId());
        plugin.messages().send(player, profile.socialSpy() ? "spy.enabled" : "spy.disabled");
    }

    private void broadcast(CommandSender sender, String[] args) {
        if (args.length == 0) {
            plugin.messages().send(sender, "usage.broadcast");
            return;
        }
        // The joined text replaces {message} in the configured format, and the whole string,
        // message included, goes through Text.parse. Every online player then hears the configured
        // sound, and the parsed component is what is sent over the network.
        String message = String.join(" ", args);
        Component component = Text.parse(plugin.settings().broadcastFormat().replace("{message}", message));
        Bukkit.broadcast(component);
        for (Player player : Bukkit.getOnlinePlayers()) {
            Sounds.play(player, plugin.settings().broadcastSound());
        }
        plugin.network().sendBroadcast(component);
    }

    /**
     * "reload" runs JPChat.reload before confirming. "announce" with no name sends the next
     * announcement without a reply; with a name it sends that one, or lists the configured names
     * joined by ", " when announce returns false.
     */
    private void admin(CommandSender sender, String[] args) {
        if (args.length == 0) {
            plugin.messages().send(sender, "usage.jpchat");
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                plugin.reload();
                plugin.messages().send(sender, "reloaded");
            }
            case "announce" -> {
                if (args.length < 2) {
                    plugin.announcer().announceNext();
                    return;
                }
                if (!plugin.announcer().announce(args[1])) {
                    plugin.messages().send(sender, "announce.unknown", "name", args[1],
                        "names", String.join(", ", plugin.settings().announcer().messages().keySet()));
                }
            }
            default -> plugin.messages().send(sender, "usage.jpchat");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("jpchat")) {
            if (args.length == 1) {
                return filter(List.of("reload", "announce"), args[0]);
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("announce")) {
                return filter(new ArrayList<>(plugin.settings().announcer().messages().keySet()), args[1]);
            }
            return List.of();
        }
        if (name.equals("namecolor") && args.length == 1) {
            List<String> keys = new ArrayList<>(List.of("reset"));
            for (Settings.NameColor color : plugin.settings().nameColors().colors()) {
                // A color with a blank permission is offered to everyone, otherwise only to
                // holders of that permission; "reset" is always offered first.
                if (color.permission().isBlank() || sender.hasPermission(color.permission())) {
                    keys.add(color.key());
                }
            }
            return filter(keys, args[0]);
        }
        // Senders without the admin permission fall through to the final empty list and get no
        // suggestions.
        if (name.equals("chatgame") && sender.hasPermission("jpchat.chatgames.admin")) {
            if (args.length == 1) {
                return filter(List.of("start", "stop"), args[0]);
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("start")) {
                return filter(List.of("unscramble", "type", "math", "trivia", "reverse"), args[1]);
            }
            return List.of();
        }
        if ((name.equals("msg") || name.equals("ignore")) && args.length == 1) {
            List<String> names = new ArrayList<>();
            if (name.equals("ignore")) {
                names.add("list");
            }
            for (Player online : Bukkit.getOnlinePlayers()) {
                // A player sender is not offered itself or players it cannot see, while the
                // console sees every online name; for msg, the network's remote player names are
                // added when the network is enabled.
                if (sender instanceof Player player && (!player.canSee(online) || player.equals(online))) {
                    continue;
                }
                names.add(online.getName());
            }
            if (name.equals("msg") && plugin.network().enabled()) {
                names.addAll(plugin.network().remotePlayers());
            }
            return filter(names, args[0]);
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix match that keeps each option's order and casing; an empty input
     * keeps every option, and input "Re" against reload and announce keeps only reload.
     */
    private static List<String> filter(List<String> options, String input) {
        String prefix = input.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                result.add(option);
            }
        }
        return result;
    }
}
