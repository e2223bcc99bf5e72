/*
 * Reloads the plugin's content definitions in two phases, so a bad file leaves the running
 * definitions untouched. run reads config.yml and validates it, then asks each subsystem to
 * prepare a replacement object without installing it. Only after every preparation and the pool
 * check succeed does it apply them in a fixed order. Refreshes after the apply phase go through
 * finish, which turns each failure into a named warning instead of an exception. validateMain,
 * integer and validatePools throw IllegalArgumentException naming the offending path, and that
 * message becomes the rejection reason.
 */
package com.Cydetec.airdrop;

import com.Cydetec.airdrop.boss.BossManager;
import com.Cydetec.airdrop.event.EventManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

final class ContentReload {
    private ContentReload() {}

    static List<String> run(AirdropPlugin plugin) throws Exception {
        // Throws before reading anything when called off the server thread.
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Reload must run on the server thread");
        // Captured before anything is applied; the install-policy check and both scheduling
        // refreshes at the end are passed this same object.
        FileConfiguration runningConfiguration = plugin.getConfig();
        try (ReloadInputs inputs = new ReloadInputs(plugin.getDataFolder().toPath())) {
            YamlConfiguration main = ReloadInputs.read(ContentFiles.file(plugin, "config.yml"));
            // Defaults come from the running configuration, so keys missing from the file read
            // their default values during validation.
            main.setDefaults(runningConfiguration.getDefaults());
            validateMain(main);
            String installPolicy = main.getString("content-install.defaults", "legacy");
            // A missing key counts as legacy; any value other than core or legacy rejects the
            // reload.
            if (!Set.of("core", "legacy").contains(installPolicy)) {
                throw new IllegalArgumentException(
                        "content-install.defaults must be core or legacy");
            }
            // The policy can be read here but not switched: a value that differs from the running
            // one rejects the whole reload before any preparation.
            if (!installPolicy.equals(runningConfiguration.getString(
                    "content-install.defaults", "legacy"))) {
                throw new IllegalArgumentException(
                        "Content installation policy changes require a controlled restart");
            }

            // Prepare phase: each call builds a replacement without installing it. Order matters
            // where results feed later calls: visual upgrades go into the exchange, creator
            // entries into a detached copy, bosses and landmarks into events, and these all go
            // into loot.
            LandmarkCatalog landmarks = plugin.getLandmarks().prepareReload();
            VisualSettings visuals = VisualSettings.prepare(plugin);
            VisualUpgrade visualUpgrades = plugin.getVisualUpgrade().prepareReload();
            AirdropExchange exchange = plugin.getExchange().prepareReload(visualUpgrades);
            YamlConfiguration rewardPacks = plugin.getRewardPacks().prepareReload();
            YamlConfiguration delivery = plugin.getDelivery().prepareReload();
            Map<String, CreatorContent.Entry> creatorEntries = plugin.getCreatorContent()
                    .prepareReload();
            // A detached instance holding the new entries, so loot preparation sees the new
            // creator routes while the live instance still serves the old ones.
            CreatorContent creatorContent = plugin.getCreatorContent().preparedCopy(
                    creatorEntries);
            BossManager bosses = plugin.getBossManager().prepareReload();
            EventManager events = plugin.getEventManager().prepareReload(bosses, landmarks);
            LootManager loot = plugin.getLootManager().prepareReload(creatorContent, landmarks,
                    exchange, visualUpgrades, visuals.models());
            // With no Eclipse component a no-op Runnable is used, so the apply phase can call run
            // unconditionally.
            Runnable eclipsePreparation = plugin.getEclipse() == null
                    ? () -> {} : plugin.getEclipse().prepareReload();
            // Pool event ids are checked against the prepared events, not the running ones.
            validatePools(main, events);
            // Last check before the apply phase; anything thrown up to this point leaves every
            // running definition as it was.
            inputs.verify();

            // Apply phase: installs the prepared objects in dependency order, with visual upgrades
            // before the exchange and bosses before events.
            plugin.applyMainConfig(main);
            plugin.getVisualUpgrade().applyReload(visualUpgrades);
            visuals.apply(plugin);
            plugin.getLandmarks().applyReload(landmarks);
            plugin.getExchange().applyReload(exchange);
            plugin.getRewardPacks().applyReload(rewardPacks);
            plugin.getCreatorContent().applyReload(creatorEntries);
            plugin.getBossManager().applyReload(bosses);
            plugin.getEventManager().applyReload(events);
            plugin.getLootManager().applyReload(loot);
            eclipsePreparation.run();
            // Closed explicitly before the refresh steps; the try-with-resources closes it again
            // on exit.
            inputs.close();

            // Each refresh below runs even if an earlier one failed; a failure only adds its name
            // to this list.
            ArrayList<String> warnings = new ArrayList<>();
            finish(plugin, warnings, "placed visuals",
                    () -> plugin.getPlacedItemVisuals().refreshSettings());
            finish(plugin, warnings, "trophy visuals",
                    () -> plugin.getTrophies().refreshLoadedDisplays());
            finish(plugin, warnings, "mob cosmetics",
                    () -> plugin.getMobCosmetics().refreshSettings());
            // The delivery settings prepared earlier are installed here inside finish, so a
            // failure becomes a warning rather than rejecting the reload.
            finish(plugin, warnings, "delivery visuals",
                    () -> plugin.getDelivery().applyReload(delivery));
            finish(plugin, warnings, "exchange menus",
                    () -> plugin.getExchange().close());
            finish(plugin, warnings, "reward menus",
                    () -> plugin.getRewardPacks().close());
            if (plugin.getEclipse() != null) {
                finish(plugin, warnings, "Eclipse menus",
                        () -> plugin.getEclipse().finishReload());
            }
            // Both schedulers receive the configuration captured at the start of run.
            finish(plugin, warnings, "automatic scheduling",
                    () -> plugin.getAirdropManager().reloadScheduling(runningConfiguration));
            finish(plugin, warnings, "Discord announcements",
                    () -> plugin.getDiscordManager().reloadScheduling(runningConfiguration));
            // Immutable copy; an empty list means every refresh succeeded.
            return List.copyOf(warnings);
        }
    }

