// Stand-in of the Bukkit API for the stand-in server: a namespace:key identifier.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+"), KEY = Pattern.compile("[a-z0-9/._-]+");
    private final String namespace, key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !NAMESPACE.matcher(namespace).matches()) throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        if (key == null || !KEY.matcher(key).matches()) throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        // Lacks Bukkit's length check: Bukkit rejects a namespace:key of 256 or more characters
        // with IllegalArgumentException, while any length passes here.
        this.namespace = namespace; this.key = key;
    }
    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT)); }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }
    public static NamespacedKey fromString(String string) { return fromString(string, null); }
    public static NamespacedKey fromString(String string, Plugin defaultNamespace) {
        if (string == null || string.isEmpty()) throw new IllegalArgumentException("Input string must not be empty or null");
        String[] parts = string.split(":", -1);
        if (parts.length > 2) return null;
        String key = parts.length == 2 ? parts[1] : parts[0];
        if (key.isEmpty() || !KEY.matcher(key).matches()) return null;
        if (parts.length == 1) return defaultNamespace == null ? minecraft(key) : new NamespacedKey(defaultNamespace, key);
        String namespace = parts[0].isEmpty() ? (defaultNamespace == null ? MINECRAFT : defaultNamespace.getName().toLowerCase(Locale.ROOT)) : parts[0];
        return NAMESPACE.matcher(namespace).matches() ? new NamespacedKey(namespace, key) : null;
    }
    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    public String asString() { return namespace + ":" + key; }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && namespace.equals(k.namespace) && key.equals(k.key); }
    @Override public int hashCode() { return asString().hashCode(); }
    @Override public String toString() { return asString(); }
}
