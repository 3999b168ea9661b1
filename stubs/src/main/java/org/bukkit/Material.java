/*
 * Stand-in for Paper's Material: a short list of item types, enough for menus, showcases and
 * rewards. Blocks are marked so their translation key starts with "block." as on the host.
 */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true),
    WHITE_WOOL(true),
    RED_WOOL(true),
    ORANGE_WOOL(true),
    YELLOW_WOOL(true),
    LIME_WOOL(true),
    LIGHT_BLUE_WOOL(true),
    BLUE_WOOL(true),
    PURPLE_WOOL(true),
    PINK_WOOL(true),
    GRAY_WOOL(true),
    BLACK_WOOL(true),
    GOLD_INGOT(false),
    GOLD_BLOCK(true),
    DIAMOND(false),
    DIAMOND_SWORD(false),
    IRON_SWORD(false),
    STONE(true),
    DIRT(true),
    BARRIER(true),
    NAME_TAG(false),
    PAPER(false),
    BOOK(false),
    APPLE(false),
    BREAD(false);

    private final boolean block;

    Material(boolean block) {
        this.block = block;
    }

    /** Accepts "red_wool", "RED WOOL" or "minecraft:red_wool"; null when no such material. */
    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** ItemStack.translationKey needs it, as on the host. */
    public boolean isBlock() {
        return block;
    }
}
