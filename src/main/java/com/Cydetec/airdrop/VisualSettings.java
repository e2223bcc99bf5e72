/*
 * Reads four visual toggles from three content files and pushes them into the trophy, utility
 * item, placed visual and mob cosmetic services. prepare only reads and validates, so a bad value
 * throws before apply changes anything.
 */
package com.Cydetec.airdrop;

import org.bukkit.configuration.file.YamlConfiguration;

record VisualSettings(boolean models, boolean placed, boolean mobs, boolean mobModels) {
    static VisualSettings prepare(AirdropPlugin plugin) {
        YamlConfiguration resources = ContentFiles.read(plugin,
                ContentFiles.file(plugin, "resource-pack.yml"));
        YamlConfiguration visual = ContentFiles.read(plugin,
                ContentFiles.file(plugin, "visual-upgrade.yml"));
        YamlConfiguration cosmetics = ContentFiles.read(plugin,
                ContentFiles.file(plugin, "mob-cosmetics.yml"));
        return new VisualSettings(
                flag(resources, "enabled", false),
                flag(visual, "enabled", true) && flag(visual, "placed-visuals", true),
                flag(cosmetics, "enabled", false),
                flag(cosmetics, "custom-models", false));
    }

    private static boolean flag(YamlConfiguration file, String key, boolean fallback) {
        // A present key holding anything other than a boolean, such as the string "yes", is
        // rejected instead of falling back; only a missing key yields the fallback.
        if (file.contains(key) && !(file.get(key) instanceof Boolean))
            throw new IllegalArgumentException(key + " must be true or false");
        return file.getBoolean(key, fallback);
    }

    void apply(AirdropPlugin plugin) {
        plugin.getTrophies().applyModels(models);
        plugin.getUtilityItems().applyModels(models);
        plugin.getPlacedItemVisuals().applyEnabled(placed);
        plugin.getMobCosmetics().applySettings(mobs, mobModels);
    }
}
