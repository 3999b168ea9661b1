/*
 * Names the active language file, messages_<language>.yml from the config key "language", and
 * supplies the bundled copy that stands behind it. A language the jar does not bundle falls back
 * to the English defaults, so every key still has a text.
 */
package com.jp.chat.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class Lang {

    private Lang() {
    }

    /** The active language file's name, saved from the jar into the data folder when missing there. */
    public static String file(JavaPlugin plugin) {
        String name = "messages_" + plugin.getConfig().getString("language", "en") + ".yml";
        if (!new File(plugin.getDataFolder(), name).isFile() && plugin.getResource(name) != null) {
            plugin.saveResource(name, false);
        }
        return name;
    }

    /** The bundled copy of fileName, or of messages_en.yml when that language is not bundled. */
    public static YamlConfiguration defaults(JavaPlugin plugin, String fileName) {
        InputStream bundled = plugin.getResource(fileName);
        try (InputStream in = bundled != null ? bundled : plugin.getResource("messages_en.yml")) {
            return in == null ? new YamlConfiguration()
                    : YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new YamlConfiguration();
        }
    }
}
