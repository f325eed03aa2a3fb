package org.garvania.crafter;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds an item from a hand-written config section: material, amount (default 1), and optional
 * name and lore with '&' colour codes.
 */
public class ItemBuilder {

    /**
     * Returns null when material names no known material.
     */
    public static ItemStack build(ConfigurationSection section) {
        Material material = Material.matchMaterial(section.getString("material", ""));
        if (material == null) return null;
        ItemStack item = new ItemStack(material, section.getInt("amount", 1));
        // Meta is touched only for a name or lore, so plain items stay similar to dropped ones.
        if (section.contains("name") || section.contains("lore")) {
            ItemMeta meta = item.getItemMeta();
            if (meta == null) return item;
            if (section.contains("name")) {
                meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', section.getString("name")));
            }
            if (section.contains("lore")) {
                List<String> lore = new ArrayList<>();
                for (String line : section.getStringList("lore")) {
                    lore.add(ChatColor.translateAlternateColorCodes('&', line));
                }
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}
