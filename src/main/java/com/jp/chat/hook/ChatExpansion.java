/*
 * Registers with PlaceholderAPI under the identifier jpchat and answers requests for an online
 * player's styled name, name color, message toggle and social-spy flag, reading them from the
 * plugin's chat service, settings and player data store.
 */
package com.jp.chat.hook;

import com.jp.chat.JPChat;
import com.jp.chat.util.Text;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** PlaceholderAPI expansion exposing JPChat values as {@code %jpchat_...%}. */
public final class ChatExpansion extends PlaceholderExpansion {
    private final JPChat plugin;

    public ChatExpansion(JPChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "jpchat";
    }

    @Override
    public String getAuthor() {
        return "ChatAuthor";
    }

    @Override
    public String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offlinePlayer, String params) {
        // Offline players get an empty string instead of a value.
        if (!(offlinePlayer instanceof Player player)) {
            return "";
        }
        // Lowercased with the root locale, so matching ignores case whatever the server locale is.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "name" -> Text.toLegacy(plugin.chatService()
                    .nameStyle(player, plugin.settings())
                    .replace("{name}", Text.escape(player.getName())));
            // These cases call get, which reads the player's file on the calling thread when the
            // profile is not cached yet.
            case "namecolor" -> plugin.playerData().get(player.getUniqueId()).nameColor();
            case "msgtoggle" -> Boolean.toString(plugin.playerData().get(player.getUniqueId()).messagesEnabled());
            case "socialspy" -> Boolean.toString(plugin.playerData().get(player.getUniqueId()).socialSpy());
            // Null marks the placeholder as unknown to PlaceholderAPI.
            default -> null;
        };
    }
}
