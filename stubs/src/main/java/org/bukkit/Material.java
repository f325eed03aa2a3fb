// Host stand-in for the Minecraft server's Bukkit API: plain code written for this project, not the real server.
package org.bukkit;

import java.util.Locale;

/** Block and item types; a container block carries its slot count. */
public enum Material {
    AIR, STONE, DISPENSER(9), CHEST(27), HOPPER(5), BARRIER, LIME_DYE, ORANGE_DYE, RED_DYE, BOOK, PAPER,
    NAME_TAG, CLOCK, EMERALD, LIME_WOOL, RED_WOOL, SUGAR, ANVIL, TRIPWIRE_HOOK, WHEAT, BREAD, IRON_INGOT,
    DIAMOND;

    private final int slots;

    Material() { this(0); }
    Material(int slots) { this.slots = slots; }

    /** Inventory size of a container block, 0 for every other type. */
    public int getContainerSize() { return slots; }

    public static Material matchMaterial(String name) {
        if (name == null) return null;
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT).replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
