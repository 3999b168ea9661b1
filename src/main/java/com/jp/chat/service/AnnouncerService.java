/*
 * Broadcasts configured announcements to online players on a repeating scheduler task, either in
 * configuration order or at random without picking the same one twice in a row. announceNext
 * chooses the key and delegates to announce, which can also be called directly with a key. Each
 * line has {name} replaced, then goes through the placeholder hook and Text.parse, and a sound
 * plays per player. Players with jpchat.announcer.hide receive nothing.
 */
package com.jp.chat.service;

import com.jp.chat.JPChat;
import com.jp.chat.config.Settings;
import com.jp.chat.util.Sounds;
import com.jp.chat.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/** Periodically broadcasts configured announcements, and can fire one by name on demand. */
public final class AnnouncerService {

    private final JPChat plugin;

    private BukkitTask task;
    /**
     * Counts only announcements actually sent in sequential mode. Taken modulo the key count, it
     * walks the keys in order and wraps around.
     */
    private int index;
    /**
     * Remembered in both modes, so random mode can avoid repeating the previous announcement.
     */
    private String lastKey;

    public AnnouncerService(JPChat plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Cancels any existing timer first, so calling start again after a settings reload never
        // leaves two timers running.
        stop();
        Settings.Announcer announcer = plugin.settings().announcer();
        if (!announcer.enabled() || announcer.messages().isEmpty()) {
            return;
        }
        // Seconds are turned into server ticks at 20 per second; 300 seconds gives a 6000-tick
        // delay and period.
        long interval = announcer.intervalSeconds() * 20L;
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::announceNext, interval, interval);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public void announceNext() {
        Settings.Announcer announcer = plugin.settings().announcer();
        List<String> keys = new ArrayList<>(announcer.messages().keySet());
        // With nobody online, nothing is sent and the sequential index does not advance, so no
        // announcement is skipped while the server is empty.
        if (keys.isEmpty() || Bukkit.getOnlinePlayers().isEmpty()) {
            return;
        }
        String key;
        // The redraw loop only runs with two or more keys, so a different key always exists and
        // the loop can end.
        if (announcer.random() && keys.size() > 1) {
            do {
                key = keys.get(ThreadLocalRandom.current().nextInt(keys.size()));
            } while (key.equals(lastKey));
        } else {
            key = keys.get(index++ % keys.size());
        }
        lastKey = key;
        announce(key);
    }

    /** Broadcasts one announcement by key. Returns false if the key does not exist. */
    public boolean announce(String key) {
        Settings.Announcer announcer = plugin.settings().announcer();
        // The key is lowercased before lookup, so a mixed-case name typed on demand still matches
        // the stored key.
        List<String> lines = announcer.messages().get(key.toLowerCase(Locale.ROOT));
        if (lines == null) {
            return false;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("jpchat.announcer.hide")) {
                continue;
            }
            for (String line : lines) {
                // {name} is replaced before the placeholder hook runs, per recipient, so each
                // player sees their own name.
                String resolved = line.replace("{name}", player.getName());
                player.sendMessage(Text.parse(plugin.hooks().placeholders(player, resolved)));
            }
            Sounds.play(player, announcer.sound());
        }
        return true;
    }
}
