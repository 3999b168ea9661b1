/*
 * The stand-in server's inventories: a menu made by Bukkit.createInventory (with its title), or a
 * player's own inventory (which also has the main-hand item).
 */
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class Menu implements PlayerInventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;
    private ItemStack mainHand;

    Menu(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    Component title() {
        return title;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    /** An empty hand holds air, never null, as on the host. */
    @Override
    public ItemStack getItemInMainHand() {
        return mainHand == null ? new ItemStack(Material.AIR, 0) : mainHand;
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        this.mainHand = item;
    }
}
