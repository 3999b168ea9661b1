/*
 * Stand-in for Paper's OfflinePlayer: a player the server knows, online or not.
 */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();

    boolean isOnline();
}
