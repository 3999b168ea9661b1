/*
 * Stand-in for Paper's ItemMeta: an item's display name and lore; null means none set.
 */
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface ItemMeta {
    Component displayName();

    void displayName(Component displayName);

    boolean hasDisplayName();

    List<Component> lore();

    void lore(List<? extends Component> lore);
}
