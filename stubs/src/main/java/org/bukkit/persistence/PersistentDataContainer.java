/*
 * Stand-in for Paper's PersistentDataContainer: tags stored on a player by plug-ins; the
 * stand-in's players carry none unless the server sets them.
 */
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    boolean has(NamespacedKey key);
}
