/*
 * Stand-in for Paper's ItemStack: a material, an amount and a meta with a display name and lore.
 * As on the host, getItemMeta hands out a copy (null for air) and editMeta changes the stack's
 * own; the hover event shows the item by its key and amount.
 */
package org.bukkit.inventory;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.event.HoverEventSource;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * equals and hashCode are not overridden, so stacks match only as the same object, unlike Paper,
 * which compares type, amount and meta.
 */
public final class ItemStack implements HoverEventSource<HoverEvent.ShowItem> {
    private final Material type;
    private final int amount;
    private Meta meta = new Meta(null, null);

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    public ItemMeta getItemMeta() {
        return type.isAir() ? null : new Meta(meta.displayName, meta.lore);
    }

    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        if (type.isAir()) {
            return false;
        }
        Meta copy = new Meta(meta.displayName, meta.lore);
        consumer.accept(copy);
        meta = copy;
        return true;
    }

    public String translationKey() {
        return (type.isBlock() ? "block" : "item") + ".minecraft." + type.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public HoverEvent<HoverEvent.ShowItem> asHoverEvent(UnaryOperator<HoverEvent.ShowItem> op) {
        // Display name and lore are not passed to the hover, unlike Paper, which shows the item
        // with its data.
        Key key = Key.key("minecraft", type.name().toLowerCase(Locale.ROOT));
        return HoverEvent.showItem(op.apply(HoverEvent.ShowItem.showItem(key, amount)));
    }

    private static final class Meta implements ItemMeta {
        private Component displayName;
        private List<Component> lore;

        private Meta(Component displayName, List<Component> lore) {
            this.displayName = displayName;
            this.lore = lore;
        }

        @Override
        public Component displayName() {
            return displayName;
        }

        @Override
        public void displayName(Component displayName) {
            this.displayName = displayName;
        }

        @Override
        public boolean hasDisplayName() {
            return displayName != null;
        }

        @Override
        public List<Component> lore() {
            return lore;
        }

        @Override
        public void lore(List<? extends Component> lore) {
            this.lore = lore == null ? null : List.copyOf(lore);
        }
    }
}
