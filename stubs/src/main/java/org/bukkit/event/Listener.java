/*
 * Stand-in for Paper's Listener: a marker for classes holding @EventHandler methods.
 */
package org.bukkit.event;

public interface Listener {
}
