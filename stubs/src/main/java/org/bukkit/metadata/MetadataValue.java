/*
 * Stand-in for Paper's MetadataValue: a value another plug-in attached to a player, such as a
 * vanish plug-in's "vanished" flag.
 */
package org.bukkit.metadata;

public interface MetadataValue {
    boolean asBoolean();
}
