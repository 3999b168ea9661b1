/*
 * Stand-in for Paper's Player: an online player with a place in a world, metadata set by other
 * plug-ins (such as a vanish flag), a persistent data container and sounds.
 */
package org.bukkit.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;

public interface Player extends HumanEntity, OfflinePlayer {
    Location getLocation();

    boolean canSee(Player player);

    List<MetadataValue> getMetadata(String metadataKey);

    PersistentDataContainer getPersistentDataContainer();

    void playSound(Location location, Sound sound, float volume, float pitch);

    @Override
    boolean isOnline();
}
