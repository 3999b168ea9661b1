/*
 * Stand-in for Paper's World: only its name. The stand-in server keeps one object per name, so
 * worlds compare by identity as they do on the real host.
 */
package org.bukkit;

public interface World {
    String getName();
}
