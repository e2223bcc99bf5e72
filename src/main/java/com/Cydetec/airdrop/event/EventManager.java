/*
 * Loads encounter definitions from YAML files and runs them as staged encounters tied to airdrops.
 * Definitions are read from the events folder and then from the landmark catalog's files. A start
 * goes through tryStartTierEvent or startEvent, which register an EventInstance in activeEvents,
 * lock the airdrop and call startNextStage. Each stage spawns wave mobs, runs a hold or terminal
 * objective, or spawns a boss, and the next stage begins when its mobs are gone, its boss is
 * defeated or its objective is done. bossToEvent and mobToEvent map entity UUIDs back to instance
 * ids for the death, damage and loot handlers, until completeEvent, failEvent or stopAllEvents
 * clears them.
 */
package com.Cydetec.airdrop.event;

import com.Cydetec.airdrop.Airdrop;
import com.Cydetec.airdrop.AirdropExchange;
import com.Cydetec.airdrop.AirdropPlugin;
import com.Cydetec.airdrop.AirdropTier;
import com.Cydetec.airdrop.ContentFiles;
import com.Cydetec.airdrop.LandmarkCatalog;
import com.Cydetec.airdrop.LandmarkContext;
import com.Cydetec.airdrop.LandmarkDefenderRecovery;
import com.Cydetec.airdrop.PendingRewardManager;
import com.Cydetec.airdrop.ReloadInputs;
import com.Cydetec.airdrop.boss.BossInstance;
import com.Cydetec.airdrop.boss.BossManager;
import com.Cydetec.airdrop.integration.ProviderRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public class EventManager implements Listener {

    private final AirdropPlugin plugin;
    private final BossManager bossManager;
    private final ProviderRegistry providerRegistry;
    private final SpawnAnimationPlayer spawnAnimationPlayer;
    private final VisualRegistry visualRegistry;
    /**
     * Set only on a manager built by prepareReload; when non-null, loadEvents reads landmark event
     * files from this catalog instead of the plugin's current one.
     */
    private LandmarkCatalog reloadLandmarks;
    /**
     * One generator shared by tier rolls, landmark event choice, wave variations and every spawn
     * position.
     */
    private final Random random = new Random();

    /**
     * Keyed by the normalized id (trimmed, lower case). Only enabled definitions that passed
     * validateEvent are stored, so lookups never return a disabled event loaded from file.
     */
    private final Map<String, EventDefinition> events = new LinkedHashMap<>();
    /**
     * Running encounters keyed by instance id. completeEvent and failEvent remove their entry, so
     * a delayed task that finds no entry here knows the encounter has ended.
     */
    private final Map<UUID, EventInstance> activeEvents = new LinkedHashMap<>();
    /**
     * Reverse index from a boss entity UUID to the instance id that spawned it, read by
     * getEventByBoss for health-trigger updates.
     */
    private final Map<UUID, UUID> bossToEvent = new LinkedHashMap<>();
    /**
     * Reverse index from each wave, guard or reinforcement mob UUID to its instance id.
     * handleEventMobDeath removes the entry, so recordWaveKill and dropExchangeLoot must run
     * before it for the same death.
     */
    private final Map<UUID, UUID> mobToEvent = new LinkedHashMap<>();
    /**
     * At most one repeating HOLD/ACTIVATE timer per instance; removeStageMobs cancels and removes
     * it whenever stage mobs are cleared.
     */
    private final Map<UUID, BukkitTask> objectiveTasks = new LinkedHashMap<>();
    private final LandmarkDefenderRecovery defenderRecovery = new LandmarkDefenderRecovery();
    private final EncounterLeash encounterLeash = new EncounterLeash();

    private final File eventsFolder;
    /**
     * Event id to stage id to randomized wave settings, filled in step with events so both maps
     * are swapped together on reload.
     */
    private final Map<String, Map<String, WaveVariation>> waveVariations = new LinkedHashMap<>();
    /**
     * Remembers the last event started per rarity so the avoid-immediate-repeat setting can steer
     * selection away from it.
     */
    private final EncounterSelector encounterSelector = new EncounterSelector();

    /**
     * Passing null makes the private constructor build a fresh VisualRegistry; only prepareReload
     * supplies an existing one.
     */
    public EventManager(AirdropPlugin plugin, BossManager bossManager, ProviderRegistry providerRegistry) {
        this(plugin, bossManager, providerRegistry, null);
    }

    /**
     * Used directly by prepareReload so the staged manager gets a prepared copy of the visual
     * registry and the reloaded boss manager.
     */
    private EventManager(AirdropPlugin plugin, BossManager bossManager, ProviderRegistry providerRegistry,
            VisualRegistry visualRegistry) {
        this.plugin = plugin;
        this.bossManager = bossManager;
        this.providerRegistry = providerRegistry;
        this.spawnAnimationPlayer = new SpawnAnimationPlayer(plugin);
        this.visualRegistry = visualRegistry == null ? new VisualRegistry(plugin) : visualRegistry;
        this.eventsFolder = ContentFiles.file(plugin, "events");
    }

    /**
     * Schedules a timer that first runs after 40 ticks and then every 40 ticks (two seconds).
     * Leashing and landmark recovery run on every pass; the progress-hints setting only turns off
     * the action-bar text.
     */
    public void startProgressHints() {
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            leashDefenders();
            recoverLandmarkDefenders();
            // The config is read on each pass, so toggling progress hints takes effect without
            // rescheduling.
            if (!plugin.getConfig().getBoolean("events.progress-hints", true)) {
                return;
            }
            for (Player player : Bukkit.getOnlinePlayers()) {
                EventInstance nearest = null;
                // Squared distance avoids a square root: 64 blocks becomes 4096, so a player 50
                // blocks away (2500) qualifies and one 70 blocks away (4900) sees no hint.
                double bestDistance = 64.0 * 64.0;
                for (EventInstance instance : activeEvents.values()) {
                    // Bukkit's distanceSquared throws when the two locations are in different
                    // worlds, so the world check must come first.
                    if (instance.isFinished()
                            || !player.getWorld().equals(instance.getEventLocation().getWorld())) {
                        continue;
                    }
                    double distance = player.getLocation().distanceSquared(instance.getEventLocation());
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        nearest = instance;
                    }
                }
                if (nearest == null) {
                    continue;
                }
                // A legacy event with no stage list has no current stage here, so it shows no
                // hint.
                EventStageDefinition stage = currentStage(nearest);
                if (stage == null) {
                    continue;
                }
                // The default branch covers BOSS stages and any other stage type that has no
                // dedicated text.
                String hint = switch (stage.getType()) {
                    case WAVE -> "Defeat defenders: " + nearest.getActiveStageMobCount() + " remaining";
                    case HOLD -> "Hold the marked zone: " + nearest.holdSeconds() + "/"
                            + stage.getDurationSeconds() + "s";
                    case ACTIVATE -> "Activate marked terminals: " + nearest.objectives().size() + "/"
                            + stage.getObjectives().size();
                    default -> "Defeat the guardian";
                };
                // The stored index is zero-based, so index 1 of a three-stage event shows "Stage
                // 2/3".
                player.sendActionBar(ChatColor.GOLD + "Stage " + (nearest.getCurrentStageIndex() + 1)
                        + "/" + nearest.getDefinition().getStages().size() + " | "
                        + ChatColor.YELLOW + hint);
            }
        }, 40L, 40L);
    }

    /**
     * Every mob and boss UUID of an unfinished encounter goes into retained even when leashing is
     * off, so encounterLeash.retain can drop what it tracks for entities that no longer belong to
     * any encounter.
     */
    private void leashDefenders() {
        Set<UUID> retained = new HashSet<>();
        boolean enabled = plugin.getConfig().getBoolean("events.defender-leash.enabled", true);
        // The configured radius (default 24 blocks) passes through EncounterLeash.radius before
        // use.
        double radius = EncounterLeash.radius(plugin.getConfig().getDouble("events.defender-leash.radius", 24.0));
        // Iterates over a copy of the instance collection so changes to activeEvents during the
        // checks do not disturb the loop.
        for (EventInstance instance : new ArrayList<>(activeEvents.values())) {
            if (instance.isFinished()) continue;
            Set<UUID> active = new HashSet<>(instance.getActiveStageMobs());
            if (instance.getActiveBoss() != null) active.add(instance.getActiveBoss().getEntityUuid());
            retained.addAll(active);
            if (!enabled) continue;
            for (UUID uuid : active) {
                // Bukkit.getEntity yields null for entities that are unloaded or gone, and the
                // pattern match then skips them.
                if (Bukkit.getEntity(uuid) instanceof LivingEntity living) {
                    encounterLeash.check(living, spawnAnimationPlayer.isPlaying(living), radius);
                }
            }
        }
        encounterLeash.retain(retained);
    }

    /**
     * Only encounters on a landmark take part. Each loaded stage mob is passed to defenderRecovery
     * with a supplier that can pick a fresh landmark spot in the current stage's zones, or
     * "ground" when the stage names none.
     */
    private void recoverLandmarkDefenders() {
        Set<UUID> live = new HashSet<>();
        for (EventInstance instance : new ArrayList<>(activeEvents.values())) {
            LandmarkContext landmark = instance.getAirdrop() == null ? null : instance.getAirdrop().getLandmark();
            if (instance.isFinished() || landmark == null) continue;
            EventStageDefinition stage = currentStage(instance);
            if (stage == null) continue;
            List<String> zones = stage.getZones().isEmpty() ? List.of("ground") : stage.getZones();
            for (UUID uuid : new ArrayList<>(instance.getActiveStageMobs())) {
                if (!(Bukkit.getEntity(uuid) instanceof LivingEntity living)) continue;
                // Only mobs that are currently loaded are kept in live, so defenderRecovery.retain
                // drops what it tracks for all others.
                live.add(uuid);
                // The supplier gathers the positions of the other loaded stage mobs when it is
                // called, so a new spot is chosen away from them and must pass
                // LandmarkDefenderRecovery.hasRoom for this entity's size.
                defenderRecovery.check(living, spawnAnimationPlayer.isPlaying(living), () -> {
                    List<Location> avoid = new ArrayList<>();
                    for (UUID activeId : instance.getActiveStageMobs()) {
                        if (!activeId.equals(uuid)) {
                            Entity active = Bukkit.getEntity(activeId);
                            if (active != null) avoid.add(active.getLocation());
                        }
                    }
                    return landmark.spawn(zones, random, avoid,
                            candidate -> LandmarkDefenderRecovery.hasRoom(living, candidate));
                });
            }
        }
        defenderRecovery.retain(live);
    }

    /**
     * Builds a separate manager and loads every definition into it, leaving this manager's
     * definitions untouched. While ReloadInputs reports preparing, loadEvents throws
     * IllegalArgumentException for a missing folder or an out-of-range stage value instead of
     * warning, so a bad reload fails here. The returned manager is passed to applyReload.
     */
    public EventManager prepareReload(BossManager reloadBosses, LandmarkCatalog landmarks) {
        EventManager next = new EventManager(plugin, reloadBosses, providerRegistry, visualRegistry.preparedCopy());
        next.reloadLandmarks = landmarks;
        next.loadEvents();
        return next;
    }

    /**
     * Replaces definitions, wave variations and visuals only. Running instances keep the
     * EventDefinition they started with, and the active, boss and mob maps are left as they are.
     */
    public void applyReload(EventManager prepared) {
        events.clear();
        events.putAll(prepared.events);
        waveVariations.clear();
        waveVariations.putAll(prepared.waveVariations);
        visualRegistry.applyReload(prepared.visualRegistry);
    }

    /**
     * Clears definitions before reading, so a failure to create the folder leaves the manager with
     * no events at all.
     */
    public void loadEvents() {
        events.clear();
        waveVariations.clear();
        visualRegistry.load();
        ReloadInputs.directory(eventsFolder);

        // Outside a prepared reload, a missing folder is created and filled with the bundled
        // defaults below.
        if (!eventsFolder.exists()) {
            if (ReloadInputs.preparing()) throw new IllegalArgumentException("Events folder is missing");
            if (!eventsFolder.mkdirs()) {
                plugin.getLogger().warning("Could not create events folder.");
                return;
            }

            plugin.getLogger().info("Created events folder.");
        }

        // Bundled files are written only when absent (replace is false), so edited copies on disk
        // are kept.
        if (!new File(eventsFolder, "infernal_invasion.yml").exists()) {
            plugin.saveResource("events/infernal_invasion.yml", false);
        }
        if (!new File(eventsFolder, "warden_siege.yml").exists()) {
            plugin.saveResource("events/warden_siege.yml", false);
        }
        if (!new File(eventsFolder, "infernal_showcase.yml").exists()) {
            plugin.saveResource("events/infernal_showcase.yml", false);
        }
        for (String name : List.of("legendary_inferno", "legendary_siege", "legendary_swarm",
                "epic_ambush", "epic_archers", "epic_patrol")) {
            if (!new File(eventsFolder, name + ".yml").exists()) {
                plugin.saveResource("events/" + name + ".yml", false);
            }
        }

        // Accepts .yml and .yaml in any letter case; listFiles returns null when the folder cannot
        // be read.
        File[] files = eventsFolder.listFiles(file -> file.isFile()
                && (file.getName().toLowerCase(Locale.ROOT).endsWith(".yml")
                || file.getName().toLowerCase(Locale.ROOT).endsWith(".yaml")));

        // Returning here also skips the landmark catalog's event files.
        if (files == null || files.length == 0) {
            plugin.getLogger().info("No custom event definitions found.");
            return;
        }

        // Folder files load before landmark files, so on a duplicate id the folder definition is
        // kept and the landmark one is skipped. The order within the folder follows listFiles.
        for (File file : files) {
            loadEvent(file);
        }
        LandmarkCatalog landmarkCatalog = reloadLandmarks == null ? plugin.getLandmarks() : reloadLandmarks;
        if (landmarkCatalog != null) {
            for (File file : landmarkCatalog.eventFiles()) {
                loadEvent(file);
            }
        }

        plugin.getLogger().info("Loaded " + events.size() + " event definition(s).");
    }

    /**
     * Parses one YAML file into an EventDefinition with defaults for every optional key, skipping
     * stages it cannot read, then registers it only if validateEvent accepts it.
     */
    private void loadEvent(File file) {
        YamlConfiguration config = ReloadInputs.read(file);

        String id = config.getString("id");

        if (id == null || id.isBlank()) {
            ReloadInputs.warning(plugin, "Event file '" + file.getName()
                    + "' has no valid id. Skipping.");
            return;
        }

        String normalizedId = normalizeId(id);

        // The first file to claim a normalized id wins, so "Warden_Siege" and "warden_siege" in
        // two files count as the same event.
        if (events.containsKey(normalizedId)) {
            ReloadInputs.warning(plugin, "Duplicate event id '" + normalizedId
                    + "' found in '" + file.getName()
                    + "'. Skipping duplicate.");
            return;
        }

        boolean enabled = config.getBoolean("enabled", true);
        String displayName = config.getString("display-name", normalizedId);

        boolean lockAirdropUntilComplete = config.getBoolean("airdrop.lock-until-complete", true);

        String bossProvider = config.getString("boss.provider", "AIRDROPS");
        String bossId = config.getString("boss.id");

        double offsetX = config.getDouble("spawn.offset.x", 4.0);
        double offsetY = config.getDouble("spawn.offset.y", 0.0);
        double offsetZ = config.getDouble("spawn.offset.z", 4.0);

        List<String> startMessages = config.getStringList("messages.start");
        List<String> completeMessages = config.getStringList("messages.complete");
        List<String> failedMessages = config.getStringList("messages.failed");

        boolean timeoutEnabled = config.getBoolean("timeout.enabled", true);
        // Timeouts are at least one second; the default of 900 seconds is fifteen minutes.
        int timeoutSeconds = Math.max(1, config.getInt("timeout.seconds", 900));

        boolean participationRewardsEnabled = config.getBoolean("participation-rewards.enabled", false);
        List<String> participationRewardItems = config.getStringList("participation-rewards.items");
        // The minimum-damage default of 0 lets every participant with any recorded contribution
        // qualify.
        double participationMinDamage = config.getDouble("participation-rewards.minimum-damage", 0.0);

        Map<String, WaveVariation> eventWaveVariations = new LinkedHashMap<>();
        List<EventStageDefinition> stages = new ArrayList<>();
        List<Map<?, ?>> rawStages = config.getMapList("stages");

        int stageCounter = 0;
        for (Map<?, ?> stageMap : rawStages) {
            // Strict checks used only while preparing a reload. "amount" must be a whole number
            // from 1 to 2000 and "duration-seconds" from 1 to 3600, so 2.5 fails because its
            // double and long values differ, and 0 fails the lower bound. "radius" must be finite
            // and from 0 to 256. Keys that are absent are not checked.
            if (ReloadInputs.preparing()) {
                for (String key : List.of("amount", "duration-seconds")) {
                    if (stageMap.containsKey(key) && (!(stageMap.get(key) instanceof Number n)
                            || !Double.isFinite(n.doubleValue()) || n.doubleValue() != n.longValue()
                            || n.longValue() < 1 || n.longValue() > (key.equals("amount") ? 2000 : 3600))) {
                        throw new IllegalArgumentException("Event " + normalizedId + " has invalid " + key);
                    }
                }
                for (String key : List.of("radius")) {
                    if (stageMap.containsKey(key) && (!(stageMap.get(key) instanceof Number n)
                            || !Double.isFinite(n.doubleValue()) || n.doubleValue() < 0
                            || n.doubleValue() > 256)) {
                        throw new IllegalArgumentException("Event " + normalizedId + " has invalid " + key);
                    }
                }
            }

            // The counter advances before the type is checked, so a default id reflects the
            // entry's position: a third entry without an id becomes "stage_3" even when the second
            // entry was skipped.
            stageCounter++;

            String stageId = stringValue(stageMap.get("id"), "stage_" + stageCounter);
            // A missing type becomes an empty string, which valueOf rejects, so the stage is
            // skipped with a warning.
            String typeRaw = stringValue(stageMap.get("type"), "").toUpperCase(Locale.ROOT);

            EventStageDefinition.Type stageType;

            try {
                stageType = EventStageDefinition.Type.valueOf(typeRaw);
            } catch (IllegalArgumentException exception) {
                ReloadInputs.warning(plugin, "Event '" + normalizedId
                        + "' has invalid stage type '"
                        + typeRaw + "'. Skipping stage.");
                continue;
            }

            List<String> stageMessages = stringListValue(stageMap.get("messages"));

            if (stageType == EventStageDefinition.Type.BOSS) {
                // A boss stage without a boss key gets a null boss id, which validateEvent rejects
                // for the whole event.
                String stageBossProvider = stringValue(stageMap.get("provider"), "AIRDROPS");
                String stageBossId = stringValue(stageMap.get("boss"), null);
                Map<?, ?> stageOffset = stageMap.get("offset") instanceof Map<?, ?> m ? m : Collections.emptyMap();
                // Each offset axis falls back to the event-level spawn offset, whose defaults are
                // 4, 0 and 4.
                double stageOffsetX = doubleValue(stageOffset.get("x"), offsetX);
                double stageOffsetY = doubleValue(stageOffset.get("y"), offsetY);
                double stageOffsetZ = doubleValue(stageOffset.get("z"), offsetZ);

                List<BossHealthTriggerDefinition> bossHealthTriggers = new ArrayList<>();
                if (stageMap.get("health-triggers") instanceof List<?> rawTriggers) {
                    for (Object rawTriggerObj : rawTriggers) {
                        if (rawTriggerObj instanceof Map<?, ?> rawTrigger) {
                            // A missing or unreadable value becomes -1. Only values strictly
                            // between 0 and 100 are kept, so 0 and 100 are skipped as well.
                            double healthPercent = doubleValue(rawTrigger.get("health-percent"), -1.0);
                            if (healthPercent <= 0 || healthPercent >= 100) {
                                ReloadInputs.warning(plugin, "Event '" + normalizedId
                                        + "' boss stage '" + stageId
                                        + "' has invalid health-percent '" + healthPercent
                                        + "'. Skipping trigger.");
                                continue;
                            }

                            if (!(rawTrigger.get("wave") instanceof Map<?, ?> waveMap)) {
                                ReloadInputs.warning(plugin, "Event '" + normalizedId
                                        + "' boss stage '" + stageId
                                        + "' health trigger has no wave section. Skipping trigger.");
                                continue;
                            }

                            // Trigger waves default to four ZOMBIE mobs within a radius of 7
                            // blocks.
                            String triggerEntityType = stringValue(waveMap.get("entity"), "ZOMBIE");
                            int triggerAmount = intValue(waveMap.get("amount"), 4);
                            double triggerRadius = doubleValue(waveMap.get("radius"), 7.0);
                            List<String> triggerMessages = stringListValue(rawTrigger.get("messages"));
                            SpawnAnimationDefinition triggerAnimation = parseSpawnAnimation(rawTrigger.get("animation"), normalizedId, stageId + "@" + healthPercent);
                            String triggerVisualId = parseVisualId(rawTrigger.get("visual"));
                            bossHealthTriggers.add(new BossHealthTriggerDefinition(
                                    healthPercent,
                                    triggerEntityType,
                                    triggerAmount,
                                    triggerRadius,
                                    triggerMessages,
                                    triggerAnimation,
                                    triggerVisualId
                            ));
                        }
                    }
                }

                SpawnAnimationDefinition stageSpawnAnimation = parseSpawnAnimation(stageMap.get("animation"), normalizedId, stageId);
                String stageVisualId = parseVisualId(stageMap.get("visual"));
                // Boss stages carry no wave entity, a fixed amount of 1 and a radius of 0; the
                // spawn data lives in the provider, boss id and offsets.
                stages.add(new EventStageDefinition(
                        stageId,
                        stageType,
                        stageMessages,
                        null,
                        1,
                        0.0,
                        stageBossProvider,
                        stageBossId,
                        stageOffsetX,
                        stageOffsetY,
                        stageOffsetZ,
                        bossHealthTriggers,
                        stageSpawnAnimation,
                        stageVisualId
                ).layout(stageMap));
            } else {
                // This branch handles WAVE, HOLD and ACTIVATE stages alike; by default a wave is
                // five ZOMBIE mobs.
                String entityType = stringValue(stageMap.get("entity"), "ZOMBIE");
                int amount = intValue(stageMap.get("amount"), 5);
                // If the randomization block lists no entities, the fixed entity becomes the only
                // choice. min-amount and max-amount default to the fixed amount, and intValue
                // raises any value below 1 to 1.
                if (stageMap.get("randomization") instanceof Map<?, ?> randomization) {
                    List<String> choices = stringListValue(randomization.get("entities"));
                    if (choices.isEmpty()) choices = List.of(entityType);
                    // Unknown names make EntityType.valueOf throw IllegalArgumentException, which
                    // the same catch handles. One bad choice discards the whole variation, and the
                    // stage falls back to its fixed entity and amount.
                    try {
                        for (String choice : choices) {
                            EntityType parsed = EntityType.valueOf(choice.trim().toUpperCase(Locale.ROOT));
                            if (!parsed.isAlive() || !parsed.isSpawnable()) {
                                throw new IllegalArgumentException("Entity cannot be spawned: " + choice);
                            }
                        }
                        eventWaveVariations.put(stageId, new WaveVariation(choices,
                                intValue(randomization.get("min-amount"), amount),
                                intValue(randomization.get("max-amount"), amount)));
                    } catch (IllegalArgumentException exception) {
                        ReloadInputs.warning(plugin, "Invalid randomization in event '" + normalizedId + "', stage '" + stageId + "': " + exception.getMessage() + ". Using fixed wave.");
                    }
                }
                // The wave radius defaults to 6 blocks; spawnWaveStage uses it as the outer edge
                // of the spawn ring.
                double radius = doubleValue(stageMap.get("radius"), 6.0);
                SpawnAnimationDefinition stageSpawnAnimation = parseSpawnAnimation(stageMap.get("animation"), normalizedId, stageId);
                String stageVisualId = parseVisualId(stageMap.get("visual"));

                stages.add(new EventStageDefinition(
                        stageId,
                        stageType,
                        stageMessages,
                        entityType,
                        amount,
                        radius,
                        null,
                        null,
                        0.0,
                        0.0,
                        0.0,
                        Collections.emptyList(),
                        stageSpawnAnimation,
                        stageVisualId
                ).layout(stageMap));
            }
        }

        EventDefinition event = new EventDefinition(
                normalizedId,
                enabled,
                displayName,
                lockAirdropUntilComplete,
                bossProvider,
                bossId,
                offsetX,
                offsetY,
                offsetZ,
                startMessages,
                completeMessages,
                failedMessages,
                timeoutEnabled,
                timeoutSeconds,
                participationRewardsEnabled,
                participationRewardItems,
                participationMinDamage,
                stages
        );

        // A rejected event is not stored, and neither are its wave variations.
        if (!validateEvent(event, file)) {
            return;
        }

        events.put(normalizedId, event);
        waveVariations.put(normalizedId, eventWaveVariations);

        // An event with no stages is logged as a legacy boss event because startNextStage then
        // spawns the event-level boss.
        plugin.getLogger().info("Loaded event definition: " + normalizedId +
                (stages.isEmpty() ? " (legacy boss event)" : " (" + stages.size() + " stages)"));
    }

    /**
     * Returns true only for an enabled definition whose spawnable parts can be resolved now. The
     * first invalid stage or trigger rejects the whole event.
     */
    private boolean validateEvent(EventDefinition definition, File file) {
        if (definition == null) {
            return false;
        }

        if (!definition.isEnabled()) {
            plugin.getLogger().info("Event '" + definition.getId() + "' is disabled. Skipping.");
            return false;
        }

        if (definition.hasStages()) {
            for (EventStageDefinition stage : definition.getStages()) {
                // Every non-boss stage is checked, including HOLD and ACTIVATE, whose entity
                // defaults to ZOMBIE when it is not set.
                if (stage.getType() != EventStageDefinition.Type.BOSS) {
                    try {
                        // Parsed first only to catch a bad name; the same name is parsed again
                        // below once it is known to be valid.
                        EntityType.valueOf(stage.getEntityType().trim().toUpperCase(Locale.ROOT));
                    } catch (Exception exception) {
                        ReloadInputs.warning(plugin, "Event '" + definition.getId()
                                + "' wave stage '" + stage.getId()
                                + "' has invalid entity '" + stage.getEntityType() + "'.");
                        return false;
                    }
                    EntityType spawnedType = EntityType.valueOf(stage.getEntityType().trim().toUpperCase(Locale.ROOT));
                    if (!spawnedType.isAlive()) {
                        ReloadInputs.warning(plugin, "Event '" + definition.getId()
                                + "' wave stage '" + stage.getId() + "' does not use a living entity.");
                        return false;
                    }
                    continue;
                }

                // Provider availability is checked through the registry, so a stage that names a
                // provider which is not loaded rejects the whole event.
                if (stage.getBossProvider() == null
                        || !providerRegistry.isProviderAvailable(stage.getBossProvider())) {
                    ReloadInputs.warning(plugin, "Event '" + definition.getId()
                            + "' stage '" + stage.getId()
                            + "' requires unavailable provider '" + stage.getBossProvider() + "'.");
                    return false;
                }

                if (stage.getBossId() == null || stage.getBossId().isBlank()) {
                    ReloadInputs.warning(plugin, "Event '" + definition.getId()
                            + "' stage '" + stage.getId()
                            + "' has no boss id.");
                    return false;
                }

                // Only the AIRDROPS provider is checked against the boss manager; other providers
                // are trusted to resolve their own ids when spawning. During a reload this is the
                // reload boss manager passed to prepareReload.
                if (stage.getBossProvider().equalsIgnoreCase("AIRDROPS")
                        && !bossManager.hasBoss(stage.getBossId())) {
                    ReloadInputs.warning(plugin, "Event '" + definition.getId()
                            + "' stage '" + stage.getId()
                            + "' references missing boss '" + stage.getBossId() + "'.");
                    return false;
                }

                for (BossHealthTriggerDefinition trigger : stage.getHealthTriggers()) {
                    try {
                        EntityType triggerType = EntityType.valueOf(trigger.getEntityType().trim().toUpperCase(Locale.ROOT));
                        if (!triggerType.isAlive()) {
                            ReloadInputs.warning(plugin, "Event '" + definition.getId()
                                    + "' boss trigger uses non-living entity '" + trigger.getEntityType() + "'.");
                            return false;
                        }
                    } catch (Exception e) {
                        ReloadInputs.warning(plugin, "Event '" + definition.getId()
                                + "' boss trigger has invalid entity '" + trigger.getEntityType() + "'.");
                        return false;
                    }
                }
            }

            return true;
        }

        // Legacy events with no stages are validated against the event-level provider and boss id
        // instead.
        if (definition.getBossProvider() == null || definition.getBossProvider().isBlank()
                || !providerRegistry.isProviderAvailable(definition.getBossProvider())) {
            ReloadInputs.warning(plugin, "Event '" + definition.getId()
                    + "' in '" + file.getName() + "' has an unavailable boss provider.");
            return false;
        }

        if (definition.getBossId() == null || definition.getBossId().isBlank()) {
            ReloadInputs.warning(plugin, "Event '" + definition.getId()
                    + "' in '" + file.getName() + "' has no boss id.");
            return false;
        }

        if (definition.getBossProvider().equalsIgnoreCase("AIRDROPS")
                && !bossManager.hasBoss(definition.getBossId())) {
            ReloadInputs.warning(plugin, "Event '" + definition.getId()
                    + "' references missing boss '" + definition.getBossId() + "'.");
            return false;
        }

        return true;
    }

    /**
     * Normalizes the query the same way as stored ids, so " Warden_Siege " finds "warden_siege".
     * Null or blank returns null.
     */
    public EventDefinition getEvent(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }

        return events.get(normalizeId(id));
    }

    public boolean hasEvent(String id) {
        return getEvent(id) != null;
    }

    /**
     * A read-only view over the live map, so it reflects later reloads rather than a snapshot.
     */
    public Collection<EventDefinition> getEvents() {
        return Collections.unmodifiableCollection(events.values());
    }

    public int getEventCount() {
        return events.size();
    }

    /**
     * Tries to start an encounter for the given airdrop and tier.
     * Chooses at most one valid event from the landmark or the tier's event pool.
     */
    public EventInstance tryStartTierEvent(Airdrop airdrop, AirdropTier tier) {
        if (airdrop == null) {
            plugin.getLogger().warning("Cannot start tier event because the airdrop is null.");
            return null;
        }

        if (tier == null) {
            plugin.getLogger().warning("Cannot start tier event because the tier is null.");
            return null;
        }

        // Landmark airdrops that are not paid legendary upgrades skip the tier chance and pool,
        // and the landmark catalog picks among its enabled events. If none is valid, the crate is
        // locked rather than left open.
        if (airdrop.getLandmark() != null && !airdrop.isLegendaryUpgrade() && plugin.getLandmarks() != null) {
            if (!plugin.getLandmarks().eventsEnabled()) return null;
            String eventId = plugin.getLandmarks().chooseEvent(airdrop.getLandmark(), random,
                    candidate -> hasEvent(candidate) && getEvent(candidate).isEnabled());
            if (eventId == null) {
                airdrop.lockForEvent("landmark_configuration_error");
                plugin.getLogger().warning("No valid landmark encounter; crate stays locked until cleanup.");
                return null;
            }
            return startEvent(eventId, airdrop, airdrop.getLocation());
        }

        if (!tier.areEventsEnabled()) {
            return null;
        }

        // Everything after this point handles ordinary tier airdrops.
        List<TierEventEntry> pool = tier.getEventPool();

        if (pool == null || pool.isEmpty()) {
            plugin.getLogger().warning("Events are enabled for tier '" + tier.getRarity()
                    + "', but its event pool is empty.");
            return null;
        }

        double chance = tier.getEventChance();

        // A chance of 0 or less returns before rolling, so the random generator is not advanced.
        if (chance <= 0.0) {
            return null;
        }

        // The chance is a percentage capped at 100. The roll falls in [0, 100) and an event starts
        // only when it is below the chance: with 35, a roll of 72.40 starts nothing and 12.00
        // continues. A chance of 100 or more always passes.
        chance = Math.min(100.0, chance);

        double roll = random.nextDouble() * 100.0;

        if (roll >= chance) {
            plugin.getLogger().info("No event selected for " + tier.getRarity()
                    + " airdrop. Event chance roll: "
                    + String.format(Locale.ROOT, "%.2f", roll)
                    + " / " + String.format(Locale.ROOT, "%.2f", chance));
            return null;
        }

        // Entries that are null, have a blank id, have a weight of 0 or less, or point to a
        // missing or disabled event are dropped. totalWeight only checks that something usable
        // remains; the weighted choice itself is made by encounterSelector.
        List<TierEventEntry> validEntries = new ArrayList<>();
        long totalWeight = 0L;

        for (TierEventEntry entry : pool) {
            if (entry == null) {
                continue;
            }

            String eventId = entry.getEventId();

            if (eventId == null || eventId.isBlank()) {
                continue;
            }

            if (entry.getWeight() <= 0) {
                continue;
            }

            EventDefinition event = getEvent(eventId);

            if (event == null) {
                plugin.getLogger().warning("Tier '" + tier.getRarity()
                        + "' references event '" + eventId
                        + "', but that event is no longer available.");
                continue;
            }

            if (!event.isEnabled()) {
                plugin.getLogger().warning("Tier '" + tier.getRarity()
                        + "' references disabled event '" + eventId + "'.");
                continue;
            }

            validEntries.add(entry);
            totalWeight += entry.getWeight();
        }

        if (validEntries.isEmpty() || totalWeight <= 0L) {
            plugin.getLogger().warning("Tier '" + tier.getRarity()
                    + "' has no valid events available to start.");
            return null;
        }

        // Repeat avoidance is read per rarity from the airdrop-tiers section and defaults to true.
        TierEventEntry selected = encounterSelector.select(tier.getRarity(), validEntries,
                plugin.getConfig().getBoolean("airdrop-tiers." + tier.getRarity()
                        + ".events.avoid-immediate-repeat", true), random);
        if (selected == null) {
            plugin.getLogger().warning("Could not select an event for tier '" + tier.getRarity() + "'.");
            return null;
        }

        Location location = airdrop.getLocation();

        if (location == null || location.getWorld() == null) {
            plugin.getLogger().warning("Selected event '" + selected.getEventId()
                    + "' could not start because the airdrop location is invalid.");
            return null;
        }

        plugin.getLogger().info("Selected event '" + selected.getEventId()
                + "' for " + tier.getRarity() + " airdrop.");

        EventInstance instance = startEvent(
                selected.getEventId(),
                airdrop,
                location
        );
        if (instance == null) {
            plugin.getLogger().warning("Selected event '" + selected.getEventId()
                    + "' failed to start for tier '" + tier.getRarity()
                    + "'. The airdrop will remain available normally.");
            return null;
        }
        // Only a successful start is recorded, so a failed start does not count as the last event
        // for repeat avoidance.
        encounterSelector.recordStarted(tier.getRarity(), selected.getEventId());
        return instance;
    }

    /**
     * Starts an encounter directly, without any chance roll. It returns null without side effects
     * on bad input, a missing or disabled definition, an airdrop that already has an unfinished
     * encounter, or a landmark-only event without a landmark. If the first stage cannot start, the
     * instance is failed and null is returned.
     */
    public EventInstance startEvent(String eventId, Airdrop airdrop, Location location) {
        if (eventId == null || eventId.isBlank()) {
            plugin.getLogger().warning("Cannot start event: event id is empty.");
            return null;
        }

        if (location == null || location.getWorld() == null) {
            plugin.getLogger().warning("Cannot start event '" + eventId + "': event location is invalid.");
            return null;
        }

        EventDefinition definition = getEvent(eventId);

        if (definition == null || !definition.isEnabled()) {
            plugin.getLogger().warning("Cannot start event '" + eventId + "': definition is missing or disabled.");
            return null;
        }

        // Airdrops are compared by identity, allowing at most one unfinished encounter per airdrop
        // object.
        if (airdrop != null) {
            for (EventInstance active : activeEvents.values()) {
                if (!active.isFinished() && active.getAirdrop() == airdrop) {
                    plugin.getLogger().warning("This airdrop already has an active encounter.");
                    return null;
                }
            }
        }

        // Any stage with named zones or a HOLD or ACTIVATE type needs landmark points, so such
        // events cannot run at a plain airdrop location.
        boolean landmarkStage = definition.getStages().stream().anyMatch(stage ->
                !stage.getZones().isEmpty() || stage.getType() == EventStageDefinition.Type.HOLD
                        || stage.getType() == EventStageDefinition.Type.ACTIVATE);
        if (landmarkStage && (airdrop == null || airdrop.getLandmark() == null)) {
            plugin.getLogger().warning("This event requires a placed landmark and its named zones.");
            return null;
        }

        // The cleared flag is reset before the crate is locked, and completeEvent sets it again on
        // success.
        if (airdrop != null) airdrop.setEncounterCleared(false);

        EventInstance instance = new EventInstance(definition, airdrop, location);

        if (airdrop != null && definition.isLockAirdropUntilComplete()) {
            airdrop.lockForEvent(definition.getId());
        }

        // The instance is registered before its first stage spawns, so spawned mobs map to a known
        // id and failEvent can remove it if the stage fails.
        instance.setState(EventState.ACTIVE);
        activeEvents.put(instance.getInstanceId(), instance);

        sendMessages(definition.getStartMessages());

        plugin.getLogger().info("Started event '" + definition.getId()
                + "' [" + instance.getInstanceId() + "].");

        // Start messages have already been broadcast at this point, so a failed first stage is
        // followed by the event's failure messages.
        if (!startNextStage(instance)) {
            failEvent(instance, "The first encounter stage could not be started.");
            return null;
        }

        /*
         * Event timeout.
         * Fails the encounter if it is still running, which also removes the boss if still alive.
         */
        if (definition.isTimeoutEnabled()) {
            // Seconds are converted to ticks at 20 per second, so the default 900 seconds waits
            // 18000 ticks. The task looks the instance up again by id, so after completion or
            // failure the lookup finds nothing and the task returns without acting.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                EventInstance current = activeEvents.get(instance.getInstanceId());

                if (current == null || current.isFinished()) {
                    return;
                }

                failEvent(current, "Event timed out.");
            }, definition.getTimeoutSeconds() * 20L);
        }

        return instance;
    }

    /**
     * Returns null for a legacy event (empty stage list) and for any index outside the list,
     * including the initial index before the first stage starts.
     */
    private EventStageDefinition currentStage(EventInstance instance) {
        int index = instance.getCurrentStageIndex();
        List<EventStageDefinition> stages = instance.getDefinition().getStages();
        return index >= 0 && index < stages.size() ? stages.get(index) : null;
    }

    private Location landmarkSpawn(EventInstance instance, Location fallback) {
        return landmarkSpawn(instance, fallback, List.of());
    }

    /**
     * Without a landmark, the fallback is passed to the boss manager's safe-spawn search. With a
     * landmark, the fallback is ignored and a spot is drawn from the current stage's zones
     * ("ground" when none are named), away from the locations in avoid. Either branch may return
     * null.
     */
    private Location landmarkSpawn(EventInstance instance, Location fallback, List<Location> avoid) {
        LandmarkContext landmark = instance.getAirdrop() == null ? null : instance.getAirdrop().getLandmark();
        if (landmark == null) return bossManager.findSafeBossSpawnLocation(fallback);
        EventStageDefinition stage = currentStage(instance);
        return landmark.spawn(stage == null || stage.getZones().isEmpty() ? List.of("ground") : stage.getZones(), random, avoid);
    }

    /**
     * Returns false, so the caller fails the encounter, when there is no landmark, no objectives,
     * an objective name with no points, or guards that cannot be spawned. Otherwise it starts a
     * once-per-second timer that drives the stage until removeStageMobs cancels it.
     */
    private boolean startObjective(EventInstance instance, EventStageDefinition stage) {
        LandmarkContext landmark = instance.getAirdrop() == null ? null : instance.getAirdrop().getLandmark();
        if (landmark == null || stage.getObjectives().isEmpty()) return false;
        for (String objective : stage.getObjectives()) {
            if (landmark.points(objective).isEmpty()) return false;
        }
        if (stage.shouldSpawnGuards() && !spawnWaveStage(instance, stage)) return false;

        // The stage index is captured so the timer stops acting once the encounter has moved past
        // this stage, even before its cancellation takes effect.
        int stageIndex = instance.getCurrentStageIndex();
        // A one-element array gives the lambda a counter it can change.
        int[] ticks = new int[]{0};
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (instance.isFinished() || instance.getCurrentStageIndex() != stageIndex) return;
            ticks[0]++;
            // The hold zone is centered on the first point of the first objective, and 16.0 is the
            // squared radius, so players within 4 blocks count, except dead and spectator players.
            Location center = landmark.points(stage.getObjectives().get(0)).get(0);
            List<Player> nearby = center.getWorld().getPlayers().stream()
                    .filter(player -> !player.isDead() && player.getGameMode() != GameMode.SPECTATOR
                            && player.getLocation().distanceSquared(center) <= 16.0)
                    .toList();
            // Progress is counted per timer run while at least one player is inside. Every player
            // inside becomes a participant and sees the count against the stage's duration.
            if (stage.getType() == EventStageDefinition.Type.HOLD && !nearby.isEmpty()) {
                instance.holdTick();
                nearby.forEach(player -> instance.addParticipant(player.getUniqueId()));
                nearby.forEach(player -> player.sendActionBar("Hold position: " + instance.holdSeconds() + " / " + stage.getDurationSeconds() + "s"));
                if (instance.holdSeconds() >= stage.getDurationSeconds()) {
                    // finishObjective cancels this same timer through removeStageMobs, and the
                    // return skips the rest of this run.
                    finishObjective(instance);
                    return;
                }
            }
            // Objectives not yet activated are marked with END_ROD particles a quarter block above
            // their point.
            for (String objective : stage.getObjectives()) {
                if (instance.objectives().contains(objective)) continue;
                Location point = landmark.points(objective).get(0);
                point.getWorld().spawnParticle(Particle.END_ROD, point.clone().add(0, 0.25, 0),
                        3, 0.15, 0.3, 0.15, 0);
            }
            // Runs every tenth pass (ten seconds) and adds another full wave only while fewer than
            // eight stage mobs are alive.
            if (stage.areReinforcementsEnabled() && ticks[0] % 10 == 0 && instance.getActiveStageMobCount() < 8) {
                spawnWaveStage(instance, stage);
            }
        }, 20L, 20L);
        objectiveTasks.put(instance.getInstanceId(), task);
        return true;
    }

    /**
     * Removes guards and reinforcements and cancels the timer before the next stage starts, so
     * nothing left from the objective carries into it.
     */
    private void finishObjective(EventInstance instance) {
        removeStageMobs(instance);
        if (!startNextStage(instance)) failEvent(instance, "The next objective could not start.");
    }

    /**
     * Runs at HIGHEST priority and skips interactions that are already cancelled. Only main-hand
     * right-clicks on a block by a non-spectator are considered.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void activateTerminal(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND
                || event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getClickedBlock() == null
                || event.getPlayer().getGameMode() == GameMode.SPECTATOR) return;
        // Checks every unfinished encounter whose current stage is ACTIVATE; a terminal is the
        // block directly below an objective's first point.
        for (EventInstance instance : new ArrayList<>(activeEvents.values())) {
            EventStageDefinition stage = currentStage(instance);
            if (instance.isFinished() || stage == null
                    || stage.getType() != EventStageDefinition.Type.ACTIVATE) continue;
            LandmarkContext landmark = instance.getAirdrop() == null ? null : instance.getAirdrop().getLandmark();
            if (landmark == null) continue;
            for (String objective : stage.getObjectives()) {
                // The terminal location is compared in block coordinates, so a click anywhere on
                // that block matches. The world check comes before the distance check because
                // distanceSquared throws across worlds; 36 means within 6 blocks.
                Location block = landmark.points(objective).get(0).subtract(0, 1, 0);
                if (!event.getClickedBlock().getLocation().equals(block.getBlock().getLocation())
                        || !event.getPlayer().getWorld().equals(block.getWorld())
                        || event.getPlayer().getLocation().distanceSquared(block) > 36) continue;
                // The click is cancelled even when the terminal was already activated, and the
                // method returns after the first terminal that matches.
                event.setCancelled(true);
                // Adding to the set reports whether the terminal was new, so clicking twice
                // neither counts twice nor repeats the message.
                if (instance.objectives().add(objective)) {
                    instance.addParticipant(event.getPlayer().getUniqueId());
                    event.getPlayer().sendMessage(ChatColor.AQUA + "Terminal activated: "
                            + instance.objectives().size() + "/" + stage.getObjectives().size());
                    // When the last terminal is activated the stage finishes at once, inside this
                    // click handler.
                    if (instance.objectives().containsAll(stage.getObjectives())) finishObjective(instance);
                }
                return;
            }
        }
    }

    /**
     * Advances an instance by one stage and returns false only when that stage cannot be started;
     * moving past the last stage completes the event and returns true. Every stage-advance path in
     * this class goes through here.
     */
    private boolean startNextStage(EventInstance instance) {
        if (instance == null || instance.isFinished()) {
            return false;
        }

        EventDefinition definition = instance.getDefinition();
        List<EventStageDefinition> stages = definition.getStages();

        // A legacy event runs in two calls: the first moves the index to 0 and spawns the
        // event-level boss, and the next call, after the boss is defeated, finds an index of 0 or
        // more and completes the event.
        if (stages.isEmpty()) {
            if (instance.getCurrentStageIndex() >= 0) {
                /*
                 * Legacy single stage boss already ran once.
                 */
                completeEvent(instance);
                return true;
            }

            instance.setCurrentStageIndex(0);

            return spawnBossStage(
                    instance,
                    definition.getBossId(),
                    definition.getBossOffsetX(),
                    definition.getBossOffsetY(),
                    definition.getBossOffsetZ(),
                    SpawnAnimationDefinition.instant(),
                    null
            );
        }

        // For example, with three stages, index 2 moves to 3, which is past the end, so the event
        // completes.
        int nextIndex = instance.getCurrentStageIndex() + 1;

        if (nextIndex >= stages.size()) {
            completeEvent(instance);
            return true;
        }

        instance.setCurrentStageIndex(nextIndex);

        EventStageDefinition stage = stages.get(nextIndex);

        // Stage messages are broadcast before the stage spawns, so they appear even if the spawn
        // fails.
        sendMessages(stage.getMessages());

        plugin.getLogger().info("Event '" + definition.getId()
                + "' starting stage " + (nextIndex + 1) + "/" + stages.size()
                + " ('" + stage.getId() + "').");

        if (stage.getType() == EventStageDefinition.Type.HOLD
                || stage.getType() == EventStageDefinition.Type.ACTIVATE) {
            return startObjective(instance, stage);
        } else if (stage.getType() == EventStageDefinition.Type.WAVE) {
            return spawnWaveStage(instance, stage);
        } else {
            return spawnBossStage(
                    instance,
                    stage.getBossId(),
                    stage.getOffsetX(),
                    stage.getOffsetY(),
                    stage.getOffsetZ(),
                    stage.getSpawnAnimation(),
                    stage.getVisualId()
            );
        }
    }

    /**
     * Spawns one wave for a stage and returns true when at least one mob spawned. If a randomized
     * variation exists for the stage, its entity and amount replace the fixed values. Also used
     * for objective guards and timed reinforcements.
     */
    private boolean spawnWaveStage(EventInstance instance, EventStageDefinition stage) {
        WaveVariation variation = waveVariations.getOrDefault(instance.getDefinition().getId(), Map.of()).get(stage.getId());
        String entityTypeRaw = variation == null ? stage.getEntityType() : variation.chooseEntity(random);
        int amount = variation == null ? stage.getAmount() : variation.chooseAmount(random);

        EntityType type;

        try {
            type = EntityType.valueOf(entityTypeRaw.trim().toUpperCase(Locale.ROOT));
        } catch (Exception exception) {
            return false;
        }

        // The avoid list starts with the stage's loaded mobs and gains each new spawn point, so
        // landmark spawns spread out within the wave.
        Location center = instance.getEventLocation();
        int spawned = 0;
        List<Location> crowdAvoid = new ArrayList<>();
        for (UUID activeId : instance.getActiveStageMobs()) {
            Entity active = Bukkit.getEntity(activeId);
            if (active != null) crowdAvoid.add(active.getLocation());
        }

        // Each fallback point lies on a random angle at a distance from 2 to the radius: a radius
        // of 6 gives 2 to 6 blocks, and any radius of 2 or less gives exactly 2. Positions that
        // yield no spawn point are skipped, so the count can fall short.
        for (int i = 0; i < amount; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double distance = 2.0 + random.nextDouble() * Math.max(0.0, stage.getRadius() - 2.0);

            Location fallback = center.clone().add(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
            Location spawnLocation = landmarkSpawn(instance, fallback, crowdAvoid);

            if (spawnLocation == null) {
                continue;
            }

            Entity entity = spawnLocation.getWorld().spawnEntity(spawnLocation, type);

            // Wave mobs are made persistent and are never despawned for distance. A failing
            // cosmetic only logs a warning. The leash remembers the spawn point, and the mob is
            // indexed in the instance and in mobToEvent for death handling.
            if (entity instanceof LivingEntity living) {
                living.setPersistent(true);
                if (plugin.getMobCleanup() != null) plugin.getMobCleanup().tag(living);
                living.setRemoveWhenFarAway(false);
                visualRegistry.apply(living, stage.getVisualId());
                try {
                    if (plugin.getMobCosmetics() != null) plugin.getMobCosmetics().wave(living);
                } catch (RuntimeException exception) {
                    plugin.getLogger().warning("Wave cosmetic failed; continuing with native mob appearance: "
                            + exception.getMessage());
                }
                encounterLeash.remember(living, spawnLocation);
                spawnAnimationPlayer.play(living, spawnLocation, stage.getSpawnAnimation());

                UUID mobId = living.getUniqueId();
                instance.addActiveStageMob(mobId);
                mobToEvent.put(mobId, instance.getInstanceId());
                crowdAvoid.add(spawnLocation.clone());
                spawned++;
            } else {
                entity.remove();
            }
        }

        plugin.getLogger().info("Spawned " + spawned + "/" + amount + " "
                + type + " mob(s) for event '" + instance.getDefinition().getId() + "'.");

        // For example, five requested and all spawn points null gives 0, so the stage fails.
        return spawned > 0;
    }

    /**
     * Applies the offset to the event location, lets landmarkSpawn replace it, and has the boss
     * manager spawn the boss. A null location or a failed spawn returns false, and the boss is
     * then indexed in bossToEvent so health updates can find the encounter.
     */
    private boolean spawnBossStage(EventInstance instance, String bossId,
                                   double offsetX, double offsetY, double offsetZ,
                                   SpawnAnimationDefinition spawnAnimation, String visualId) {
        Location spawnLocation = instance.getEventLocation().clone().add(offsetX, offsetY, offsetZ);
        spawnLocation = landmarkSpawn(instance, spawnLocation);
        if (spawnLocation == null) return false;
        BossInstance boss = bossManager.spawnBoss(bossId, spawnLocation);

        if (boss == null) {
            return false;
        }

        visualRegistry.apply(boss.getEntity(), visualId);
        encounterLeash.remember(boss.getEntity(), spawnLocation);
        spawnAnimationPlayer.play(boss.getEntity(), spawnLocation, spawnAnimation);
        instance.setActiveBoss(boss);
        bossToEvent.put(boss.getEntityUuid(), instance.getInstanceId());

        return true;
    }

    /**
     * True while a mob is still indexed to an encounter; handleEventMobDeath and removeStageMobs
     * clear the entry.
     */
    public boolean tracksMob(UUID id) { return mobToEvent.containsKey(id); }

    /**
     * Adds loot when a tracked encounter mob dies. Only unfinished encounters count, and only
     * kills by a player in survival or adventure mode. Creator-content drops are added first; at
     * most one exchange roll per mob UUID is made, up to the exchange's per-encounter drop limit.
     */
    public void dropExchangeLoot(EntityDeathEvent event) {
        if (event.isCancelled()) return;
        // An untracked mob gives a null id; activeEvents is a hash map that accepts a null key, so
        // the lookup returns null and the method ends.
        EventInstance instance = activeEvents.get(mobToEvent.get(event.getEntity().getUniqueId()));
        Player killer = event.getEntity().getKiller();
        if (instance == null || instance.isFinished() || killer == null
                || killer.getGameMode() != GameMode.SURVIVAL && killer.getGameMode() != GameMode.ADVENTURE) return;
        if (plugin.getCreatorContent() != null) plugin.getCreatorContent().drops(event, "encounter");
        AirdropExchange exchange = plugin.getExchange();
        if (exchange == null || instance.exchangeDrops() >= exchange.dropLimit()
                || !instance.markExchangeDeath(event.getEntity().getUniqueId())) return;
        // Rarity comes from the landmark profile, then from the active tier when this airdrop is
        // the manager's active airdrop, and is otherwise "common".
        String rarity = "common";
        if (instance.getAirdrop() != null && instance.getAirdrop().getLandmark() != null) {
            rarity = instance.getAirdrop().getLandmark().profile().getString("rarity", "common");
        } else if (instance.getAirdrop() != null && instance.getAirdrop() == plugin.getAirdropManager().getActiveAirdrop()
                && plugin.getAirdropManager().getActiveTier() != null) {
            rarity = plugin.getAirdropManager().getActiveTier().getRarity();
        }
        ItemStack item = exchange.rollDrop(rarity);
        if (item != null) { event.getDrops().add(item); instance.addExchangeDrop(); }
    }

    /**
     * Makes the killer a participant and adds one to their "waves" achievement. It reads
     * mobToEvent without removing the entry, so it must run before handleEventMobDeath for the
     * same mob.
     */
    public void recordWaveKill(UUID id, Player killer) {
        UUID eventId = mobToEvent.get(id);
        EventInstance instance = activeEvents.get(eventId);
        if (killer == null || instance == null || instance.isFinished()) {
            return;
        }
        instance.addParticipant(killer.getUniqueId());
        plugin.getAchievements().award(killer.getUniqueId(), "waves", 1.0);
    }

    /**
     * Unindexes a dead stage mob and, in a WAVE stage with no living boss, starts the next stage
     * one second after the last mob dies. Reinforcement deaths in a boss fight and guard deaths in
     * HOLD or ACTIVATE stages do not advance anything.
     */
    public void handleEventMobDeath(UUID id) {
        UUID eventId = mobToEvent.remove(id);

        if (eventId == null) {
            return;
        }

        EventInstance instance = activeEvents.get(eventId);

        if (instance == null || instance.isFinished()) {
            return;
        }

        instance.removeActiveStageMob(id);

        if (instance.hasActiveBoss()) {
            /*
             * Boss still alive. Do not advance stage.
             */
            return;
        }

        EventStageDefinition stage = currentStage(instance);

        if (stage != null && stage.getType() != EventStageDefinition.Type.WAVE) {
            return;
        }

        if (instance.getActiveStageMobCount() == 0) {
            // The 20-tick delay gives one second between waves, and the instance is looked up
            // again in case the encounter ended in the meantime.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                EventInstance current = activeEvents.get(eventId);

                if (current == null || current.isFinished()) {
                    return;
                }

                if (!startNextStage(current)) {
                    failEvent(current, "The next encounter stage could not be started.");
                }
            }, 20L);
        }
    }

    /**
     * Called after a boss's health changes. It works out the boss's health percent and fires each
     * health trigger at or above that value once; e.g. 60 of 200 health is 30 percent. Only
     * unfinished, active encounters in a BOSS stage with a living boss are affected.
     */
    public void handleBossHealthUpdate(UUID bossUuid) {
        if (bossUuid == null) {
            return;
        }

        EventInstance instance = getEventByBoss(bossUuid);

        if (instance == null || instance.isFinished() || !instance.isActive()) {
            return;
        }

        BossInstance boss = instance.getActiveBoss();

        if (boss == null || !boss.isAlive()) {
            return;
        }

        int currentStageIndex = instance.getCurrentStageIndex();
        List<EventStageDefinition> stages = instance.getDefinition().getStages();

        if (currentStageIndex < 0 || currentStageIndex >= stages.size()) {
            return;
        }

        EventStageDefinition stage = stages.get(currentStageIndex);

        if (stage.getType() != EventStageDefinition.Type.BOSS) {
            return;
        }

        LivingEntity entity = boss.getEntity();

        if (entity == null || entity.isDead()) {
            return;
        }

        // Uses the MAX_HEALTH attribute when present and otherwise the entity's older max-health
        // accessor; a non-positive maximum returns before any division.
        double maxHealth = entity.getAttribute(Attribute.MAX_HEALTH) == null
                ? entity.getMaxHealth()
                : entity.getAttribute(Attribute.MAX_HEALTH).getValue();

        if (maxHealth <= 0.0) {
            return;
        }

        double healthPercent = (entity.getHealth() / maxHealth) * 100.0;

        // A veteran boss with the reinforcements ability summons its guard once at 75% health.
        String identity = bossManager.getHistory().identity(bossUuid);
        // The veteran guard uses the reserved trigger index -1, so it cannot collide with
        // configured triggers, which are numbered from 0. Its size comes from config, clamped from
        // 1 to 20.
        if (plugin.getConfig().getBoolean("boss-memory.veterans.enabled", true)
                && bossManager.getHistory().escapes(identity) > 0
                && "REINFORCEMENTS".equals(bossManager.getHistory().ability(identity))
                && healthPercent <= 75.0 && instance.markBossHealthTriggerFired(-1)) {
            int amount = Math.max(1, Math.min(20, plugin.getConfig().getInt("boss-memory.veterans.reinforcements", 4)));
            spawnReinforcementWave(instance, new BossHealthTriggerDefinition(75.0, "HUSK", amount, 7.0, List.of()));
            Bukkit.broadcastMessage(ChatColor.GOLD + "The veteran calls its personal guard!");
        }

        List<BossHealthTriggerDefinition> triggers = stage.getHealthTriggers();

        // Several thresholds can fire in one update when a large hit crosses them; with triggers
        // at 75 and 50, a drop from 80 to 40 percent fires both in list order.
        for (int i = 0; i < triggers.size(); i++) {
            if (instance.hasBossHealthTriggerFired(i)) {
                continue;
            }

            BossHealthTriggerDefinition trigger = triggers.get(i);

            if (healthPercent > trigger.getHealthPercent()) {
                continue;
            }

            // The fired mark is checked a second time through markBossHealthTriggerFired, and its
            // result decides whether this trigger spawns.
            if (!instance.markBossHealthTriggerFired(i)) {
                continue;
            }

            sendMessages(trigger.getMessages());
            int spawned = spawnReinforcementWave(instance, trigger);
            Bukkit.broadcastMessage(ChatColor.DARK_RED + "Boss phase triggered at "
                    + ChatColor.RED + String.format(Locale.ROOT, "%.0f%%", trigger.getHealthPercent())
                    + ChatColor.DARK_RED + " health!");
            plugin.getLogger().info("Event '" + instance.getDefinition().getId()
                    + "' fired boss health trigger " + trigger.getHealthPercent()
                    + "% and spawned " + spawned + " reinforcement(s).");
        }
    }

    /**
     * Spawns a trigger's wave and returns how many living mobs were added, which may be 0 without
     * failing the stage. The mobs join the stage's active mobs, so boss defeat and encounter end
     * remove them.
     */
    private int spawnReinforcementWave(EventInstance instance, BossHealthTriggerDefinition trigger) {
        EntityType type;

        try {
            type = EntityType.valueOf(trigger.getEntityType().trim().toUpperCase(Locale.ROOT));
        } catch (Exception exception) {
            return 0;
        }

        int spawned = 0;

        // Spawns center on the living boss, or on the event location when the boss is gone.
        Location center = instance.getActiveBoss() != null && instance.getActiveBoss().isAlive()
                ? instance.getActiveBoss().getEntity().getLocation()
                : instance.getEventLocation();

        for (int i = 0; i < trigger.getAmount(); i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double distance = 2.0 + random.nextDouble() * Math.max(0.0, trigger.getRadius() - 2.0);

            Location fallbackLocation = center.clone().add(
                    Math.cos(angle) * distance,
                    0.0,
                    Math.sin(angle) * distance
            );

            // On a landmark, the fallback ring point is ignored and spots are drawn from the
            // "ground" and "flanks" zones with no avoid list.
            Location spawnLocation = instance.getAirdrop() == null || instance.getAirdrop().getLandmark() == null
                    ? bossManager.findSafeBossSpawnLocation(fallbackLocation)
                    : instance.getAirdrop().getLandmark().spawn(List.of("ground", "flanks"), random);

            if (spawnLocation == null || spawnLocation.getWorld() == null) {
                continue;
            }

            Entity entity = spawnLocation.getWorld().spawnEntity(spawnLocation, type);

            if (entity instanceof LivingEntity living) {
                living.setPersistent(true);
                if (plugin.getMobCleanup() != null) plugin.getMobCleanup().tag(living);
                living.setRemoveWhenFarAway(false);
                visualRegistry.apply(living, trigger.getVisualId());
                try {
                    if (plugin.getMobCosmetics() != null) plugin.getMobCosmetics().wave(living);
                } catch (RuntimeException exception) {
                    plugin.getLogger().warning("Wave cosmetic failed; continuing with native mob appearance: "
                            + exception.getMessage());
                }
                encounterLeash.remember(living, spawnLocation);
                spawnAnimationPlayer.play(living, spawnLocation, trigger.getSpawnAnimation());

                UUID mobId = living.getUniqueId();
                instance.addActiveStageMob(mobId);
                mobToEvent.put(mobId, instance.getInstanceId());
                spawned++;
            } else {
                entity.remove();
            }
        }

        return spawned;
    }

    /**
     * Advances an encounter after its boss dies. The boss index and stage mobs, including
     * reinforcements still alive, are cleared at once. The next stage starts one second later,
     * after the instance has been looked up again.
     */
    public void handleBossDefeated(EventInstance instance, UUID bossUuid) {
        if (instance == null || instance.isFinished()) {
            return;
        }

        bossToEvent.remove(bossUuid);
        instance.clearActiveBoss();

        /*
         * Kill any remaining stage mobs from previous waves or health wave.
         */
        removeStageMobs(instance);

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            EventInstance current = activeEvents.get(instance.getInstanceId());

            if (current == null || current.isFinished()) {
                return;
            }

            if (!startNextStage(current)) {
                failEvent(current, "The next encounter stage could not be started.");
            }
        }, 20L);
    }

    /**
     * Cancels the objective timer, unindexes every stage mob, removes those still loaded and
     * valid, and empties the list. Unloaded mobs are only unindexed. The boss is not touched here.
     */
    private void removeStageMobs(EventInstance instance) {
        if (instance == null) {
            return;
        }
        BukkitTask objectiveTask = objectiveTasks.remove(instance.getInstanceId());
        if (objectiveTask != null) objectiveTask.cancel();

        for (UUID mobId : new ArrayList<>(instance.getActiveStageMobs())) {
            defenderRecovery.forget(mobId);
            mobToEvent.remove(mobId);

            Entity entity = Bukkit.getEntity(mobId);

            if (entity != null && entity.isValid()) {
                entity.remove();
            }
        }

        instance.clearActiveStageMobs();
    }

    /**
     * Accepts either a map with an "id" key or a plain value; blank or missing gives null, which
     * means no visual.
     */
    private String parseVisualId(Object rawVisual) {
        if (rawVisual instanceof Map<?, ?> rawVisualMap) {
            return stringValue(rawVisualMap.get("id"), null);
        }
        return stringValue(rawVisual, null);
    }

    /**
     * A missing or non-map value gives an instant animation; an unknown type falls back to INSTANT
     * with a warning.
     */
    private SpawnAnimationDefinition parseSpawnAnimation(Object rawAnimation, String eventId, String stageId) {
        if (!(rawAnimation instanceof Map<?, ?> map)) {
            return SpawnAnimationDefinition.instant();
        }

        String rawType = stringValue(map.get("type"), "INSTANT").toUpperCase(Locale.ROOT);
        SpawnAnimationDefinition.Type type;

        try {
            type = SpawnAnimationDefinition.Type.valueOf(rawType);
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Event '" + eventId + "' animation '" + stageId
                    + "' has invalid type '" + rawType + "'. Using INSTANT.");
            type = SpawnAnimationDefinition.Type.INSTANT;
        }

        // Duration defaults to 0 ticks for INSTANT and 30 for other types. Negative durations and
        // counts are raised to 0, and the particle radius defaults to 1.5 and is never negative.
        int durationTicks = intValueAllowZero(map.get("duration-ticks"),
                type == SpawnAnimationDefinition.Type.INSTANT ? 0 : 30);
        String particleName = stringValue(map.get("particle"), null);
        String soundName = stringValue(map.get("sound"), null);
        double particleRadius = Math.max(0.0, doubleValue(map.get("particle-radius"), 1.5));
        int particleCount = intValueAllowZero(map.get("particle-count"), 20);

        return new SpawnAnimationDefinition(type, durationTicks, particleName, soundName, particleRadius, particleCount);
    }

    /**
     * Numbers are truncated and floored at 0 (2.9 becomes 2, -4 becomes 0). Other values are
     * parsed as text, and a null value becomes the text "null", which fails to parse and yields
     * the fallback.
     */
    private static int intValueAllowZero(Object value, int fallback) {
        if (value instanceof Number number) return Math.max(0, number.intValue());
        try {
            return Math.max(0, Integer.parseInt(String.valueOf(value)));
        } catch (Exception exception) {
            return fallback;
        }
    }

    /**
     * Trims the text form; null or blank gives the fallback.
     */
    private static String stringValue(Object value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String string = String.valueOf(value).trim();
        return string.isEmpty() ? fallback : string;
    }

    /**
     * Values of 0 or below become 1 rather than the fallback, so "amount: 0" outside a prepared
     * reload spawns one mob. Missing or unparsable values use the fallback.
     */
    private static int intValue(Object value, int fallback) {
        if (value instanceof Number number) {
            return Math.max(1, number.intValue());
        }
        try {
            return Math.max(1, Integer.parseInt(String.valueOf(value)));
        } catch (Exception exception) {
            return fallback;
        }
    }

    /**
     * Not clamped; the caller decides the allowed range. Missing or unparsable values use the
     * fallback.
     */
    private static double doubleValue(Object value, double fallback) {
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (Exception exception) {
            return fallback;
        }
    }

    /**
     * Returns a new list that can be changed. Null elements are dropped and other elements are
     * turned into text; any non-list value gives an empty list.
     */
    private static List<String> stringListValue(Object value) {
        if (value instanceof List<?> list) {
            List<String> result = new ArrayList<>();

            for (Object object : list) {
                if (object != null) {
                    result.add(String.valueOf(object));
                }
            }

            return result;
        }

        return new ArrayList<>();
    }

    /**
     * Returns null once the encounter has ended, because its activeEvents entry is gone even
     * though the boss UUID may still be indexed.
     */
    public EventInstance getEventByBoss(UUID bossUuid) {
        if (bossUuid == null) {
            return null;
        }

        UUID eventId = bossToEvent.get(bossUuid);

        if (eventId == null) {
            return null;
        }

        return activeEvents.get(eventId);
    }

    public EventInstance getActiveEvent(UUID eventId) {
        if (eventId == null) {
            return null;
        }

        return activeEvents.get(eventId);
    }

    /**
     * A copy wrapped read-only, so callers may iterate while encounters end.
     */
    public Collection<EventInstance> getActiveEvents() {
        return Collections.unmodifiableCollection(new ArrayList<>(activeEvents.values()));
    }

    public int getActiveEventCount() {
        return activeEvents.size();
    }

    /**
     * Fails every running encounter attached to the given airdrop.
     */
    public void failEventsForAirdrop(Airdrop airdrop, String reason) {
        if (airdrop == null) return;
        // A null or blank reason becomes a default message about the removed airdrop.
        String safeReason = reason == null || reason.isBlank()
                ? "The attached airdrop was removed." : reason;
        // Iterates over a copy because failEvent removes entries from activeEvents.
        for (EventInstance instance : new ArrayList<>(activeEvents.values())) {
            if (instance != null && !instance.isFinished() && instance.getAirdrop() == airdrop) {
                failEvent(instance, safeReason);
            }
        }
    }

    /**
     * Ends an encounter as a success. The state is set first, so nested or repeated calls return
     * early. It awards achievements and participation rewards, clears stage mobs, and either lets
     * the landmark delivery take the crate or unlocks it.
     */
    public void completeEvent(EventInstance instance) {
        if (instance == null || instance.isFinished()) {
            return;
        }

        instance.setState(EventState.COMPLETED);

        for (UUID playerUuid : instance.getParticipants()) {
            plugin.getAchievements().award(playerUuid, "events", 1.0);
            // Track special tier achievements on completed events.
            AirdropTier tier = plugin.getAirdropManager().getActiveTier();
            // The tier is taken from the airdrop manager's active airdrop, so an encounter on any
            // other airdrop earns only the general achievement.
            if (instance.getAirdrop() != null && instance.getAirdrop() == plugin.getAirdropManager().getActiveAirdrop()
                    && tier != null && (tier.getRarity().equals("epic") ||
                        tier.getRarity().equals("legendary"))) {
                plugin.getAchievements().award(playerUuid, tier.getRarity(), 1.0);
            }
        }

        // Stage mobs are removed before rewards and the unlock, so no defenders remain when the
        // crate opens.
        removeStageMobs(instance);

        giveParticipationRewards(instance);

        Airdrop airdrop = instance.getAirdrop();

        if (airdrop != null) {
            airdrop.setEncounterCleared(true);
            plugin.getAirdropManager().finishLegendaryUpgrade(airdrop, true);

            // The crate is unlocked here only when no delivery handler exists or it does not take
            // the landmark airdrop.
            if (plugin.getDelivery() == null || !plugin.getDelivery().completeLandmark(airdrop)) {
                airdrop.unlockEvent();
            }
        }

        // The boss entity is only unindexed, not removed; the entity itself is left as it is.
        BossInstance activeBoss = instance.getActiveBoss();

        if (activeBoss != null) {
            bossToEvent.remove(activeBoss.getEntityUuid());
        }

        activeEvents.remove(instance.getInstanceId());

        sendMessages(instance.getDefinition().getCompleteMessages());

        plugin.getLogger().info("Completed event '" + instance.getDefinition().getId()
                + "' [" + instance.getInstanceId() + "].");
    }

    /**
     * Ends an encounter as a failure. The boss history is notified, stage mobs are cleared, a
     * living boss is removed and unregistered, and failure messages are broadcast. The state is
     * set first, so nested or repeated calls return early.
     */
    public void failEvent(EventInstance instance, String reason) {
        if (instance == null || instance.isFinished()) {
            return;
        }

        instance.setState(EventState.FAILED);

        if (instance.getActiveBoss() != null) {
            bossManager.getHistory().finish(instance.getActiveBoss().getEntityUuid(),
                    false, reason);
        }

        removeStageMobs(instance);

        Airdrop airdrop = instance.getAirdrop();

        if (airdrop != null) {
            // Read before finishLegendaryUpgrade runs, so the branch below uses the value from
            // before that call. A failed landmark crate stays locked under "landmark_failed"; paid
            // upgrades and ordinary airdrops are unlocked.
            boolean paidUpgrade = airdrop.isLegendaryUpgrade();

            plugin.getAirdropManager().finishLegendaryUpgrade(airdrop, false);

            if (airdrop.getLandmark() != null && !paidUpgrade) airdrop.lockForEvent("landmark_failed");
            else airdrop.unlockEvent();
        }

        BossInstance activeBoss = instance.getActiveBoss();

        if (activeBoss != null) {
            bossToEvent.remove(activeBoss.getEntityUuid());

            if (activeBoss.isAlive()) {
                activeBoss.getEntity().remove();
                activeBoss.setRemoved(true);
            }

            bossManager.unregisterBoss(activeBoss.getEntityUuid());
        }

        activeEvents.remove(instance.getInstanceId());

        sendMessages(instance.getDefinition().getFailedMessages());

        plugin.getLogger().warning("Event '" + instance.getDefinition().getId()
                + "' failed: " + reason);
    }

    public SpawnAnimationPlayer getSpawnAnimations() {
        return spawnAnimationPlayer;
    }

    /**
     * Tears down all encounters without messages, rewards or achievements. Every attached airdrop
     * is unlocked, including landmark ones, and each instance is marked FAILED before all indexes
     * and leash and recovery state are cleared.
     */
    public void stopAllEvents() {
        spawnAnimationPlayer.close();

        for (EventInstance instance : new ArrayList<>(activeEvents.values())) {
            if (instance.getAirdrop() != null) {
                plugin.getAirdropManager().finishLegendaryUpgrade(instance.getAirdrop(), false);
                instance.getAirdrop().unlockEvent();
            }

            // removeStageMobs also cancels each objective timer, so no objective task keeps
            // running after shutdown.
            removeStageMobs(instance);

            BossInstance activeBoss = instance.getActiveBoss();

            if (activeBoss != null) {
                bossToEvent.remove(activeBoss.getEntityUuid());

                if (activeBoss.isAlive()) {
                    activeBoss.getEntity().remove();
                    activeBoss.setRemoved(true);
                }

                bossManager.unregisterBoss(activeBoss.getEntityUuid());
            }

            instance.setState(EventState.FAILED);
        }

        activeEvents.clear();
        bossToEvent.clear();
        mobToEvent.clear();
        defenderRecovery.clear();
        encounterLeash.clear();
    }

    /**
     * Runs only when rewards are enabled and listed. Participants below the minimum damage get
     * nothing. Offline players get the raw reward lines queued with the pending reward manager, if
     * one exists. Online players receive each line as an item stack.
     */
    private void giveParticipationRewards(EventInstance instance) {
        if (instance == null) {
            return;
        }

        EventDefinition definition = instance.getDefinition();

        if (definition == null || !definition.areParticipationRewardsEnabled()) {
            return;
        }

        List<String> rewardItems = definition.getParticipationRewardItems();

        if (rewardItems == null || rewardItems.isEmpty()) {
            return;
        }

        for (UUID playerId : instance.getParticipants()) {
            double contribution = instance.getDamageContribution(playerId);

            if (contribution < definition.getParticipationMinimumDamage()) {
                continue;
            }

            Player player = Bukkit.getPlayer(playerId);

            if (player == null || !player.isOnline()) {
                // Player is offline - store pending rewards
                PendingRewardManager pendingManager = plugin.getPendingRewardManager();
                if (pendingManager != null) {
                    pendingManager.addPendingRewards(playerId, rewardItems);
                }
                continue;
            }

            for (String rewardLine : rewardItems) {
                if (rewardLine == null || rewardLine.isBlank()) {
                    continue;
                }

                // Each line is MATERIAL or MATERIAL:amount; "diamond:3" gives three DIAMOND,
                // "diamond:x" logs a warning and gives one, and "diamond:0" is raised to one.
                String[] parts = rewardLine.split(":");
                String materialName = parts[0].trim().toUpperCase(Locale.ROOT);
                // matchMaterial resolves the upper-cased name; an unknown name skips that line
                // with a warning.
                Material material = Material.matchMaterial(materialName);

                if (material == null) {
                    plugin.getLogger().warning("Invalid participation reward material '"
                            + materialName + "' in event '" + definition.getId() + "'.");
                    continue;
                }

                int amount = 1;

                if (parts.length >= 2) {
                    try {
                        amount = Integer.parseInt(parts[1].trim());
                    } catch (NumberFormatException exception) {
                        plugin.getLogger().warning("Invalid participation reward amount '"
                                + parts[1] + "' in event '" + definition.getId() + "'. Using 1.");
                        amount = 1;
                    }
                }

                amount = Math.max(1, amount);

                ItemStack stack = new ItemStack(material, amount);
                // Leftovers that do not fit are dropped at the player's feet rather than lost.
                for (ItemStack leftover : player.getInventory().addItem(stack).values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                }
            }
        }
    }

    /**
     * Broadcasts each non-blank line to the whole server after translating '&' colour codes, so
     * "&6Victory" shows in gold.
     */
    private void sendMessages(List<String> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }

        for (String message : messages) {
            if (message == null || message.isBlank()) {
                continue;
            }

            Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', message));
        }
    }

    /**
     * Callers must pass a non-null id; this is the one normalization used for both storing and
     * looking up definitions.
     */
    private String normalizeId(String id) {
        return id.trim().toLowerCase(Locale.ROOT);
    }
}
