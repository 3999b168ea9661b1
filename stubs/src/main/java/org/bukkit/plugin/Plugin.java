/*
 * Stand-in for Paper's Plugin: a loaded plug-in, named. Registrations (events, tasks, services)
 * take one as their owner.
 */
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
