/*
 * The hub's entry, called first in onEnable: it prepares the plugin's data folder, so the config,
 * language files and player data written right after have a place to go.
 */
package com.jp.chat.hub;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;

public final class JPHub {

    private JPHub() {
    }

    public static void install(JavaPlugin plugin) {
        File folder = plugin.getDataFolder();
        // A failure is only reported: later writes into the folder then fail and log themselves.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            plugin.getLogger().warning("Could not create the data folder " + folder.getPath());
        }
    }
}
