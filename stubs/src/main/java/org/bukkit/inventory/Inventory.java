/*
 * Stand-in for Paper's Inventory: numbered slots of items, owned by a holder; menus made with
 * Bukkit.createInventory carry a title that the stand-in server prints when one is opened.
 */
package org.bukkit.inventory;

public interface Inventory {
    InventoryHolder getHolder();

    int getSize();

    void setItem(int index, ItemStack item);

    ItemStack getItem(int index);
}
