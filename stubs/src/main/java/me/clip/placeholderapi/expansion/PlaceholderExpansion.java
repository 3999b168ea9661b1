/*
 * Stand-in for PlaceholderAPI's PlaceholderExpansion: a plug-in's set of %identifier_...%
 * placeholders. register and unregister add it to and drop it from the stand-in's registry, kept
 * here by lower-cased identifier.
 */
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    private static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        return REGISTERED.putIfAbsent(getIdentifier().toLowerCase(Locale.ROOT), this) == null;
    }

    public boolean unregister() {
        return REGISTERED.remove(getIdentifier().toLowerCase(Locale.ROOT), this);
    }

    /** The stand-in's lookup for PlaceholderAPI.setPlaceholders; not part of the real API. */
    public static PlaceholderExpansion standInFind(String identifier) {
        return REGISTERED.get(identifier);
    }
}
