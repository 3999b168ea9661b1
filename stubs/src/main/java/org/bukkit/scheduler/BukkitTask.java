/*
 * Stand-in for Paper's BukkitTask: a scheduled task that can be cancelled before it runs again.
 */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
