// Stand-in of the Bukkit configuration API for the stand-in server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Section of a configuration tree; keys keep insertion order, '.' separates path parts. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String path;

    protected MemorySection() {
        root = (Configuration) this;
        path = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        root = parent.root;
        path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    /** The root defaults' value at this section's path, consulted when the path is absent here. */
    private Object def(String key) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(path.isEmpty() ? key : path + "." + key);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        map.forEach((key, value) -> {
            values.put(key, value);
            if (deep && value instanceof ConfigurationSection section) {
                section.getValues(true).forEach((child, v) -> values.put(key + "." + child, v));
            }
        });
        return values;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, def(path));
    }

    /** The value at the path in this tree only, or def when absent. */
    protected Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        // The path separator is always '.', where Bukkit takes it from the root's options.
        int dot = path.indexOf('.');
        Object value = map.get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) return value == null ? def : value;
        return value instanceof MemorySection section ? section.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            Object child = map.get(path.substring(0, dot));
            if (!(child instanceof MemorySection)) {
                if (value == null) return;
                child = section(path.substring(0, dot));
            }
            ((MemorySection) child).set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof ConfigurationSection || value instanceof Map) {
            // Sections and maps are copied into a new child section; nested ones become sections too.
            Map<?, ?> values = value instanceof ConfigurationSection section ? section.getValues(false) : (Map<?, ?>) value;
            MemorySection child = section(path);
            values.forEach((key, v) -> child.set(String.valueOf(key), v));
        } else {
            map.put(path, value);
        }
    }

    private MemorySection section(String key) {
        MemorySection child = new MemorySection(this, key);
        map.put(key, child);
        return child;
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, def(path) instanceof Number number ? number.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, null) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, def(path) instanceof Number number ? number.longValue() : 0L);
    }

    public long getLong(String path, long def) {
        return get(path, null) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, def(path) instanceof Number number ? number.doubleValue() : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, null) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, def(path) instanceof Boolean value && value);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean value ? value : def;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    private List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object value : list) {
                if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
                    result.add(String.valueOf(value));
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object value : list) {
                if (value instanceof Map<?, ?> values) result.add(values);
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // When only the defaults hold the section, this returns the defaults' own section, where
        // Bukkit creates an empty section at the path.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }
}
