/*
 * JPChat's start and stop on the stand-in server: config.yml and messages_en.yml saved on first
 * start, command answers with no message key shown raw, both files upgraded from config-version 0
 * with a backup and a log line, player data in playerdata/<uuid>.yml flushed on stop and kept over
 * a restart and a relog, the %jpchat_...% placeholders, and an unbundled language giving English.
 */
package com.jp.chat;

import static com.jp.chat.TestServer.assertSaw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test works in its own temporary folder, so the first start finds no config and writes the
 * bundled files.
 */
class LifecycleTest {

    /** A message key such as msg.toggle-on, which MessageService shows when the key is missing. */
    private static final Pattern RAW_KEY = Pattern.compile("\\b[a-z]+(-[a-z]+)*(\\.[a-z]+(-[a-z]+)*)+\\b");

    @TempDir
    File folder;

    @Test
    void firstStartAnswersAndPlayerDataOverRestart() throws Exception {
        try (TestServer server = new TestServer(folder).start()) {
            assertTrue(server.dataFile("config.yml").isFile() && server.dataFile("messages_en.yml").isFile());
            // The commands cover success paths and refusals alike; the final stop flushes player
            // data so the file read below exists.
            List<String> out = server.run("join Steve op", "join Alex", "cmd console msgtoggle",
                    "cmd Steve msgtoggle", "cmd Steve socialspy", "cmd Steve namecolor red", "cmd Steve ignore list",
                    "cmd Steve ignore Alex", "cmd Steve ignore list", "cmd Steve ignore Steve", "cmd Steve ignore Nobody",
                    "cmd Alex msg Steve hi", "cmd Alex namecolor gold", "cmd Alex namecolor foo", "cmd Alex reply hi",
                    "cmd Alex chatgame", "cmd Steve chatgame stop", "cmd Steve jpchat announce foo", "cmd Steve msg",
                    "cmd Steve jpchat reload", "cmd Steve broadcast", "stop");
            for (String line : out) {
                // Lines starting with [JPChat] are the plugin's own log lines, which name files
                // like config.yml that the pattern would also match.
                if (!line.startsWith("[JPChat] ") && RAW_KEY.matcher(line).find()) {
                    fail("raw message key in: " + line + "\n" + String.join("\n", out));
                }
            }
            assertSaw(out, "Steve", "Private messages are now off.");
            YamlConfiguration data = YamlConfiguration.loadConfiguration(server.dataFile("playerdata/" + id("Steve") + ".yml"));
            assertEquals(List.of(id("Alex").toString()), data.getStringList("ignored"));
            // messages-enabled defaults to true here, so a missing key fails the check instead of
            // passing as the expected false.
            assertEquals(List.of(false, true, "red"), List.of(data.getBoolean("messages-enabled", true),
                    data.getBoolean("social-spy"), data.getString("name-color", "")));

            // Restarting rereads the saved player files; the checks that follow only pass if the
            // ignore list, message toggle and name colour survived.
            server.restart();
            // Not op this time, so Steve's chat line takes the default format.
            out = server.run("join Steve", "perm Steve jpchat.socialspy true", "join Alex", "join Bob",
                    "cmd Alex msg Steve hi", "cmd Bob msg Alex yo", "cmd Steve ignore list", "chat Steve hello");
            assertSaw(out, "Alex", "does not accept private messages");
            // Steve's social spy is back on through the granted permission and shows him Bob's
            // message to Alex.
            assertSaw(out, "Steve", "Spy", "Bob", "Alex", "yo");
            assertSaw(out, "Steve", "You ignore: <white>Alex");
            assertSaw(out, "Bob", "<red><click:suggest_command:'/msg Steve '>", "hello");
        }
    }

    @Test
    void oldConfigAndMessagesUpgradedAtStart() throws Exception {
        // The join line set here lands in config.yml before start and must survive the upgrade
        // below.
        TestServer server = new TestServer(folder).config("join-quit.join", "&7hi {name}");
        File config = server.dataFile("config.yml");
        File messages = server.dataFile("messages_en.yml");
        downgrade(YamlConfiguration.loadConfiguration(config), "join-quit.quit", config);
        // messages_en.yml does not exist before the first start, so it is built from the bundled
        // resource with one key removed.
        downgrade(YamlConfiguration.loadConfiguration(new InputStreamReader(
                getClass().getResourceAsStream("/messages_en.yml"), StandardCharsets.UTF_8)), "msg.toggle-on", messages);
        // Using try with the existing variable closes the server even if start or an assertion
        // throws.
        try (server) {
            List<String> out = server.start().output();
            assertSaw(out, "JPChat", "Updated config.yml to version 1", "join-quit.quit", "config.old-v0.yml");
            assertSaw(out, "JPChat", "Updated messages_en.yml to version 1", "msg.toggle-on", "messages_en.old-v0.yml");
            for (File file : List.of(config, messages)) {
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
                assertEquals(1, yaml.getInt("config-version"), file.getName());
                String backup = file.getName().replace(".yml", ".old-v0.yml");
                // The default 9 keeps a backup without config-version from passing as version 0.
                assertEquals(0, YamlConfiguration.loadConfiguration(new File(file.getParentFile(), backup)).getInt("config-version", 9));
            }
            String text = Files.readString(config.toPath());
            // The removed quit line comes back with its comment and default text, while the custom
            // join line is kept.
            assertTrue(text.contains("# Line when a player leaves") && text.contains("&8[&c-&8] &7{name}"), text);
            assertTrue(text.contains("&7hi {name}"), text);
            assertTrue(YamlConfiguration.loadConfiguration(messages).isString("msg.toggle-on"));
        }
    }

    @Test
    void placeholdersAndUnbundledLanguage() throws Exception {
        // German is asked for but not bundled, so the answers below are expected in English; the
        // announcement holds every placeholder plus the unknown %jpchat_x%.
        try (TestServer server = new TestServer(folder).config("language", "de")
                .config("announcer.messages", Map.of("p", List.of("%jpchat_name% %jpchat_namecolor% %jpchat_msgtoggle% %jpchat_socialspy% %jpchat_x%"))).start()) {
            List<String> out = server.run("join Steve op", "cmd Steve msgtoggle", "cmd Steve socialspy",
                    "cmd Steve namecolor red", "cmd console jpchat announce p");
            assertSaw(out, "Steve", "Private messages are now off.");
            assertSaw(out, "Steve", "Your name colour is now Red");
            // The name comes with its colour, and the unknown placeholder is left as typed.
            assertSaw(out, "Steve", "<red>Steve red false true %jpchat_x%");
        }
    }

    /**
     * Removes one key and marks the file as version 0, which is the case the start-up upgrade acts
     * on.
     */
    private static void downgrade(YamlConfiguration yaml, String key, File file) throws Exception {
        yaml.set(key, null);
        yaml.set("config-version", 0);
        yaml.save(file);
    }

    /**
     * Offline-mode players get a name-based UUID built from "OfflinePlayer:" plus the name, and
     * the player data file is named after it.
     */
    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
