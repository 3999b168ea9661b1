/*
 * Upgrades a YAML file in the data folder when the copy bundled in the plugin jar carries a higher
 * config-version. update loads both files and lets addMissing walk the bundled tree, copying into
 * the current one every key it lacks. It then builds a fresh document with the new version number
 * first and the merged keys after it, using copy so values and comments travel together. The old
 * file is copied to a backup before the merged one is saved, and only then is the outcome logged.
 */
package com.jp.chat.hub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Merges the packaged default into an existing config when its {@code config-version} is lower than
 * the bundled one. Existing values are kept; missing keys are added with their defaults and comments.
 * The previous file is preserved as a backup named after its old version.
 */
public final class ConfigUpdater {
    private ConfigUpdater() {
    }

    /**
     * Updates the named config if a newer version is packaged.
     *
     * @param keep keys whose sections are not merged into (only missing top-level entries are added)
     * @return {@code true} if the file was updated
     */
    public static boolean update(JavaPlugin plugin, String name, String... keep) {
        File file = new File(plugin.getDataFolder(), name);
        // With no existing file there is nothing to merge into.
        if (!file.isFile()) {
            return false;
        }
        YamlConfiguration bundled;
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) {
                // Without a bundled copy of this name there is nothing to compare against.
                return false;
            }
            bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }
        int bundledVersion = bundled.getInt("config-version", 0);
        YamlConfiguration current = new YamlConfiguration();
        try {
            current.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning(name + " could not be read, so it was not updated: " + e.getMessage());
            return false;
        }
        int currentVersion = current.getInt("config-version", 0);
        // A missing version counts as 0, so with a bundled version of 3 a file without
        // config-version is updated, while one at 3 or higher is not; a bundled file without a
        // positive version never triggers an update.
        if (bundledVersion <= 0 || currentVersion >= bundledVersion) {
            return false;
        }

        List<String> added = new ArrayList<>();
        // keep entries are compared with the bare key name at every depth, not with full paths;
        // addMissing changes current in place.
        addMissing(bundled, current, "", Set.of(keep), added);

        // A new document puts config-version at the top, followed by current's keys in their
        // existing order, with added keys at the end of their section.
        YamlConfiguration output = new YamlConfiguration();
        output.options().setHeader(current.options().getHeader());
        output.set("config-version", bundledVersion);
        output.setComments("config-version", bundled.getComments("config-version"));
        for (String key : current.getKeys(false)) {
            if (!key.equals("config-version")) {
                copy(current, output, key);
            }
        }

        // For config.yml at version 2 the backup is config.old-v2.yml in the same folder,
        // replacing any earlier backup of that name.
        String base = name.endsWith(".yml") ? name.substring(0, name.length() - 4) : name;
        File backup = new File(file.getParentFile(), base + ".old-v" + currentVersion + ".yml");
        try {
            // The backup is written first, so if copying fails the original file is not
            // overwritten.
            Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            output.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not update " + name + ": " + e.getMessage());
            return false;
        }

        if (added.isEmpty()) {
            plugin.getLogger().info("Marked " + name + " as version " + bundledVersion
                    + " (no new options). Old file: " + backup.getName());
        } else {
            // Lists at most eight added paths, with ", ..." marking that there are more.
            plugin.getLogger().info("Updated " + name + " to version " + bundledVersion + " with "
                    + added.size() + " new option(s): "
                    + String.join(", ", added.subList(0, Math.min(8, added.size())))
                    + (added.size() > 8 ? ", ..." : "") + ". Your settings were kept; the old file is "
                    + backup.getName() + ".");
        }
        if (name.equals("config.yml")) {
            // Reloads the plugin's cached config so it matches the rewritten file.
            plugin.reloadConfig();
        }
        return true;
    }

    /** Adds keys present in {@code from} but absent in {@code to}; recurses into shared maps unless kept. */
    private static void addMissing(ConfigurationSection from, ConfigurationSection to, String path,
                                   Set<String> keep, List<String> added) {
        for (String key : from.getKeys(false)) {
            // config-version is handled by update itself, so it is skipped only at the root; a
            // nested key with that name is merged normally.
            if (key.equals("config-version") && path.isEmpty()) {
                continue;
            }
            if (!to.contains(key)) {
                copy(from, to, key);
                // Reported paths are dotted, so a new child b under section a is listed as a.b.
                added.add(path + key);
            } else if (from.isConfigurationSection(key) && to.isConfigurationSection(key) && !keep.contains(key)) {
                addMissing(from.getConfigurationSection(key), to.getConfigurationSection(key),
                        path + key + ".", keep, added);
            }
        }
    }

    /** Copies a key (value and comments) from {@code from} into {@code to}. */
    private static void copy(ConfigurationSection from, ConfigurationSection to, String key) {
        if (from.isConfigurationSection(key)) {
            ConfigurationSection fromSection = from.getConfigurationSection(key);
            // Sections are rebuilt key by key so that comments on nested keys are copied as well.
            ConfigurationSection toSection = to.createSection(key);
            for (String child : fromSection.getKeys(false)) {
                copy(fromSection, toSection, child);
            }
        } else {
            to.set(key, from.get(key));
        }
        // Comments are copied after the value so they attach to the key that now exists.
        to.setComments(key, from.getComments(key));
        to.setInlineComments(key, from.getInlineComments(key));
    }
}
