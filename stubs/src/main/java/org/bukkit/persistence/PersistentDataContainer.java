// Host stand-in for the Minecraft server's Bukkit API: plain code written for this project, not the real server.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** Typed values under namespaced keys; a value only answers to the type it was set with. */
public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def) {
        C v = get(key, type);
        return v == null ? def : v;
    }

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }
    public void remove(NamespacedKey key) { values.remove(key); }
    public boolean isEmpty() { return values.isEmpty(); }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object o) { return o instanceof PersistentDataContainer c && c.values.equals(values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() { return values.toString(); }

    /** Each value as "tag:value", where the tag names its type (b, i or s). */
    public Map<String, String> serialize() {
        Map<String, String> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k.toString(), (v instanceof Byte ? "b" : v instanceof Integer ? "i" : "s") + ":" + v));
        return out;
    }

    public static PersistentDataContainer deserialize(Map<?, ?> map) {
        PersistentDataContainer data = new PersistentDataContainer();
        map.forEach((k, v) -> {
            String[] key = k.toString().split(":", 2);
            String[] value = v.toString().split(":", 2);
            Object parsed = switch (value[0]) {
                case "b" -> Byte.valueOf(value[1]);
                case "i" -> Integer.valueOf(value[1]);
                default -> value[1];
            };
            data.values.put(new NamespacedKey(key[0], key[1]), parsed);
        });
        return data;
    }
}
