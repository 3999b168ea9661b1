/*
 * Stand-in for Paper's MemorySection: a section held in memory, in file order. As on the host, the
 * one-argument getters fall back to the root's defaults for a missing key, while the getters with
 * a def argument return that def instead. Comments are kept per key: a null line stands for a
 * blank line and "" for an empty comment line.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();
    private final Map<String, List<String>> inlineComments = new HashMap<>();
    private final MemorySection root;
    private final String fullPath;

    /** The root section; only a Configuration is one. */
    protected MemorySection() {
        // Bukkit throws IllegalStateException when this root constructor runs for a class that is
        // not a Configuration; this stub makes any subclass a root without that check.
        this.root = this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                for (String child : section.getKeys(true)) {
                    keys.add(entry.getKey() + "." + child);
                }
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        Object value = get(path, null);
        if (value == null && root instanceof Configuration config && config.getDefaults() != null) {
            return config.getDefaults().get(fullPath.isEmpty() ? path : fullPath + "." + path);
        }
        return value;
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        // Paths always split on '.', where Bukkit splits on the separator set in the root's
        // options, which is '.' unless changed.
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = values.get(path);
            return value == null ? def : value;
        }
        return values.get(path.substring(0, dot)) instanceof MemorySection child
                ? child.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            MemorySection child = values.get(key) instanceof MemorySection existing ? existing
                    : value == null ? null : (MemorySection) createSection(key);
            if (child != null) {
                child.set(path.substring(dot + 1), value);
            }
        } else if (value == null) {
            values.remove(path);
            comments.remove(path);
            inlineComments.remove(path);
        } else {
            values.put(path, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            ConfigurationSection child = values.get(key) instanceof MemorySection existing ? existing : createSection(key);
            return child.createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection(this, path);
        values.put(path, section);
        return section;
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean bool && bool;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean bool ? bool : def;
    }

    /** A scalar is not a list, so it gives an empty list as on the host. */
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean
                        || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) {
                    result.add(map);
                }
            }
        }
        return result;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // For a key missing here whose defaults hold a section, this returns the defaults' own
        // section, unlike Bukkit, which creates an empty section at that path in this
        // configuration and returns that.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public List<String> getComments(String path) {
        return comments(path, false);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        setComments(path, lines, false);
    }

    @Override
    public List<String> getInlineComments(String path) {
        return comments(path, true);
    }

    @Override
    public void setInlineComments(String path, List<String> lines) {
        setComments(path, lines, true);
    }

    private List<String> comments(String path, boolean inline) {
        MemorySection owner = owner(path);
        String key = path.substring(path.lastIndexOf('.') + 1);
        return owner == null ? List.of() : (inline ? owner.inlineComments : owner.comments).getOrDefault(key, List.of());
    }

    private void setComments(String path, List<String> lines, boolean inline) {
        MemorySection owner = owner(path);
        String key = path.substring(path.lastIndexOf('.') + 1);
        // Like the host, comments attach only to a key that exists.
        if (owner == null || !owner.values.containsKey(key)) {
            return;
        }
        Map<String, List<String>> target = inline ? owner.inlineComments : owner.comments;
        if (lines == null || lines.isEmpty()) {
            target.remove(key);
        } else {
            // Not List.copyOf: null entries (blank lines) must survive.
            target.put(key, Collections.unmodifiableList(new ArrayList<>(lines)));
        }
    }

    /** The section holding the path's last key, or null when a section on the way is missing. */
    private MemorySection owner(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? this : get(path.substring(0, dot), null) instanceof MemorySection section ? section : null;
    }

    @Override
    public String toString() {
        // Bukkit's text also names the root's class, as root='...'; this stub gives only the path.
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
