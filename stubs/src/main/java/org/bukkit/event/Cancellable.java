/*
 * Stand-in for Paper's Cancellable: an event a listener can stop; handlers marked
 * ignoreCancelled are skipped once it is cancelled.
 */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
