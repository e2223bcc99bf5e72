// Stand-in of the Bukkit API for the stand-in server: keyed plug-in data on items, entities and blocks.
package org.bukkit.persistence;

import java.lang.reflect.Array;
import java.util.*;
import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (value == null) throw new IllegalArgumentException("The provided value cannot be null");
        values.put(key, copy(value));
    }
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getComplexType().isInstance(value)) throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName() + ") cannot store " + type.getComplexType().getSimpleName());
        return type.getComplexType().cast(copy(value));
    }
    /**
     * A value stored under another type gives the fallback here; Bukkit's getOrDefault goes
     * through get and so throws IllegalArgumentException in that case.
     */
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C fallback) { C value = has(key, type) ? get(key, type) : null; return value == null ? fallback : value; }
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return type.getComplexType().isInstance(values.get(key)); }
    public void remove(NamespacedKey key) { values.remove(key); }
    public Set<NamespacedKey> getKeys() { return new LinkedHashSet<>(values.keySet()); }
    public boolean isEmpty() { return values.isEmpty(); }
    public void copyTo(PersistentDataContainer other, boolean replace) { values.forEach((k, v) -> { if (replace || !other.values.containsKey(k)) other.values.put(k, copy(v)); }); }
    public PersistentDataContainer copy() { PersistentDataContainer copy = new PersistentDataContainer(); copyTo(copy, true); return copy; }
    /** Stand-in hook: single values with their type names, as saved files keep them. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> { if (!v.getClass().isArray()) map.put(k.toString(), List.of(v.getClass().getSimpleName(), v)); });
        return map;
    }
    public void deserialize(Map<?, ?> map) {
        map.forEach((k, v) -> {
            List<?> typed = (List<?>) v;
            Object value = typed.get(1);
            if (value instanceof Number n) value = switch ((String) typed.get(0)) {
                case "Byte" -> n.byteValue(); case "Short" -> n.shortValue(); case "Long" -> n.longValue();
                case "Float" -> n.floatValue(); case "Double" -> n.doubleValue(); default -> n.intValue(); };
            values.put(NamespacedKey.fromString((String) k), value);
        });
    }

    private static Object copy(Object value) {
        if (!value.getClass().isArray()) return value;
        int length = Array.getLength(value);
        Object copy = Array.newInstance(value.getClass().getComponentType(), length);
        System.arraycopy(value, 0, copy, 0, length);
        return copy;
    }
    private static Object key(Object value) {
        if (value instanceof long[] a) return Arrays.toString(a);
        if (value instanceof int[] a) return Arrays.toString(a);
        if (value instanceof byte[] a) return Arrays.toString(a);
        return value;
    }
    @Override public boolean equals(Object o) {
        if (!(o instanceof PersistentDataContainer other) || !values.keySet().equals(other.values.keySet())) return false;
        for (var e : values.entrySet()) if (!Objects.equals(key(e.getValue()), key(other.values.get(e.getKey())))) return false;
        return true;
    }
    @Override public int hashCode() { return values.keySet().hashCode(); }
}
