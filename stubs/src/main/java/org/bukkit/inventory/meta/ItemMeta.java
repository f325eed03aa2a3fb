// Host stand-in for the Minecraft server's Bukkit API: plain code written for this project, not the real server.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

/** An item's display name, lore and persistent data. */
public class ItemMeta implements PersistentDataHolder {
    private String displayName;
    private List<String> lore;
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    /**
     * Enchantments, custom model data, unbreakability and item flags are not kept, so these four
     * always give false or an empty set, whereas Bukkit's meta reports what was set on the item.
     */
    public boolean hasEnchants() { return false; }
    public boolean hasCustomModelData() { return false; }
    public boolean isUnbreakable() { return false; }
    public Set<ItemFlag> getItemFlags() { return Set.of(); }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public boolean isEmpty() { return displayName == null && !hasLore() && data.isEmpty(); }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.setLore(lore);
        copy.data = data.copy();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.hasLore() ? m.lore : null, hasLore() ? lore : null) && m.data.equals(data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, data); }

    @Override
    public String toString() { return "name=" + displayName + ", lore=" + lore + ", data=" + data; }

    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (displayName != null) out.put("display-name", displayName);
        if (hasLore()) out.put("lore", lore);
        if (!data.isEmpty()) out.put("data", data.serialize());
        return out;
    }

    public static ItemMeta deserialize(Map<?, ?> map) {
        ItemMeta meta = new ItemMeta();
        meta.displayName = (String) map.get("display-name");
        if (map.get("lore") instanceof List<?> l) meta.lore = l.stream().map(String::valueOf).toList();
        if (map.get("data") instanceof Map<?, ?> d) meta.data = PersistentDataContainer.deserialize(d);
        return meta;
    }
}
