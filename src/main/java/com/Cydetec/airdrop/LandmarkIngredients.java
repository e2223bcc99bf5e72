/*
 * Loads ingredient definitions from exchange-landmarks.yml, copying the bundled default first if
 * the file is missing, and uses them to build and recognise ingredient items. create builds an
 * item with the colourised name and lore, then marks it through tag with a persistent string
 * holding the ingredient id, and can pass it to visuals with a "loot/<rarity>/<id>" source.
 * identify reverses this: a marked item is accepted only when its type matches the definition, and
 * unmarked items fall back to legacy matching. When the file sets enabled to false, no definitions
 * load, so ids is empty and every lookup misses.
 */
package com.Cydetec.airdrop;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

final class LandmarkIngredients {
    /**
     * legacy comes from allow-legacy and defaults to true; it decides whether identify may accept
     * an unmarked item as this ingredient.
     */
    private record Definition(Material material, String name, List<String> lore, String rarity, boolean legacy) {}
    /**
     * Insertion order follows the YAML keys, so ids and the legacy loop in identify walk the
     * definitions in file order, and the first definition that matches wins.
     */
    private final Map<String, Definition> definitions = new LinkedHashMap<>();
    private final NamespacedKey key = new NamespacedKey("airdrops", "landmark_ingredient");
    private final NamespacedKey visualKey = new NamespacedKey("airdrops", "visual_source");
    /**
     * Assigned before the enabled check, so the parsed file is kept even when no definitions are
     * loaded.
     */
    final YamlConfiguration config;

    LandmarkIngredients(AirdropPlugin plugin) {
        var file = ContentFiles.file(plugin, "exchange-landmarks.yml");
        if (!file.exists()) {
            plugin.saveResource("exchange-landmarks.yml", false);
        }
        config = ContentFiles.read(plugin, file);
        if (!config.getBoolean("enabled", true)) {
            return;
        }
        var root = config.getConfigurationSection("ingredients");
        if (root != null) {
            for (String id : root.getKeys(false)) {
                try {
                    var section = root.getConfigurationSection(id);
                    // A missing section or material, or a material name Material.valueOf does not
                    // know, throws here; the catch logs a warning and skips only that id.
                    definitions.put(id, new Definition(Material.valueOf(section.getString("material")),
                            section.getString("name", id), section.getStringList("lore"), section.getString("rarity"),
                            section.getBoolean("allow-legacy", true)));
                } catch (RuntimeException error) {
                    ReloadInputs.warning(plugin, "Invalid landmark ingredient " + id + ": " + error.getMessage());
                }
            }
        }
    }

    Set<String> ids() {
        return Collections.unmodifiableSet(definitions.keySet());
    }

    boolean contains(String id) {
        return id != null && definitions.containsKey(id);
    }

    String name(String id) {
        var definition = definitions.get(id);
        // Unknown ids come back unchanged; a known name has its '&' codes translated and then all
        // colour stripped, so "&6Stone" becomes "Stone", which is the form identify compares
        // against.
        return definition == null ? id : ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', definition.name()));
    }

    private List<String> clean(List<String> lines) {
        // Applies the same translate-then-strip step to each lore line, so lore with and without
        // colour codes compares equal.
        return lines.stream().map(line -> ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', line))).toList();
    }

    String identify(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        var meta = item.getItemMeta();
        var data = meta.getPersistentDataContainer();
        var id = data.get(key, PersistentDataType.STRING);
        if (id != null) {
            var definition = definitions.get(id);
            // A marker naming an unknown id, or sitting on an item of another material, yields
            // null and does not fall back to legacy matching.
            return definition != null && item.getType() == definition.material() ? id : null;
        }
        // Items without the marker: legacy matching by visual source, or by name and lore.
        var visualSource = data.get(visualKey, PersistentDataType.STRING);
        for (var entry : definitions.entrySet()) {
            var definition = entry.getValue();
            if (definition.material() != item.getType()) continue;
            // For rarity "rare" and id "crystal", this matches a visual source of
            // "loot/rare/crystal", the same string create passes to visuals.apply.
            if (definition.legacy() && ("loot/" + definition.rarity() + "/" + entry.getKey()).equals(visualSource)) return entry.getKey();
            // Name and lore are compared after colour stripping on both sides; an item without
            // lore matches only a definition whose lore list is empty.
            if (definition.legacy() && meta.hasDisplayName()
                    && name(entry.getKey()).equals(ChatColor.stripColor(meta.getDisplayName()))
                    && clean(definition.lore()).equals(meta.hasLore() ? clean(meta.getLore()) : List.of())) {
                return entry.getKey();
            }
        }
        return null;
    }

    void tag(ItemStack item, String id) {
        var definition = definitions.get(id);
        // Does nothing for an unknown id or a material mismatch, so the marker never lands on an
        // item of the wrong type.
        if (definition == null || item.getType() != definition.material()) return;
        var meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, id);
        item.setItemMeta(meta);
    }

    ItemStack create(String id, int amount, VisualUpgrade visuals) {
        var definition = definitions.get(id);
        // The amount is bounded to 1–64 whatever the material's own stack size is.
        if (definition == null || amount < 1 || amount > 64) {
            throw new IllegalArgumentException("Invalid ingredient");
        }
        var item = new ItemStack(definition.material(), amount);
        var meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', definition.name()));
        meta.setLore(definition.lore().stream().map(line -> ChatColor.translateAlternateColorCodes('&', line)).toList());
        item.setItemMeta(meta);
        // Tagging must come after setItemMeta, because tag reads the meta back from the item; if
        // it ran first, the earlier meta copy set here would overwrite the marker.
        tag(item, id);
        // The visual source is built the same way identify rebuilds it for legacy matching.
        if (visuals != null) visuals.apply(item, "loot/" + definition.rarity() + "/" + id);
        return item;
    }
}
