/*
 * Announces joins and quits locally and across the network, loads player data on join and clears
 * each service's per-player state on quit. Network announcements and cleanup run before the
 * enabled check, so they happen even when join and quit messages are switched off. Vanished
 * players get no join or quit line, and the optional motd follows shortly after joining.
 */
package com.jp.chat.listener;

import com.jp.chat.JPChat;
import com.jp.chat.config.Settings;
import com.jp.chat.util.Text;

import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.MetadataValue;

/** Join/quit messages, first-join messages and the join motd. */
public final class JoinQuitListener implements Listener {

    private final JPChat plugin;
    /**
     * Running count of unique players used for {count}; it is raised only when a first-join
     * message is actually shown.
     */
    private final AtomicInteger uniquePlayers;

    public JoinQuitListener(JPChat plugin) {
        this.plugin = plugin;
        // Offline players before any join = players who already played the server
        this.uniquePlayers = new AtomicInteger(Bukkit.getOfflinePlayers().length);
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onJoin(PlayerJoinEvent event) {
        plugin.network().sendJoinQuit(event.getPlayer(), true);

        Player player = event.getPlayer();
        plugin.playerData().loadAsync(player.getUniqueId());

        // Join/quit/motd messages can be switched off in the settings
        Settings.JoinQuit joinQuit = plugin.settings().joinQuit();
        if (!joinQuit.enabled()) {
            return;
        }

        // Vanished staff produce no join message at all
        if (isVanished(player)) {
            event.joinMessage(null);
        } else if (!player.hasPlayedBefore() && !joinQuit.firstJoin().isBlank()) {
            // With 120 offline players recorded at startup, the first new player gets 121. A blank
            // first-join message falls through to the normal join line and leaves the count
            // unchanged.
            int count = uniquePlayers.incrementAndGet();
            event.joinMessage(format(player, joinQuit.firstJoin().replace("{count}", Integer.toString(count))));
        } else if (!joinQuit.join().isBlank()) {
            event.joinMessage(format(player, joinQuit.join()));
        } else {
            event.joinMessage(null);
        }

        if (plugin.settings().toggles().motd() && !joinQuit.motd().isEmpty()) {
            // 10 ticks is half a second at the normal 20 ticks per second; the online count is
            // read when the task runs, and nothing is sent if the player has already left.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) {
                    return;
                }
                String online = Integer.toString(Bukkit.getOnlinePlayers().size());
                for (String line : joinQuit.motd()) {
                    player.sendMessage(format(player, line.replace("{online}", online)));
                }
            }, 10L);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // State is cleared in every service before the enabled check, so it never outlives the
        // player.
        plugin.playerData().unload(player.getUniqueId());
        plugin.chatFilter().forget(player.getUniqueId());
        plugin.privateMessages().forget(player.getUniqueId());
        plugin.network().forget(player.getUniqueId());
        plugin.network().sendJoinQuit(player, false);

        Settings.JoinQuit joinQuit = plugin.settings().joinQuit();
        if (!joinQuit.enabled()) {
            return;
        }
        if (isVanished(player) || joinQuit.quit().isBlank()) {
            event.quitMessage(null);
            return;
        }
        event.quitMessage(format(player, joinQuit.quit()));
    }

    private Component format(Player player, String raw) {
        // {name} is replaced before placeholder expansion, and only then is the text parsed into a
        // component.
        return Text.parse(plugin.hooks().placeholders(player, raw.replace("{name}", player.getName())));
    }

    /** JpStaff vanish flag, with a metadata fallback for other vanish plugins. */
    private static final NamespacedKey JPSTAFF_VANISHED = NamespacedKey.fromString("jpstaff:vanished");

    public static boolean isVanished(Player player) {
        // fromString gives null for an unparseable key, hence the check; the tag counts whatever
        // type it stores. Any "vanished" metadata value that reads true also counts.
        if (JPSTAFF_VANISHED != null && player.getPersistentDataContainer().has(JPSTAFF_VANISHED)) {
            return true;
        }
        for (MetadataValue value : player.getMetadata("vanished")) {
            if (value.asBoolean()) {
                return true;
            }
        }
        return false;
    }
}
