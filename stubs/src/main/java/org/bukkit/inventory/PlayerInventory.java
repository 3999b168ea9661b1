/*
 * Stand-in for Paper's PlayerInventory: a player's own inventory, of which only the main hand
 * matters to the plug-in.
 */
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);
}
