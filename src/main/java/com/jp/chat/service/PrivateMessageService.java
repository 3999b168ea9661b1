/*
 * Delivers /msg and /r between players and the console on this server, and hands messages for
 * players on other servers to ChatNetwork. A player's text can first pass the chat filter; the
 * target's message toggle and ignore list can then refuse it. A delivered message shows the sent
 * line to the sender, the received line (click to reply) to the target and the spy line to social
 * spies, and makes the two each other's /r target.
 */
package com.jp.chat.service;

import com.jp.chat.JPChat;
import com.jp.chat.config.Settings;
import com.jp.chat.filter.ChatFilter;
import com.jp.chat.util.Sounds;
import com.jp.chat.util.Text;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class PrivateMessageService {

    /** The console has no UUID of its own, so its /r target is kept under this fixed one. */
    private static final UUID CONSOLE = new UUID(0L, 0L);

    private final JPChat plugin;
    /** Last partner per sender; concurrent because quit handling and commands both touch it. */
    private final Map<UUID, CommandSender> replyTargets = new ConcurrentHashMap<>();

    public PrivateMessageService(JPChat plugin) {
        this.plugin = plugin;
    }

    public void send(CommandSender sender, CommandSender target, String message) {
        String body = filter(sender, message);
        if (body == null) {
            return;
        }
        Settings.PrivateMessages settings = plugin.settings().privateMessages();
        if (target instanceof Player player) {
            if (!plugin.playerData().get(player.getUniqueId()).messagesEnabled()) {
                plugin.messages().send(sender, "msg.disabled-target", "player", player.getName());
                return;
            }
            if (sender instanceof Player from && plugin.isIgnoring(player, from)) {
                plugin.messages().send(sender, "msg.ignored", "player", player.getName());
                return;
            }
        }

        sender.sendMessage(line(settings.sent(), sender.getName(), target.getName(), body));
        // Same hover and click as a line arriving over the network, so /r reads the same either way.
        target.sendMessage(line(settings.received(), sender.getName(), target.getName(), body)
            .hoverEvent(HoverEvent.showText(Text.parse("&7Click to reply")))
            .clickEvent(ClickEvent.suggestCommand("/r ")));
        if (target instanceof Player player) {
            Sounds.play(player, settings.sound());
        }

        Component spy = line(settings.spy(), sender.getName(), target.getName(), body);
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.equals(sender) || online.equals(target) || !online.hasPermission("jpchat.socialspy")) {
                continue;
            }
            if (plugin.playerData().get(online.getUniqueId()).socialSpy()) {
                online.sendMessage(spy);
            }
        }

        replyTargets.put(key(sender), target);
        replyTargets.put(key(target), sender);
    }

    /**
     * Returns false only when no server holds the name, so the caller reports the player as not
     * found; a message the filter blocks has already been answered and returns true.
     */
    public boolean sendRemote(CommandSender sender, String name, String message) {
        String server = plugin.network().serverOf(name);
        if (server == null) {
            return false;
        }
        String body = filter(sender, message);
        if (body == null) {
            return true;
        }
        Component sent = line(plugin.settings().privateMessages().sent(), sender.getName(), name + "@" + server, body);
        return plugin.network().sendPrivate(sender, name, Component.text(body), sent);
    }

    public CommandSender replyTarget(CommandSender sender) {
        return replyTargets.get(key(sender));
    }

    public void forget(UUID uuid) {
        replyTargets.remove(uuid);
    }

    private static UUID key(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId() : CONSOLE;
    }

    /**
     * Returns the text to deliver (censored when the filter changed it), or null when the filter
     * blocked it and the sender has been told. The console and, with apply-filters off, everyone
     * skip the filter.
     */
    private String filter(CommandSender sender, String message) {
        if (!(sender instanceof Player player) || !plugin.settings().privateMessages().applyFilters()) {
            return message;
        }
        ChatFilter.Result result = plugin.chatFilter().check(player, message, plugin.settings(), true);
        if (result.blocked()) {
            if (result.argument() != null) {
                plugin.messages().send(player, result.messageKey(), "seconds", result.argument());
            } else {
                plugin.messages().send(player, result.messageKey());
            }
            // Cooldown and spam hits are routine, so staff are not told about them.
            if (!"cooldown".equals(result.reason()) && !"spam".equals(result.reason())) {
                plugin.notifyStaff(player, message, result.reason());
            }
            return null;
        }
        if (result.reason() != null) {
            plugin.notifyStaff(player, message, result.reason());
        }
        return result.message();
    }

    /**
     * The format is parsed but the body is inserted as a plain-text placeholder, so a player's
     * tags or colour codes show as typed while the format's own style still applies to it.
     */
    private static Component line(String format, String sender, String target, String body) {
        String mini = Text.legacyToMini(format.replace("{sender}", sender).replace("{target}", target))
            .replace("{message}", "<jp_message>");
        return Text.mini().deserialize(mini, Placeholder.component("jp_message", Component.text(body)));
    }
}
