/*
 * Merges extra loot entries from a bundled YAML file into an existing loot section, creating the
 * file from plugin resources on first use and doing nothing when it sets enabled to false. merge
 * walks two levels, rarity then entry key, and returns how many entries it added.
 */
package com.Cydetec.airdrop;

import org.bukkit.configuration.ConfigurationSection;

final class LootAdditions {
    static void load(AirdropPlugin plugin, ConfigurationSection loot) {
        var fileName = "loot-additions-3.2.3.yml";
        var file = ContentFiles.file(plugin, fileName);
        if (!file.exists()) {
            plugin.saveResource(fileName, false);
        }
        var additions = ContentFiles.read(plugin, file);
        if (!additions.getBoolean("enabled", true)) return;

        // A file without a loot section adds nothing, because merge returns 0 for null.
        merge(loot, additions.getConfigurationSection("loot"));
    }

    // Only entries absent from the destination are added; existing ones are kept.
    static int merge(ConfigurationSection destination, ConfigurationSection additions) {
        if (additions == null) return 0;
        int added = 0;
        for (var rarity : additions.getKeys(false)) {
            var rarityRoot = additions.getConfigurationSection(rarity);
            if (rarityRoot == null) continue;
            for (var key : rarityRoot.getKeys(false)) {
                var entry = rarityRoot.getConfigurationSection(key);
                var path = rarity + "." + key;
                // If additions has common.apple and the destination already contains common.apple,
                // the entry is skipped; entries that are not sections are ignored.
                if (entry != null && !destination.contains(path)) {
                    destination.set(path, entry);
                    added++;
                }
            }
        }
        return added;
    }
}
