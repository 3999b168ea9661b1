/*
 * Stand-in for Paper's PluginManager: registers listeners, calls events and tells which plug-ins
 * are enabled.
 */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    boolean isPluginEnabled(String name);

    void callEvent(Event event);
}
