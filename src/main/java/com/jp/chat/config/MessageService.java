/*
 * Serves player-facing text from the active language YAML in the plugin data folder, with bundled
 * defaults behind it for missing keys. A message goes from lookup (raw or rawList), through token
 * substitution (apply), to Text.parse, and is then returned or sent. The loaded configuration is
 * the only state; reload replaces it, and every lookup reads whichever copy is current.
 */
package com.jp.chat.config;

import com.jp.chat.hub.ConfigUpdater;
import com.jp.chat.util.Lang;
import com.jp.chat.util.Text;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class MessageService {

    private final JavaPlugin plugin;
    /**
     * Swapped for a new object on each reload rather than edited in place.
     */
    private YamlConfiguration messages;

    /**
     * Loads straight away, so lookups work as soon as the constructor returns.
     */
    public MessageService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.reload();
    }

    /** (Re)loads the active language file into memory. */
    public void reload() {
        final String fileName = Lang.file(this.plugin);
        // Runs before the file is read, so whatever it changes on disk is what gets loaded next.
        ConfigUpdater.update(this.plugin, fileName);
        final File file = new File(this.plugin.getDataFolder(), fileName);
        this.messages = YamlConfiguration.loadConfiguration(file);
        // Keys missing from the user's file fall through to these defaults, so raw returns the key
        // itself only when both sources lack it.
        this.messages.setDefaults(Lang.defaults(this.plugin, fileName));
    }

    /** Returns the raw (uncoloured) message for a key, or the key itself if it is missing. */
    public String raw(final String path) {
        // A missing key comes back as its own path, so raw("no.such.key") shows "no.such.key" in
        // chat instead of failing on null.
        return Objects.requireNonNullElse(this.messages.getString(path), path);
    }

    /**
     * Returns a message as a list of raw lines. A single string becomes a
     * one-element list, a YAML list becomes several lines.
     */
    public List<String> rawList(final String path) {
        // A string value gives one line; anything else goes to getStringList, which gives an empty
        // list for a missing key, so sendList then sends nothing.
        return this.messages.isString(path)
            ? List.of(Objects.requireNonNullElse(this.messages.getString(path), ""))
            : this.messages.getStringList(path);
    }

    /** Sends every line of a (possibly multi-line) message, replacing placeholders. */
    public void sendList(final CommandSender sender, final String path, final String... replacements) {
        for (final String line : this.rawList(path)) {
            sender.sendMessage(Text.parse(apply(line, replacements)));
        }
    }

    /** Parses a message into a Component, prefixed with the plugin prefix. */
    public Component get(final String path, final String... replacements) {
        // Only the message gets placeholder substitution; the prefix is used exactly as
        // configured.
        return Text.parse(this.raw("prefix") + apply(this.raw(path), replacements));
    }

    /** Parses a message into a Component without the prefix. */
    public Component plain(final String path, final String... replacements) {
        return Text.parse(apply(this.raw(path), replacements));
    }

    /** Sends a prefixed message to a command sender. */
    public void send(final CommandSender sender, final String path, final String... replacements) {
        sender.sendMessage(this.get(path, replacements));
    }

    /** Replaces {placeholder} tokens given as key/value pairs. */
    public static String apply(final String input, final String... replacements) {
        String result = input;
        // Arguments are read as key/value pairs and a trailing unpaired key is ignored, so
        // apply("{a}-{b}", "a", "1", "b") gives "1-{b}".
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            // Replacements run in sequence on the growing result, so a value that contains a later
            // token such as "{b}" is itself replaced by the later pair.
            result = result.replace("{" + replacements[i] + "}", replacements[i + 1]);
        }
        return result;
    }

    /** Replaces {placeholder} tokens given as a map. */
    public static String apply(final String input, final Map<String, String> replacements) {
        String result = input;
        for (final Map.Entry<String, String> entry : replacements.entrySet()) {
            // The order of replacement follows the map's iteration order, so overlapping values
            // can give different results with different map types.
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }
}
