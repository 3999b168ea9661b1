/*
 * Stand-in for Paper's ServicePriority: which provider of a service wins, Lowest to Highest.
 */
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
