/*
 * Stand-in for Paper's InventoryHolder: whatever owns an inventory; menus use their own holder to
 * recognise their clicks.
 */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
