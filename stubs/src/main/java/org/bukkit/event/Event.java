/*
 * Stand-in for Paper's Event: the base of everything PluginManager.callEvent hands to listeners.
 * Handlers are found by reflection here, so no handler list is needed.
 */
package org.bukkit.event;

public abstract class Event {
}
