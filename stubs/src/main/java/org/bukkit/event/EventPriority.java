/*
 * Stand-in for Paper's EventPriority: handlers run in declaration order, LOWEST first and MONITOR
 * last.
 */
package org.bukkit.event;

public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
