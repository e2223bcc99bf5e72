/*
 * Loads boss definitions from YAML files in a bosses folder into a registry keyed by normalized
 * id, spawns them as living entities with a configured name, health, damage, persistent-data tag
 * and optional boss bar, and tracks each spawned boss until it is unregistered or removed. Reload
 * runs in two steps: prepareReload builds a separate manager that shares this history and loads
 * into it, and applyReload copies that candidate's definitions into this registry. Active bosses
 * live in their own map, so a reload leaves them untouched. Each spawn starts a history record
 * whose escape count drives veteran bonuses, and unregistering or removing bosses finishes that
 * record with a reason.
 */
package com.Cydetec.airdrop.boss;

import com.Cydetec.airdrop.AirdropPlugin;
import com.Cydetec.airdrop.ContentFiles;
import com.Cydetec.airdrop.ReloadInputs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/**
 * Central manager for reusable Airdrops boss definitions.
 *
 * Active spawned bosses are tracked via {@link BossInstance}.
 */
public class BossManager {

    private final AirdropPlugin plugin;

    /** Keyed by normalized boss ID (lowercase, trimmed). */
    private final Map<String, BossDefinition> bosses = new LinkedHashMap<>();

    /** Active spawned bosses keyed by entity UUID. */
    private final Map<UUID, BossInstance> activeBosses = new LinkedHashMap<>();

    private final File bossesFolder;
    /**
     * Shared with reload candidates, so escape counts and rivals carry over when the registry is
     * replaced.
     */
    private final BossHistory history;

    public BossHistory getHistory() { return history; }

