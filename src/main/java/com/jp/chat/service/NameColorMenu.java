/*
 * Chest menu behind /namecolor: one item per configured name colour, drawn in that colour, plus a
 * reset item. Clicking a colour or the reset item picks it through choose, which the command also
 * calls directly; choose checks the colour's permission, stores the key in the player's profile
 * and saves it. Clicks anywhere in the menu's view are cancelled so no item can be taken.
 */
package com.jp.chat.service;

import com.jp.chat.JPChat;
import com.jp.chat.config.Settings;
import com.jp.chat.data.PlayerDataStore;
import com.jp.chat.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class NameColorMenu implements Listener {

    private final JPChat plugin;

    public NameColorMenu(JPChat plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        Settings.NameColors settings = plugin.settings().nameColors();
        String current = plugin.playerData().get(player.getUniqueId()).nameColor();
        List<Settings.NameColor> shown = new ArrayList<>();
        for (Settings.NameColor color : settings.colors()) {
            if (settings.showLocked() || allowed(player, color)) {
                shown.add(color);
            }
        }
        // A chest holds at most 54 slots and one is kept for the reset item, so colours past the
        // 53rd are not shown.
        if (shown.size() > 53) {
            shown = shown.subList(0, 53);
        }
        int size = (shown.size() / 9 + 1) * 9;

        Holder holder = new Holder(shown);
        Inventory inventory = Bukkit.createInventory(holder, size, plugin.messages().plain("namecolor.menu-title"));
        holder.inventory = inventory;
        for (int slot = 0; slot < shown.size(); slot++) {
            Settings.NameColor color = shown.get(slot);
            Material material = Material.matchMaterial(color.icon());
            ItemStack item = new ItemStack(material == null ? Material.WHITE_WOOL : material);
            String lore = !allowed(player, color) ? "namecolor.lore-locked"
                : color.key().equals(current) ? "namecolor.lore-selected" : "namecolor.lore-select";
            item.editMeta(meta -> {
                // The name is escaped so only the configured style colours it.
                meta.displayName(Text.parse(color.style().replace("{name}", Text.escape(color.name()))));
                meta.lore(List.of(plugin.messages().plain(lore)));
            });
            inventory.setItem(slot, item);
        }
        ItemStack reset = new ItemStack(Material.BARRIER);
        reset.editMeta(meta -> meta.displayName(plugin.messages().plain("namecolor.reset-item")));
        inventory.setItem(size - 1, reset);
        player.openInventory(inventory);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // getInventory is the top inventory of the view, so clicks in the player's own inventory
        // below the menu are cancelled as well, which stops shift-clicks moving items in.
        if (!(event.getInventory().getHolder() instanceof Holder holder)) {
            return;
        }
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        int slot = event.getRawSlot();
        if (slot >= 0 && slot < holder.colors.size()) {
            choose(player, holder.colors.get(slot));
            player.closeInventory();
        } else if (slot == event.getInventory().getSize() - 1) {
            choose(player, null);
            player.closeInventory();
        }
    }

    /** A null colour resets the player to the default style. */
    public void choose(Player player, Settings.NameColor color) {
        PlayerDataStore.ChatProfile profile = plugin.playerData().get(player.getUniqueId());
        if (color == null) {
            profile.nameColor(null);
            plugin.playerData().saveAsync(player.getUniqueId());
            plugin.messages().send(player, "namecolor.reset");
            return;
        }
        // Locked colours can still be clicked in the menu when show-locked is on, so the
        // permission is checked here rather than when the menu is built.
        if (!allowed(player, color)) {
            plugin.messages().send(player, "namecolor.locked", "color", Text.escape(color.name()));
            return;
        }
        profile.nameColor(color.key());
        plugin.playerData().saveAsync(player.getUniqueId());
        plugin.messages().send(player, "namecolor.set", "color", Text.escape(color.name()));
    }

    /** A blank permission means the colour is free for everyone. */
    private static boolean allowed(Player player, Settings.NameColor color) {
        return color.permission().isBlank() || player.hasPermission(color.permission());
    }

    /** Marks an inventory as this menu and remembers which colour sits in which slot. */
    private static final class Holder implements InventoryHolder {
        private final List<Settings.NameColor> colors;
        private Inventory inventory;

        private Holder(List<Settings.NameColor> colors) {
            this.colors = colors;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