    /**
     * Runs one refresh step and catches only RuntimeException. On failure it records the name as a
     * warning and logs the stack trace at SEVERE, and the remaining steps still run.
     */
    private static void finish(AirdropPlugin plugin, List<String> warnings, String name,
            Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            warnings.add(name);
            plugin.getLogger().log(Level.SEVERE,
                    "Definitions reloaded but " + name + " could not refresh", e);
        }
    }

    /**
     * Validates one integer setting. A value that is present must be a finite whole Number: 2.5
     * and the string "3" are rejected, while 3.0 passes as 3. A missing value is replaced by
     * fallback, which must also lie within min..max, so the range check applies in both cases.
     */
    public static void integer(YamlConfiguration configuration, String path,
    int fallback, int min, int max) {
        Object value = configuration.get(path);
        if (value != null && (!(value instanceof Number number)
                || !Double.isFinite(number.doubleValue())
                || number.doubleValue() != number.longValue())) {
            throw new IllegalArgumentException(path + " must be a whole number");
        }
        long valueLong = configuration.getLong(path, fallback);
        if (valueLong < min || valueLong > max) {
            throw new IllegalArgumentException(path + " must be " + min + ".." + max);
        }
    }

    static void validateMain(YamlConfiguration main) {
        if (main.getConfigurationSection("airdrop") == null) {
            throw new IllegalArgumentException("config.yml is missing airdrop");
        }
        integer(main, "airdrop.automatic.interval-minutes", 30, 1, 525600);
        integer(main, "airdrop.automatic.countdown-seconds", 30, 1, 3600);
        integer(main, "airdrop.location.min-distance", 500, 0, 30000000);
        // The lower bound is min-distance, so max may not be below it. A missing max-distance is
        // checked as its fallback 3000, so min-distance 4000 with no max-distance is rejected.
        integer(main, "airdrop.location.max-distance", 3000,
                main.getInt("airdrop.location.min-distance", 500), 30000000);
        integer(main, "airdrop.claiming.claim-time-seconds", 10, 1, 3600);

        // Unlike the integer settings, the claim distance may be fractional; it must be absent, or
        // a finite number above 0 and at most 30000000.
        Object claimDistance = main.get("airdrop.claiming.max-distance");
        if (claimDistance != null && (!(claimDistance instanceof Number number)
                || !Double.isFinite(number.doubleValue())
                || number.doubleValue() <= 0 || number.doubleValue() > 30000000)) {
            throw new IllegalArgumentException(
                    "airdrop.claiming.max-distance must be numeric, finite and greater than 0 (maximum 30000000)");
        }
        integer(main, "discord.announcements.interval-minutes", 60, 1, 525600);
        // Only keys that are present are checked; each value must be a YAML boolean, so a quoted
        // "true" fails.
        for (String path : List.of("airdrop.automatic.enabled", "discord.enabled",
                "discord.announcements.enabled")) {
            if (main.contains(path) && !(main.get(path) instanceof Boolean)) {
                throw new IllegalArgumentException(path + " must be true or false");
            }
        }
        // Sum of the four rarity weights, each 0..100000. At least one must be positive: weights
        // 0/0/0/5 pass, all zeros fail.
        double totalWeight = 0;
        for (String rarity : List.of("common", "rare", "epic", "legendary")) {
            integer(main, "airdrop.rarity-chances." + rarity, 0, 0, 100000);
            totalWeight += main.getInt("airdrop.rarity-chances." + rarity, 0);
            integer(main, "airdrop.loot-rolls." + rarity + ".min", 3, 0, 54);
            // The min roll count is the lower bound, so max must be at least min; a missing max
            // falls back to 5, so a min above 5 needs an explicit max.
            integer(main, "airdrop.loot-rolls." + rarity + ".max", 5,
            main.getInt("airdrop.loot-rolls." + rarity + ".min", 3), 54);
            String tierPath = "airdrop-tiers." + rarity;
            integer(main, tierPath + ".expiry-minutes", 30, 1, 525600);
            // The colour name is upper-cased first; ChatColor.valueOf throws
            // IllegalArgumentException for unknown names, which rejects the reload.
            String color = main.getString(tierPath + ".color", "WHITE")
                    .toUpperCase(Locale.ROOT);
            // PURPLE is accepted even though ChatColor has no such constant
            if (!color.equals("PURPLE")) ChatColor.valueOf(color);
            double chance = main.getDouble(tierPath + ".events.chance", 1.0);
            // Unlike the rarity weights, this chance is a double and must be finite and within
            // 0..100.
            if (!Double.isFinite(chance) || chance < 0 || chance > 100) {
                throw new IllegalArgumentException(tierPath + ".events.chance must be 0..100");
            }
        }
        if (totalWeight <= 0) {
            throw new IllegalArgumentException(
                    "At least one airdrop rarity must have positive weight");
        }
    }

    /**
     * Checks each tier's event pool rows. Every row needs a non-blank string id and a whole-number
     * weight of 1..100000, so 2.5 or 0 fail. The id must exist among the prepared events only when
     * that tier's events.enabled is true, so a disabled tier may name events that are not loaded.
     */
    private static void validatePools(YamlConfiguration main, EventManager events) {
        ConfigurationSection tiers = main.getConfigurationSection("airdrop-tiers");
        // Without an airdrop-tiers section there are no pools to check.
        if (tiers == null) return;
        for (String tier : tiers.getKeys(false)) {
            for (Map<?, ?> row : main.getMapList("airdrop-tiers." + tier + ".events.pool")) {
                Object id = row.get("id");
                Object weight = row.get("weight");
                if (!(id instanceof String eventId) || eventId.isBlank()
                        || !(weight instanceof Number number)
                        || number.doubleValue() != number.intValue()
                        || number.intValue() < 1 || number.intValue() > 100000) {
                    throw new IllegalArgumentException("Invalid event pool for tier " + tier);
                }
                if (main.getBoolean("airdrop-tiers." + tier + ".events.enabled", false)
                        && !events.hasEvent(eventId)) {
                    throw new IllegalArgumentException("Tier " + tier
                            + " references unavailable event " + eventId);
                }
            }
        }
    }
}
