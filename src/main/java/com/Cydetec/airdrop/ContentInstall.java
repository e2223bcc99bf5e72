/*
 * Decides the content install policy and which logical content files count as optional. The policy
 * comes from content-install.defaults, core or legacy with legacy as default, and omit combines it
 * with optional so core installs skip optional content. fresh detects a missing or empty data
 * folder, and initialiseFresh then writes and saves the core settings.
 */
package com.Cydetec.airdrop;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Separates fresh core installations from adoption of an existing Airdrop folder. */
public final class ContentInstall {
    private ContentInstall() {
    }

    public static boolean fresh(Path dataFolder) {
        // A missing folder is fresh; an existing one only if it has no entries at all, hidden
        // files included.
        if (!Files.exists(dataFolder)) return true;
        try (Stream<Path> children = Files.list(dataFolder)) {
            return children.findAny().isEmpty();
        } catch (IOException inspectionFailure) {
            throw new IllegalStateException("Cannot inspect AirDrops data folder", inspectionFailure);
        }
    }

    public static boolean core(JavaPlugin plugin) {
        // An invalid value throws here, so every omit call fails on bad configuration.
        String policy = plugin.getConfig().getString("content-install.defaults", "legacy");
        if (!Set.of("core", "legacy").contains(policy)) {
            throw new IllegalArgumentException("content-install.defaults must be core or legacy");
        }
        return policy.equals("core");
    }

    public static boolean optional(String logical) {
        // Optional means one of the listed names or a path under a listed directory, e.g.
        // bosses/x.yml is optional and loot.yml is not.
        return Set.of("armour-loot.yml", "legendary-custom.yml", "loot-additions-3.2.3.yml", "exchange.yml", "exchange-expansion.yml", "exchange-landmarks.yml", "reward-packs.yml", "eclipse.yml", "resource-pack.yml", "visual-upgrade.yml", "mob-cosmetics.yml").contains(logical)
                || List.of("landmarks/", "structures/", "events/", "bosses/", "visuals/", "creator-models/")
                .stream().anyMatch(logical::startsWith);
    }

    public static boolean omit(JavaPlugin plugin, String logical) {
        return core(plugin) && optional(logical);
    }

    /** Fresh core enables only explicit runtime content, never optional authored packages. */
    public static void initialiseFresh(AirdropPlugin plugin) {
        FileConfiguration config = plugin.getConfig();
        config.set("content-install.defaults", "core");
        config.set("content-layout.compact", true);
        config.set("airdrop.structure.enabled", false);
        // Each tier loses its structure and has its events switched off.
        for (String tier : List.of("common", "rare", "epic", "legendary")) {
            config.set("airdrop-tiers." + tier + ".structure", "");
            config.set("airdrop-tiers." + tier + ".events.enabled", false);
        }
        // Persists the changed settings to disk straight away.
        plugin.saveConfig();
        plugin.getLogger().info("Fresh core install: optional authoring is added through expansion imports; existing installations keep legacy defaults.");
    }
}
