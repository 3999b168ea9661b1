/*
 * Plays a sound named in the config to one player. Names are the server's sound constants, such as
 * ENTITY_EXPERIENCE_ORB_PICKUP; a blank or unknown name plays nothing, so a typo in the config
 * silences that sound instead of failing the feature around it.
 */
package com.jp.chat.util;

import java.util.Locale;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class Sounds {

    private Sounds() {
    }

    public static void play(Player player, String name) {
        if (name == null || name.isBlank()) {
            return;
        }
        Sound sound;
        try {
            sound = Sound.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return;
        }
        player.playSound(player.getLocation(), sound, 1f, 1f);
    }
}
