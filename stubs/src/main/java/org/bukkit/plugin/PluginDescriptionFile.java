// Stand-in of the Bukkit API for the stand-in server: the parsed plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.*;
import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> map;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml().load(stream);
        if (!(loaded instanceof Map)) throw new IllegalArgumentException("plugin.yml is not a map");
        map = (Map<String, Object>) loaded;
        // Bad input raises IllegalArgumentException here, where Bukkit throws
        // InvalidDescriptionException, and a missing version is accepted here, which Bukkit
        // rejects.
        if (getName() == null || getMain() == null) throw new IllegalArgumentException("plugin.yml needs name and main");
    }
    public String getName() { return (String) map.get("name"); }
    public String getMain() { return (String) map.get("main"); }
    public String getVersion() { return String.valueOf(map.getOrDefault("version", "")); }
    public String getFullName() { return getName() + " v" + getVersion(); }
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
        Object raw = map.get("commands");
        if (raw instanceof Map<?, ?> m) m.forEach((k, v) -> commands.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
        return commands;
    }
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        Map<String, Map<String, Object>> permissions = new LinkedHashMap<>();
        Object raw = map.get("permissions");
        if (raw instanceof Map<?, ?> m) m.forEach((k, v) -> permissions.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
        return permissions;
    }
}
