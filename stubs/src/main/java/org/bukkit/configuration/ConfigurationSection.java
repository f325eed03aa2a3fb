// Host stand-in for the Minecraft server's Bukkit API: plain code written for this project, not the real server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/** Values under dotted paths; a nested section is a value of its own. */
public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
        });
        return keys;
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        ConfigurationSection s = getConfigurationSection(path.substring(0, dot));
        return s == null ? null : s.get(path.substring(dot + 1));
    }

    /** A null value deletes the path. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        ConfigurationSection s = getConfigurationSection(head);
        if (s == null) {
            if (value == null) return;
            s = new ConfigurationSection();
            map.put(head, s);
        }
        s.set(path.substring(dot + 1), value);
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }
    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null ? def : v.toString();
    }

    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public boolean isItemStack(String path) { return get(path) instanceof ItemStack; }
    public ItemStack getItemStack(String path) { return get(path) instanceof ItemStack i ? i : null; }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        // Every element becomes text in this stub, null and nested maps included, whereas Bukkit
        // keeps only strings and boxed primitives and skips the rest.
        if (get(path) instanceof List<?> l) l.forEach(o -> list.add(String.valueOf(o)));
        return list;
    }

    /** Fills this section from parsed YAML; saved items come back as ItemStacks. */
    protected void load(Map<?, ?> values) {
        values.forEach((k, v) -> map.put(String.valueOf(k), fromYaml(v)));
    }

    private static Object fromYaml(Object v) {
        if (!(v instanceof Map<?, ?> m)) return v;
        // Only maps tagged as ItemStack are turned back into objects in this stub, whereas
        // Bukkit's YAML loader does this for any registered configuration-serializable class.
        if (ItemStack.class.getName().equals(m.get("=="))) return ItemStack.deserialize(m);
        ConfigurationSection s = new ConfigurationSection();
        s.load(m);
        return s;
    }

    /** This section as plain maps, lists and values for YAML. */
    protected Map<String, Object> toYaml() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toYaml()
                : v instanceof ItemStack i ? i.serialize() : v));
        return out;
    }
}
