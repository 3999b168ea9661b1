/*
 * Stand-in for Paper's InventoryView: the menu a player has open, as seen by that player.
 */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    HumanEntity getPlayer();
}
