// Stand-in of the Bukkit configuration API for the stand-in server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/** YAML file configuration: safe loading, block-style saving with 2-space indent. */
public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        LoaderOptions loader = new LoaderOptions();
        loader.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setSplitLines(false);
        dumper.setDereferenceAliases(true);
        Representer representer = new Representer(dumper) {{
            // Only ItemStack gets a representer, written as its serialize() map; Bukkit represents
            // every ConfigurationSerializable and adds the "==" type key itself.
            representers.put(org.bukkit.inventory.ItemStack.class, item -> representMapping(Tag.MAP, ((org.bukkit.inventory.ItemStack) item).serialize(), DumperOptions.FlowStyle.BLOCK));
        }};
        return new Yaml(new SafeConstructor(loader), representer, dumper, loader);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = yaml().load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception.getMessage(), exception);
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map");
        }
        map.clear();
        if (data != null) ((Map<?, ?>) data).forEach((key, value) -> set(String.valueOf(key), revive(value)));
    }

    /** Maps saved from items (marked "==") become items again. */
    private static Object revive(Object value) {
        if (!(value instanceof Map<?, ?> map)) return value;
        // Only ItemStack maps come back as objects, where Bukkit's loader rebuilds any registered
        // "==" type.
        if ("org.bukkit.inventory.ItemStack".equals(map.get("=="))) return org.bukkit.inventory.ItemStack.deserialize(map);
        Map<Object, Object> copy = new LinkedHashMap<>();
        map.forEach((k, v) -> copy.put(k, revive(v)));
        return copy;
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = plain(this);
        return values.isEmpty() ? "" : yaml().dump(values);
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> values = new LinkedHashMap<>();
        section.getValues(false).forEach((key, value) ->
                values.put(key, value instanceof ConfigurationSection child ? plain(child) : value));
        return values;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
        } catch (IOException | InvalidConfigurationException exception) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException exception) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load configuration from stream", exception);
        }
        return config;
    }
}
