/*
 * Test harness: one stand-in server in a temporary folder, loading JPChat from the class path as
 * the host does. It keeps every printed line, so a test runs console lines and then looks for what
 * a receiver got; config keys can be set before start, over the bundled config.yml.
 */
package com.jp.chat;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

final class TestServer implements AutoCloseable {

    final File folder;
    private final List<String> out = new CopyOnWriteArrayList<>();
    private StandInServer server;

    TestServer(File folder) {
        this.folder = folder;
    }

    File dataFile(String name) {
        return new File(folder, "plugins/JPChat/" + name);
    }

    /** Sets a config.yml key before start; the first call starts from the bundled file. */
    TestServer config(String path, Object value) throws IOException {
        File file = dataFile("config.yml");
        YamlConfiguration yaml = file.isFile() ? YamlConfiguration.loadConfiguration(file)
                : YamlConfiguration.loadConfiguration(new InputStreamReader(
                        getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        yaml.set(path, value);
        yaml.save(file);
        return this;
    }

    /** Turns the cooldown and anti-spam off, for tests that type several lines at once. */
    TestServer withoutChatLimits() throws IOException {
        return config("moderation.cooldown-enabled", false).config("moderation.anti-spam.enabled", false);
    }

    /** Starts the server and runs the first tick, where JPChat hooks PlaceholderAPI and Vault. */
    TestServer start() {
        server = new StandInServer(folder, out::add);
        server.start();
        server.tick();
        return this;
    }

    /** Runs console lines, then two ticks so the tasks they schedule run; returns what was printed. */
    List<String> run(String... lines) {
        out.clear();
        for (String line : lines) {
            server.command(line);
        }
        server.tick();
        server.tick();
        return List.copyOf(out);
    }

    /** Everything printed since start or the last run. */
    List<String> output() {
        return List.copyOf(out);
    }

    void restart() {
        server.stop();
        start();
    }

    @Override
    public void close() {
        if (server != null && !server.stopped()) {
            server.stop();
        }
    }

    /** Passes when a line to receiver holds every fragment; the failure shows all the lines. */
    static void assertSaw(List<String> lines, String receiver, String... fragments) {
        if (!saw(lines, receiver, fragments)) {
            fail("[" + receiver + "] never got " + List.of(fragments) + " in:\n" + String.join("\n", lines));
        }
    }

    static void assertNotSaw(List<String> lines, String receiver, String... fragments) {
        if (saw(lines, receiver, fragments)) {
            fail("[" + receiver + "] got " + List.of(fragments) + " in:\n" + String.join("\n", lines));
        }
    }

    private static boolean saw(List<String> lines, String receiver, String... fragments) {
        return lines.stream().anyMatch(line -> line.startsWith("[" + receiver + "] ")
                && List.of(fragments).stream().allMatch(line::contains));
    }
}