    /**
     * Does nothing when the boss has no recorded escapes or veterans are disabled in config;
     * otherwise it scales health, may boost one stat, retitles the boss and broadcasts its return.
     */
    private void applyVeteran(BossInstance instance, String key) {
        int escapes = history.escapes(key);
        if (escapes == 0 || !plugin.getConfig().getBoolean("boss-memory.veterans.enabled", true)) return;
        LivingEntity entity = instance.getEntity();
        double perEscape = bounded("boss-memory.veterans.health-per-escape", 0.10, 0, 1);
        double cap = bounded("boss-memory.veterans.health-bonus-cap", 0.50, 0, 5);
        org.bukkit.attribute.AttributeInstance maxHealth = entity.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH);
        if (maxHealth != null) {
            // Example: 3 escapes at 0.10 per escape with cap 0.50 give a multiplier of 1.30, so a
            // base of 100 becomes 130; 7 escapes would give 0.70, capped to 0.50, so 150.
            double updated = maxHealth.getBaseValue() * VeteranRules.healthMultiplier(escapes, perEscape, cap);
            try {
                maxHealth.setBaseValue(updated);
            } catch (IllegalArgumentException ignored) {
                // Large escape histories can exceed the server's attribute cap.
                plugin.getLogger().warning("Veteran health exceeds this server's attribute limits; using base health.");
            }
            // Uses the attribute's current value, so the boss starts at full health; if the new
            // base was rejected, this is the unchanged maximum.
            entity.setHealth(maxHealth.getValue());
        }
        String ability = history.ability(key);
        // Only SWIFT and FURY map to an attribute; any other ability name appears only in the
        // broadcast.
        org.bukkit.attribute.Attribute attribute = ability.equals("SWIFT") ? org.bukkit.attribute.Attribute.MOVEMENT_SPEED :
                ability.equals("FURY") ? org.bukkit.attribute.Attribute.ATTACK_DAMAGE : null;
        if (attribute != null && entity.getAttribute(attribute) != null) {
            org.bukkit.attribute.AttributeInstance stat = entity.getAttribute(attribute);
            double bonus = bounded(ability.equals("SWIFT") ? "boss-memory.veterans.speed-bonus" : "boss-memory.veterans.damage-bonus", 0.20, 0, 1);
            // Example: a bonus of 0.20 turns a base movement speed of 0.25 into 0.30.
            stat.setBaseValue(stat.getBaseValue() * (1.0 + bonus));
        }
        // Replaces the name spawnBoss set and, when present, the boss bar title with the same
        // veteran title.
        String title = ChatColor.GOLD + "Veteran " + color(instance.getDefinition().getDisplayName());
        entity.setCustomName(title);
        if (instance.hasBossBar()) instance.getBossBar().setTitle(title);
        Bukkit.broadcastMessage(title + ChatColor.YELLOW + " returns after " + escapes + " escape(s)! Ability: " + ability);
        List<String> rankings = history.rankings(key, false);
        if (!rankings.isEmpty()) Bukkit.broadcastMessage(ChatColor.GRAY + "Remembered rivals: " + String.join(", ", rankings));
    }
    /**
     * Reads a config double and clamps it to [min, max], so 7.0 with range 0..5 yields 5; NaN or
     * infinity returns the fallback unclamped.
     */
    private double bounded(String path, double fallback, double min, double max) {
        double value = plugin.getConfig().getDouble(path, fallback);
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }

    /**
     * The public constructor makes its own history file; only the private path reuses one.
     */
    public BossManager(AirdropPlugin plugin) { this(plugin, null); }
    private BossManager(AirdropPlugin plugin, BossHistory sharedHistory) {
        this.plugin = plugin;
        this.history = sharedHistory != null ? sharedHistory :
                new BossHistory(ContentFiles.file(plugin, "boss-history.yml"), plugin.getLogger());
        this.bossesFolder = ContentFiles.file(plugin, "bosses");
    }

    /** Builds a complete replacement registry without mutating the active one. */
    public BossManager prepareReload() { BossManager candidate = new BossManager(plugin, history); candidate.loadBosses(); return candidate; }
    /** Publishes an already prepared registry. */
    public void applyReload(BossManager candidate) { bosses.clear(); bosses.putAll(candidate.bosses); }

    /**
     * Clears the registry before reading, so it holds only what this pass loads. While
     * ReloadInputs reports a preparing phase, a missing folder throws instead of being created.
     */
    public void loadBosses() {
        bosses.clear();
        ReloadInputs.directory(bossesFolder);

        if (!bossesFolder.exists()) {
            if (ReloadInputs.preparing()) throw new IllegalArgumentException("Bosses folder is missing");
            boolean created = bossesFolder.mkdirs();
            if (created) {
                plugin.getLogger().info("Created bosses folder.");
            } else {
                plugin.getLogger().warning("Could not create bosses folder.");
                // Leaves the registry empty when the folder cannot be made.
                return;
            }
        }

        // Install the default boss on startup only. A reload must never restore deleted definitions.
        if (!new File(bossesFolder, "legendary_landmark_guardian.yml").exists() && !ReloadInputs.preparing()) {
            // saveResource with false never overwrites an existing file.
            plugin.saveResource("bosses/legendary_landmark_guardian.yml", false);
        }
        // The other bundled bosses are restored whenever missing, also on reload.
        if (!new File(bossesFolder, "infernal_golem.yml").exists()) plugin.saveResource("bosses/infernal_golem.yml", false);
        if (!new File(bossesFolder, "warden_guardian.yml").exists()) plugin.saveResource("bosses/warden_guardian.yml", false);

        // Accepts only regular files whose name ends in .yml or .yaml, in any letter case.
        File[] files = bossesFolder.listFiles(file -> {
            String name = file.getName().toLowerCase(Locale.ROOT);
            return file.isFile() && (name.endsWith(".yml") || name.endsWith(".yaml"));
        });

        // listFiles returns null when the folder cannot be listed, which is handled like an empty
        // folder.
        if (files == null || files.length == 0) {
            plugin.getLogger().info("No custom boss definitions found.");
            return;
        }

        // Order from listFiles is not guaranteed, so when two files share an id, which one is kept
        // depends on it.
        for (File file : files) { loadBoss(file); }
        plugin.getLogger().info("Loaded " + bosses.size() + " boss definition(s).");
    }

    /**
     * Reads one file and registers its definition under the normalized id; files without an id, or
     * whose id is already registered, are skipped with a warning.
     */
    private void loadBoss(File file) {
        YamlConfiguration config = ReloadInputs.read(file);
        String rawId = config.getString("id");
        if (rawId == null || rawId.isBlank()) {
            ReloadInputs.warning(plugin, "Boss file '" + file.getName() + "' has no valid id. Skipping.");
            return;
        }
        String id = normalizeId(rawId);
        if (bosses.containsKey(id)) {
            ReloadInputs.warning(plugin, "Duplicate boss id '" + id + "' found in '" + file.getName()
                    + "'. Skipping duplicate.");
            return;
        }
        boolean enabled = config.getBoolean("enabled", true);
        String provider = config.getString("provider", "AIRDROPS");
        String entityName = config.getString("entity", "ZOMBIE");
        // Display name defaults to the normalized id, and the boss bar title in turn defaults to
        // the display name.
        String displayName = config.getString("display-name", id);
        double health = config.getDouble("stats.health", 100.0);
        double damage = config.getDouble("stats.damage", 5.0);
        boolean bossBarEnabled = config.getBoolean("bossbar.enabled", true);
        String bossBarTitle = config.getString("bossbar.title", displayName);
        String bossBarColor = config.getString("bossbar.color", "PURPLE");
        String bossBarStyle = config.getString("bossbar.style", "SOLID");
        BossDefinition definition = new BossDefinition(
                id,
                enabled,
                provider,
                entityName,
                displayName,
                health,
                damage,
                bossBarEnabled,
                bossBarTitle,
                bossBarColor,
                bossBarStyle
        );
        // Stricter checks run only while preparing a reload and only for enabled bosses; any
        // exception thrown here, including from valueOf on an unknown name, leaves the file
        // unregistered.
        if (ReloadInputs.preparing() && enabled) {
            if (!Double.isFinite(health) || health <= 0
                    || !Double.isFinite(damage) || damage < 0)
                throw new IllegalArgumentException("Invalid boss stats: " + id);
            // Only the AIRDROPS provider has its entity type checked; VANILLA and other providers
            // skip this.
            if (provider.equalsIgnoreCase("AIRDROPS")) {
                EntityType type = EntityType.valueOf(entityName.toUpperCase(Locale.ROOT));
                if (!type.isAlive() || !type.isSpawnable()) throw new IllegalArgumentException("Invalid boss entity: " + id);
            }
            if (bossBarEnabled) {
                // The parsed values are discarded; these calls only check that the names exist.
                BarColor.valueOf(bossBarColor.toUpperCase(Locale.ROOT));
                BarStyle.valueOf(bossBarStyle.toUpperCase(Locale.ROOT));
            }
        }
        bosses.put(id, definition);
        plugin.getLogger().info("Loaded boss definition: " + id);
    }

    /**
     * Lookup normalizes the argument, so " Infernal_Golem " finds the entry stored as
     * "infernal_golem"; null or blank returns null.
     */
    public BossDefinition getBoss(String id) {
        if (id == null || id.isBlank()) return null;
        return bosses.get(normalizeId(id));
    }

    public boolean hasBoss(String id) { return getBoss(id) != null; }

    public Collection<BossDefinition> getBosses() {
        // A read-only view over the live map, so it reflects later loads and reloads.
        return Collections.unmodifiableCollection(bosses.values());
    }

    public int getBossCount() { return bosses.size(); }

    private String normalizeId(String id) { return id.trim().toLowerCase(Locale.ROOT); }

    // --- Safe spawn point search ---

    /** Searches rings around the input for solid ground with four free blocks above it. */
    public org.bukkit.Location findSafeBossSpawnLocation(org.bukkit.Location input) {
        // Returns null without a world, and also when no spot exists within the searched area.
        if (input == null || input.getWorld() == null) return null;
        World world = input.getWorld();
        int baseX = input.getBlockX(), baseY = input.getBlockY(), baseZ = input.getBlockZ();
        // Walks square rings of radius 0 to 6 outward, so nearer columns are tried first; the 13
        // by 13 area holds 169 columns.
        for (int radius = 0; radius <= 6; radius++) for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            // Skips interior cells so each ring visits only its border, for example 8 cells at
            // radius 1 and 16 at radius 2.
            if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
            int x = baseX + dx, z = baseZ + dz;
            // Scans each column from 6 above to 6 below the input, so the highest valid spot in a
            // column wins.
            for (int dy = 6; dy >= -6; dy--) {
                int y = baseY + dy;
                // Keeps the block below at or above the world floor and the four-block gap under
                // the top; with min -64, y must be at least -63.
                if (y <= world.getMinHeight() || y + 4 >= world.getMaxHeight()) continue;
                if (!world.getBlockAt(x, y - 1, z).getType().isSolid()) continue;
                boolean clear = true;
                for (int i = 0; i < 4; i++)
                    if (!world.getBlockAt(x, y + i, z).getType().isAir()) { clear = false; break; }
                // Centers the result on the block so the entity does not clip into neighbours.
                if (clear) return new org.bukkit.Location(world, x + 0.5, y, z + 0.5);
            }
        }
        return null;
    }

    // --- Spawning ---

    /** Spawns a boss at the given location. Returns the {@link BossInstance} on success, null on failure. */
    public BossInstance spawnBoss(String bossId, Location location) {
        if (bossId == null || bossId.isBlank()) {
            plugin.getLogger().warning("Cannot spawn boss: boss id is empty.");
            return null;
        }
        if (location == null || location.getWorld() == null) {
            plugin.getLogger().warning("Cannot spawn boss '" + bossId + "': spawn location is invalid.");
            return null;
        }

        BossDefinition definition = getBoss(bossId);
        if (definition == null) {
            plugin.getLogger().warning("Cannot spawn boss '" + bossId + "': definition does not exist.");
            return null;
        }
        if (!definition.isEnabled()) {
            plugin.getLogger().warning("Cannot spawn boss '" + definition.getId() + "': boss is disabled.");
            return null;
        }
        String provider = definition.getProvider();
        // Both AIRDROPS and VANILLA providers are spawned natively here; any other provider is
        // refused.
        if (provider == null || !(provider.equalsIgnoreCase("AIRDROPS")
                || provider.equalsIgnoreCase("VANILLA"))) {
            plugin.getLogger().warning("Cannot natively spawn boss '" + definition.getId()
                    + "' using provider '" + provider + "'.");
            return null;
        }
        String entityName = definition.getEntityType();
        if (entityName == null || entityName.isBlank()) {
            plugin.getLogger().warning("Boss '" + definition.getId() + "' has no valid entity type.");
            return null;
        }

        EntityType entityType;
        try {
            entityType = EntityType.valueOf(entityName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Boss '" + definition.getId()
                    + "' has invalid entity type '" + entityName + "'.");
            return null;
        }

        Entity entity;
        try {
            entity = location.getWorld().spawnEntity(location, entityType);
        } catch (Exception exception) {
            plugin.getLogger().warning("Failed to spawn boss '" + definition.getId()
                    + "': " + exception.getMessage());
            return null;
        }

        if (!(entity instanceof LivingEntity livingEntity)) {
            // Removes a non-living entity at once so no untracked entity stays in the world.
            entity.remove();
            plugin.getLogger().warning("Boss '" + definition.getId()
                    + "' uses entity type '" + entityType + "', which is not a LivingEntity.");
            return null;
        }

        livingEntity.setCustomName(color(definition.getDisplayName()));
        livingEntity.setCustomNameVisible(true);

        AttributeInstance maxHealth = livingEntity.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth != null) {
            // Health is raised to at least 1, so a configured 0 or negative value still spawns a
            // living boss.
            double targetHealth = Math.max(1.0, definition.getHealth());
            try {
                maxHealth.setBaseValue(targetHealth);
            } catch (IllegalArgumentException ignored) {
                // A configured health above the server's attribute cap keeps the entity's own.
                plugin.getLogger().warning("Boss '" + definition.getId() + "' health exceeds this server's attribute limits; using base health.");
            }
            // Taking the minimum covers a rejected base value: a target of 5000 with a maximum
            // left at 20 sets health to 20.
            livingEntity.setHealth(Math.min(targetHealth, maxHealth.getValue()));
        }

        AttributeInstance attackDamage = livingEntity.getAttribute(Attribute.ATTACK_DAMAGE);
        if (attackDamage != null) {
            // A negative configured damage is raised to 0.
            attackDamage.setBaseValue(Math.max(0.0, definition.getDamage()));
        }
        // Tag the entity through the mob cleanup manager.
        if (plugin.getMobCleanup() != null) {
            plugin.getMobCleanup().tag(livingEntity);
        }
        livingEntity.setPersistent(true);
        // Together with setPersistent, this keeps the boss from being despawned by distance or
        // unloading.
        livingEntity.setRemoveWhenFarAway(false);

        NamespacedKey key = new NamespacedKey(plugin, "boss_id");
        // Stores the normalized id on the entity under the plugin's boss_id key.
        livingEntity.getPersistentDataContainer().set(key, PersistentDataType.STRING, definition.getId());

        BossBar bossBar = createBossBar(definition);
        if (bossBar != null) {
            // Only players online at spawn time are added to the bar.
            for (Player player : Bukkit.getOnlinePlayers()) {
                bossBar.addPlayer(player);
            }
            bossBar.setProgress(1.0);
            bossBar.setVisible(true);
        }

        BossInstance instance = new BossInstance(definition, livingEntity, bossBar);
        // The history record must start before applyVeteran, which reads escapes and rankings
        // through the returned key.
        String historyKey = history.start(livingEntity.getUniqueId(), definition.getId(), definition.getDisplayName());
        applyVeteran(instance, historyKey);
        try {
            // Cosmetic failures are caught so the boss still spawns; the veteran flag is true when
            // at least one escape is recorded.
            if (plugin.getMobCosmetics() != null) plugin.getMobCosmetics().boss(livingEntity, history.escapes(historyKey) > 0);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Boss cosmetic failed; continuing with native boss appearance: " + exception.getMessage());
        }
        // Registered only after all setup, so a failure above leaves no tracked entry.
        activeBosses.put(livingEntity.getUniqueId(), instance);

        plugin.getLogger().info("Spawned boss '" + definition.getId()
                + "' as " + entityType + " at " + formatLocation(location) + ".");

        return instance;
    }

    /**
     * Returns null when the bar is disabled; unknown color or style names fall back to PURPLE and
     * SOLID with a warning instead of failing the spawn.
     */
    private BossBar createBossBar(BossDefinition definition) {
        if (!definition.isBossBarEnabled()) {
            return null;
        }

        BarColor barColor;
        try {
            barColor = BarColor.valueOf(definition.getBossBarColor().trim().toUpperCase(Locale.ROOT));
        } catch (Exception exception) {
            plugin.getLogger().warning("Invalid bossbar color '" + definition.getBossBarColor()
                    + "' for boss '" + definition.getId() + "'. Using PURPLE.");
            barColor = BarColor.PURPLE;
        }

        BarStyle barStyle;
        try {
            barStyle = BarStyle.valueOf(definition.getBossBarStyle().trim().toUpperCase(Locale.ROOT));
        } catch (Exception exception) {
            plugin.getLogger().warning("Invalid bossbar style '" + definition.getBossBarStyle()
                    + "' for boss '" + definition.getId() + "'. Using SOLID.");
            barStyle = BarStyle.SOLID;
        }

        return Bukkit.createBossBar(color(definition.getBossBarTitle()), barColor, barStyle, new BarFlag[0]);
    }

    // --- Active boss tracking ---

    public BossInstance getActiveBoss(UUID entityUuid) {
        if (entityUuid == null) return null;
        return activeBosses.get(entityUuid);
    }

    /** Returns true if the given entity UUID belongs to an active boss spawned by this manager. */
    public boolean isAirdropsBoss(UUID entityUuid) {
        return getActiveBoss(entityUuid) != null;
    }

    public Collection<BossInstance> getActiveBosses() {
        // Copies the values first, so callers iterate a snapshot unaffected by later spawns or
        // removals.
        return Collections.unmodifiableCollection(new ArrayList<>(activeBosses.values()));
    }

    public int getActiveBossCount() { return activeBosses.size(); }

    /** Removes a boss from active tracking. */
    public BossInstance unregisterBoss(UUID entityUuid) {
        if (entityUuid == null) return null;
        BossInstance instance = activeBosses.remove(entityUuid);
        if (instance != null) {
            history.finish(entityUuid, instance.isDefeated(), instance.isDefeated() ? "Defeated in battle" : "Encounter interrupted");
        }
        if (instance != null && instance.hasBossBar()) {
            instance.removeBossBar();
        }
        return instance;
    }

    /** Removes all active bosses from the world and clears active tracking. */
    public void removeAllActiveBosses() {
        // Iterates a copy; each boss is recorded as not defeated with reason "Server shutdown",
        // loses its bar, has its entity removed if still valid and is marked removed before the
        // map is cleared.
        for (BossInstance instance : new ArrayList<>(activeBosses.values())) {
            history.finish(instance.getEntityUuid(), false, "Server shutdown");
            instance.removeBossBar();
            LivingEntity entity = instance.getEntity();
            if (entity != null && entity.isValid()) {
                entity.remove();
            }
            instance.setRemoved(true);
        }
        activeBosses.clear();
    }

    // --- Helpers ---

    private String color(String text) {
        // Null becomes an empty string; ampersand color codes are turned into chat colors.
        if (text == null) return "";
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    private String formatLocation(Location location) {
        // Produces text such as "world [10, 64, -5]"; the caller must pass a location with a
        // world.
        return location.getWorld().getName() + " ["
                + location.getBlockX() + ", "
                + location.getBlockY() + ", "
                + location.getBlockZ() + "]";
    }
}
