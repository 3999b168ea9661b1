/*
 * Handles each asynchronous chat message in a fixed order: a chat-game answer can end it early,
 * then the local or global channel is chosen, the filter may block or rewrite the text, mentions
 * are parsed and the format is prepared, viewers are trimmed and the renderer is replaced. Staff
 * are told whenever the filter reports a reason, except for cooldown and spam blocks. Only global
 * messages are relayed to other servers, and mention sounds are handed to the main thread last
 * because the event itself runs off it.
 */
package com.jp.chat.listener;

import com.jp.chat.JPChat;
import com.jp.chat.config.Settings;
import com.jp.chat.filter.ChatFilter;
import com.jp.chat.service.ChatService;
import com.jp.chat.util.Sounds;
import com.jp.chat.util.Text;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.HashSet;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** The chat listener: filter, format, mentions, local/global channels and cross-server relay. */
public final class ChatListener implements Listener {

    private final JPChat plugin;

    public ChatListener(JPChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        Settings settings = plugin.settings();
        ChatService chat = plugin.chatService();
        // The chat-game check sees this plain text before any global prefix is stripped.
        String raw = Text.plain(event.message());

        // A correct chat-game answer is hidden from chat when configured.
        if (plugin.chatGames().tryAnswer(player, raw)
                && settings.chatGames().hideAnswer()) {
            event.setCancelled(true);
            return;
        }

        // ---- Local chat: the global prefix switches to global, plain chat stays local
        boolean global = true;
        String channelTag = "";
        Settings.LocalChat local = settings.localChat();
        if (local.enabled()) {
            // A message is global only if it starts with a non-empty prefix and has text after it.
            // With prefix "!", "! hi" becomes "hi" in global chat, while "!" alone or "hi" stays
            // local. With local chat off, global stays true and the tag stays empty.
            if (!local.globalPrefix().isEmpty() && raw.startsWith(local.globalPrefix())
                    && raw.length() > local.globalPrefix().length()) {
                raw = raw.substring(local.globalPrefix().length()).stripLeading();
                channelTag = local.globalTag();
            } else {
                global = false;
                channelTag = local.localTag();
            }
        }

        // ---- Anti-spam / filter / cooldown
        ChatFilter.Result result = plugin.chatFilter().check(player, raw, settings, false);

        if (result.blocked()) {
            event.setCancelled(true);
            if (result.argument() != null) {
                plugin.messages().send(player, result.messageKey(), "seconds", result.argument());
            } else {
                plugin.messages().send(player, result.messageKey());
            }
            // Every blocked message goes to staff, except cooldown/spam noise
            if (!"cooldown".equals(result.reason()) && !"spam".equals(result.reason())) {
                plugin.notifyStaff(player, raw, result.reason());
            }
            return;
        }

        // A message that passes but carries a reason is still reported, with the text as typed
        // rather than the filtered one.
        if (result.reason() != null) {
            plugin.notifyStaff(player, raw, result.reason());
        }
        String message = result.message();

        // ---- Message building and mention parsing
        ChatService.BuiltMessage built = chat.buildMessage(player, message, settings);

        // ---- The format
        ChatService.PreparedFormat format = chat.prepare(player,
                chat.selectFormat(player, settings), settings, channelTag);

        // ---- Recipients: drop ignoring players, and respect the local radius
        boolean applyLocal = !global;
        Location origin = player.getLocation();
        // The squared radius avoids a square root: radius 50 gives 2500, so a viewer 51 blocks
        // away (2601) is dropped.
        double radius2 = local.radius() * local.radius();
        event.viewers().removeIf(viewer -> {
            // Non-player viewers such as the console, and the sender, always keep the message.
            if (!(viewer instanceof Player target) || target.equals(player)) {
                return false;
            }
            // Ignoring removes the viewer on both channels, even for holders of the social-spy
            // permission.
            if (plugin.isIgnoring(target, player)) {
                return true;
            }
            // Social-spy holders see local chat from any distance or world; others must share the
            // world and be within the radius.
            if (applyLocal && !target.hasPermission("jpchat.socialspy")) {
                Location location = target.getLocation();
                return !location.getWorld().equals(origin.getWorld())
                        || location.distanceSquared(origin) > radius2;
            }
            return false;
        });

        event.message(built.message());
        if (settings.toggles().chatFormat()) {
            // The format is prepared once, and the viewer-unaware renderer gives every viewer the
            // same line; with the toggle off the default renderer stays.
            event.renderer(ChatRenderer.viewerUnaware((source, displayName, original) ->
                    chat.render(format, original)));
        }

        // ---- Relay to other servers (global chat only)
        if (!applyLocal && plugin.network().enabled()) {
            plugin.network().sendChat(player, settings.toggles().chatFormat()
                    ? chat.render(format, built.message())
                    : Component.text("<" + player.getName() + "> ").append(built.message()));
        }

        // ---- Mention sounds/actionbar, after cancellation checks and on the main thread
        Set<Player> pinged = new HashSet<>(built.mentioned());
        if (built.everyone()) {
            pinged.addAll(Bukkit.getOnlinePlayers());
            pinged.remove(player);
        }
        // Only players still among the viewers see the message, so only they are pinged.
        pinged.retainAll(event.viewers());
        if (!pinged.isEmpty()) {
            Settings.Mentions mentions = settings.mentions();
            // The task runs later on the main thread, so each target is checked again for being
            // online and for ignoring the sender.
            Bukkit.getScheduler().runTask(plugin, () -> {
                for (Player target : pinged) {
                    if (target.isOnline() && !plugin.isIgnoring(target, player)) {
                        Sounds.play(target, mentions.sound());
                        if (!mentions.actionbar().isBlank()) {
                            target.sendActionBar(Text.parse(
                                    mentions.actionbar().replace("{sender}", player.getName())));
                        }
                    }
                }
            });
        }
    }
}
