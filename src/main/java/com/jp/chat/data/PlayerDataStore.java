/*
 * Keeps per-player chat settings in a ConcurrentHashMap backed by one YAML file per UUID under the
 * plugin's playerdata folder. Profiles enter the cache through get or loadAsync, which both call
 * read at most once per key, and leave it through unload. saveAsync and unload queue write on a
 * single daemon thread, so file writes run one at a time in the order they were submitted.
 * shutdown drains that queue and then writes any still-dirty cached profile on the calling thread.
 */
package com.jp.chat.data;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Per-player chat data: ignore list, "/msgtoggle", social-spy and name color. Profiles are cached in
 * memory; loading and saving can run on a single background I/O thread.
 */
public final class PlayerDataStore {
    private final JavaPlugin plugin;
    private final File folder;
    private final Map<UUID, ChatProfile> profiles = new ConcurrentHashMap<>();
    /**
     * One thread means queued reads and writes never overlap, and its daemon status keeps it from
     * holding the JVM open.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "JPChat-IO");
        t.setDaemon(true);
        return t;
    });

    public PlayerDataStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.folder = new File(plugin.getDataFolder(), "playerdata");
        // A failure here is only logged; later saves into the missing folder then fail inside
        // write and are logged there.
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("Could not create " + folder.getPath());
        }
    }

    /** Returns the cached profile, loading it synchronously if needed (avoid on the main thread for unloaded players). */
    public ChatProfile get(UUID id) {
        // computeIfAbsent runs read once per missing key and makes concurrent callers for the same
        // UUID wait for that result, so get and loadAsync never load the same player twice.
        return profiles.computeIfAbsent(id, this::read);
    }

    /** Loads a player's data asynchronously by scheduling a put onto the cache. */
    public void loadAsync(UUID id) {
        io.execute(() -> profiles.computeIfAbsent(id, this::read));
    }

    /** Removes a player's data from the cache, writing it back if it has unsaved changes. */
    public void unload(UUID id) {
        // The profile leaves the cache before its write is queued, so the shutdown flush never
        // sees it; its save depends on the queued task finishing within the shutdown wait.
        ChatProfile p = profiles.remove(id);
        if (p != null && p.dirty()) {
            io.execute(() -> write(id, p));
        }
    }

    public void saveAsync(UUID id) {
        ChatProfile p = profiles.get(id);
        if (p != null) {
            // Marking dirty first means a failed write leaves the flag set, so the shutdown flush
            // writes the profile again.
            p.markDirty();
            io.execute(() -> write(id, p));
        }
    }

    public void shutdown() {
        io.shutdown();
        try {
            // Waits up to 5 seconds for already queued writes; tasks queued before shutdown()
            // still run, but new ones are rejected.
            io.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        // Synchronous final flush so nothing is lost on stop.
        for (Map.Entry<UUID, ChatProfile> e : profiles.entrySet()) {
            if (e.getValue().dirty()) {
                write(e.getKey(), e.getValue());
            }
        }
    }

    private ChatProfile read(UUID id) {
        File file = new File(folder, id + ".yml");
        ChatProfile p = new ChatProfile();
        // A player with no file gets the defaults: messages on, social spy off and an empty name
        // color.
        if (!file.exists()) {
            return p;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String s : yaml.getStringList("ignored")) {
            try {
                // Unparseable entries are dropped, so the next successful write leaves them out of
                // the file.
                p.ignored().add(UUID.fromString(s));
            } catch (IllegalArgumentException ignored) {
                // bad entry, skip
            }
        }
        p.messagesEnabled(yaml.getBoolean("messages-enabled", true));
        p.socialSpy(yaml.getBoolean("social-spy", false));
        p.nameColor(yaml.getString("name-color", ""));
        return p;
    }

    /**
     * Synchronized on the store, so the I/O thread and the shutdown flush can never write at the
     * same time.
     */
    private synchronized void write(UUID id, ChatProfile p) {
        YamlConfiguration yaml = new YamlConfiguration();
        List<String> ignored = new ArrayList<>();
        for (UUID u : p.ignored()) {
            ignored.add(u.toString());
        }
        yaml.set("ignored", ignored);
        yaml.set("messages-enabled", p.messagesEnabled());
        yaml.set("social-spy", p.socialSpy());
        // An empty color is set as null, which removes the key; read then restores it as the
        // empty-string default.
        yaml.set("name-color", p.nameColor().isEmpty() ? null : p.nameColor());
        try {
            yaml.save(new File(folder, id + ".yml"));
            // dirty is cleared only after a successful save.
            p.clean();
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save chat data for " + id + ": " + e.getMessage());
        }
    }

    /** Mutable, concurrent per-player chat state. */
    public static final class ChatProfile {
        /**
         * A concurrent set, so write can iterate it on the I/O thread while the main thread adds
         * or removes entries.
         */
        private final Set<UUID> ignored = ConcurrentHashMap.newKeySet();
        private volatile boolean messagesEnabled = true;
        private volatile boolean socialSpy = false;
        private volatile String nameColor = "";
        private volatile boolean dirty = false;

        public Set<UUID> ignored() {
            return ignored;
        }

        public boolean messagesEnabled() {
            return messagesEnabled;
        }

        public void messagesEnabled(boolean value) {
            this.messagesEnabled = value;
        }

        public boolean socialSpy() {
            return socialSpy;
        }

        public void socialSpy(boolean value) {
            this.socialSpy = value;
        }

        public String nameColor() {
            return nameColor;
        }

        public void nameColor(String value) {
            // Null is stored as an empty string, so nameColor never returns null.
            this.nameColor = value == null ? "" : value;
        }

        /**
         * The flag changes only through markDirty and clean; the setters above leave it untouched,
         * so a changed value is saved only after saveAsync is called.
         */
        boolean dirty() {
            return dirty;
        }

        void markDirty() {
            this.dirty = true;
        }

        void clean() {
            this.dirty = false;
        }
    }
}
