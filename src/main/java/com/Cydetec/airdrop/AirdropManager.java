/*
 * Runs the lifecycle of one airdrop at a time: scheduling, finding a landing site, placing a
 * structure or chest, filling its loot, starting tier events and expiring it. Automatic drops go
 * from a repeating timer to a broadcast countdown and then to spawnAirdrop. spawnAirdrop prefers a
 * beacon target and otherwise starts an asynchronous search, world by world, that ends in
 * placeAirdrop. Player remotes and test commands reach the same placement steps. The fields
 * activeAirdrop, remoteRequest, naturalSearchPending and searchGeneration act as shared guards, so
 * a bumped generation or a replaced token makes stale async callbacks return. clearActiveAirdrop
 * tears everything down and puts terrain back, either through a recovery plan or from the saved
 * block state.
 */
package com.Cydetec.airdrop;

import com.Cydetec.airdrop.event.TierEventEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class AirdropManager {

    private final AirdropPlugin plugin;
    /**
     * One Random instance serves tier rolls, world shuffles, landmark candidate order, structure
     * and loot weights, and picks of landmark loot ids.
     */
    private final Random random = new Random();

    /**
     * Holds the single current drop, or null when none exists. Most entry points refuse to start
     * anything while it is set.
     */
    private Airdrop activeAirdrop;
    /**
     * Tier of the current drop. During a legendary upgrade it is swapped to the legendary tier and
     * can be restored from upgradeOldTier.
     */
    private AirdropTier activeTier;
    private StructureManager structureManager;
    /**
     * Structure that owns the terrain recovery plan while it exists. When it is null, a chest
     * placed alone is tracked by legacySnapshot and legacyRecovery instead.
     */
    private StructureManager.PlacedStructure activeStructure;

    /**
     * Every task field below is cancelled before it is replaced, so at most one task of each kind
     * is scheduled at a time.
     */
    private BukkitTask automaticTask;
    private BukkitTask countdownTask;
    private BukkitTask cleanupTask;
    private BukkitTask particleTask;
    /**
     * Token of the remote call in progress. Each callback compares its own token with this field,
     * so a timeout, a clear or a newer request makes older callbacks do nothing.
     */
    private UUID remoteRequest;
    /**
     * True while the natural asynchronous search runs. It blocks countdowns, spawns and remote
     * calls until finishNaturalSearch or clearActiveAirdrop resets it.
     */
    private boolean naturalSearchPending;
    /**
     * Incremented by stopAutomaticAirdrops and clearActiveAirdrop. A NaturalSearchPlan that
     * captured an older value is treated as stale by searchCurrent.
     */
    private long searchGeneration;
    private long nextAutomaticAt;
    private long incomingAt;
    private long cleanupAt;
    /**
     * Block state captured before a chest replaced the block. It is written back on clear when no
     * recovery plan exists.
     */
    private BlockState legacySnapshot;
    private RecoveryPlan legacyRecovery;
    /**
     * The three timestamps are wall-clock epoch milliseconds. Each holds 0 after it has been reset
     * and before it is set again.
     */
    public long nextAutomaticAt() { return nextAutomaticAt; }
    public long incomingAt() { return incomingAt; }
    public long cleanupAt() { return cleanupAt; }

    /**
     * Runs before a lone chest is placed. It keeps the block's prior state and, when terrain
     * recovery is available, begins a one-block plan from that state to chest block data. The plan
     * is recorded before setType changes the block. On IOException both fields are reset and an
     * IllegalStateException propagates, so the caller stops before the chest is set.
     */
    private void prepareLegacyRecovery(Block block) {
        legacySnapshot = block.getState();
        if (plugin.getTerrainRecovery() == null) return;
        try {
            Location location = block.getLocation();
            legacyRecovery = TerrainRecoveryCapture.plan(Map.of(location, legacySnapshot),
                    Map.of(location, plugin.getServer().createBlockData(Material.CHEST)));
            plugin.getTerrainRecovery().begin(legacyRecovery);
        } catch (IOException error) {
            legacyRecovery = null;
            legacySnapshot = null;
            throw new IllegalStateException("Chest recovery preparation failed", error);
        }
    }

    /**
     * Records that the container block at location now holds blockData. It uses the structure's
     * plan if one exists and the chest plan otherwise, and does nothing without a plan or a
     * recovery service. The location must be in the plan's world and match a block of the original
     * footprint by x, y and z, otherwise it throws. The new plan is stored only after transition
     * succeeds, so on failure the old plan stays current.
     */
    void transitionContainerRecovery(Location location, String blockData) {
        RecoveryPlan plan = activeStructure != null ? activeStructure.recoveryPlan() : legacyRecovery;
        if (plan == null || plugin.getTerrainRecovery() == null) return;
        if (location.getWorld() == null || !plan.original().world().equals(location.getWorld().getUID()))
            throw new IllegalStateException("Container recovery world mismatch");
        // The edits go into a copy that keeps insertion order, so the current plan's owned map is
        // still intact when it is passed as the previous owned map of the updated plan.
        LinkedHashMap<RecoverySnapshot.Block, String> owned = new LinkedHashMap<>(plan.owned());
        owned.put(plan.original().blocks().stream()
                .filter(block -> block.x() == location.getBlockX()
                        && block.y() == location.getBlockY()
                        && block.z() == location.getBlockZ())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Container outside recovery footprint")),
                blockData);
        RecoveryPlan updated = new RecoveryPlan(plan.original(), owned, plan.owned());
        try {
            plugin.getTerrainRecovery().transition(plan, updated);
        } catch (IOException error) {
            throw new IllegalStateException("Container recovery transition failed", error);
        }
        if (activeStructure != null) activeStructure.recoveryPlan(updated);
        else legacyRecovery = updated;
    }
    /**
     * Tests whether a location lies in the box above the landmark origin: at most half blocks away
     * on x and on z, and from origin y up to, but not including, origin y plus height. With the
     * defaults half 8 and height 18, the box is 17 by 17 columns across y to y+17. It returns
     * false when there is no drop, no landmark, no location, or a different world.
     */
    public boolean isLandmarkVolume(Location location) {
        LandmarkContext landmark = activeAirdrop == null ? null : activeAirdrop.getLandmark();
        if (landmark == null || location == null || !landmark.origin().getWorld().equals(location.getWorld())) return false;
        Location origin = landmark.origin();
        int half = landmark.profile().getInt("half-size", 8);
        return Math.abs(location.getBlockX() - origin.getBlockX()) <= half
                && Math.abs(location.getBlockZ() - origin.getBlockZ()) <= half
                && location.getBlockY() >= origin.getBlockY()
                && location.getBlockY() < origin.getBlockY() + landmark.profile().getInt("height", 18);
    }
    /**
     * A block counts as protected if it is the drop's container, any block the active structure
     * placed, or the structure's own container location. A null block is never protected.
     */
    public boolean isProtectedArenaBlock(Block block) {
        if (block == null) return false;
        if (activeAirdrop != null && sameBlock(block, activeAirdrop.getContainerLocation())) return true;
        if (activeStructure == null) return false;
        for (Location placed : activeStructure.getPlacedBlocks())
            if (sameBlock(block, placed)) return true;
        return sameBlock(block, activeStructure.getContainerLocation());
    }
    /**
     * Compares world and integer block coordinates, so positions within the same block match. A
     * null location never matches.
     */
    private boolean sameBlock(Block block, Location location) {
        return location != null && block.getWorld().equals(location.getWorld())
                && block.getX() == location.getBlockX() && block.getY() == location.getBlockY()
                && block.getZ() == location.getBlockZ();
    }
    public AirdropManager(AirdropPlugin plugin) {
        this.plugin = plugin;
        // Each manager builds its own StructureManager. All structure placement and removal in
        // this class goes through it.
        this.structureManager = new StructureManager(plugin);
    }

    /**
     * Applies reloaded timer settings, comparing the previous configuration with
     * the current one. Nothing changes unless the enabled flag or interval
     * changed; then only the repeating task is replaced.
     */
    public void reloadScheduling(FileConfiguration previous) {
        boolean oldEnabled = previous.getBoolean("airdrop.automatic.enabled", true);
        boolean newEnabled = plugin.getConfig().getBoolean("airdrop.automatic.enabled", true);
        long oldInterval = previous.getLong("airdrop.automatic.interval-minutes", 30L);
        long newInterval = plugin.getConfig().getLong("airdrop.automatic.interval-minutes", 30L);
        if (oldEnabled == newEnabled && oldInterval == newInterval) return;
        // A timer is restarted only when the new config is enabled and either a timer was running
        // or automatic drops were just switched on. For example, changing the interval from 30 to
        // 15 with a timer running restarts it at 15. A timer that was stopped by hand while the
        // config stayed enabled stays off.
        boolean wasActive = automaticTask != null;
        if (automaticTask != null) {
            automaticTask.cancel();
            automaticTask = null;
        }
        // Reset so that nextAutomaticAt reports nothing scheduled unless startAutomaticAirdrops
        // sets a new time.
        nextAutomaticAt = 0L;
        if (newEnabled && (wasActive || !oldEnabled)) startAutomaticAirdrops();
    }

    /**
     * Starts the repeating timer that triggers countdowns. A non-positive interval falls back to
     * 30 minutes.
     */
    public void startAutomaticAirdrops() {

        boolean enabled = plugin.getConfig().getBoolean("airdrop.automatic.enabled", true);

        if (!enabled) {
            plugin.getLogger().info("Automatic airdrops are disabled.");
            return;
        }

        long intervalMinutes = plugin.getConfig().getLong("airdrop.automatic.interval-minutes", 30);

        if (intervalMinutes <= 0) {
            intervalMinutes = 30;
        }

        // Ticks run at 20 per second, so 30 minutes gives 30 * 60 * 20 = 36000 ticks. The first
        // run comes after one full interval, not right away.
        long ticks = intervalMinutes * 60L * 20L;
        // Any earlier timer is cancelled so that calling this twice cannot run two timers.
        if (automaticTask != null) {
            automaticTask.cancel();
            automaticTask = null;
        }
        nextAutomaticAt = System.currentTimeMillis() + intervalMinutes * 60_000L;
        long intervalMillis = intervalMinutes * 60_000L;
        automaticTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Moved one interval ahead on each run before the countdown starts. startCountdown may
            // still return early if a drop, search or remote call is active, so a run can pass
            // without a drop.
            nextAutomaticAt = System.currentTimeMillis() + intervalMillis;
            startCountdown();
        }, ticks, ticks);

        plugin.getLogger().info("Automatic airdrops enabled. Interval: " + intervalMinutes + " minutes.");
    }

    /**
     * Cancels the automatic timer and any running countdown, but leaves an active drop alone.
     * Bumping searchGeneration makes a natural search in progress ignore its pending callbacks.
     * The broadcast goes out only when a countdown was actually running.
     */
    public void stopAutomaticAirdrops() {
        nextAutomaticAt = 0L;
        incomingAt = 0L;
        searchGeneration++;
        naturalSearchPending = false;
        if (automaticTask != null) {
            automaticTask.cancel();
            automaticTask = null;
        }

        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
            Bukkit.broadcastMessage(ChatColor.RED + "The airdrop countdown has been cancelled.");
        }
    }

    public void startCountdown() {
        // Refused while a remote call, a natural search or a drop is active. A countdown that is
        // already running is restarted from the full length.
        if (remoteRequest != null || naturalSearchPending || activeAirdrop != null) return;
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }

        // A non-positive countdown length falls back to 30 seconds.
        int totalSeconds = plugin.getConfig().getInt("airdrop.automatic.countdown-seconds", 30);

        if (totalSeconds <= 0) {
            totalSeconds = 30;
        }

        Bukkit.broadcastMessage(ChatColor.GOLD + "===== AIRDROP =====");
        Bukkit.broadcastMessage(ChatColor.YELLOW + "An airdrop is incoming in " + totalSeconds + " seconds!");
        incomingAt = System.currentTimeMillis() + totalSeconds * 1000L;

        // A one-element array lets the anonymous Runnable count down, because a captured local
        // variable cannot be reassigned.
        final int[] secondsLeft = {totalSeconds};

        // Runs every 20 ticks, the first time one second after start. With 30 seconds, runs one to
        // thirty announce 30 down to 1. The thirty-first run, about 31 seconds in, sees zero and
        // spawns.
        countdownTask = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                // Zero is checked before the announcement, so it is never broadcast. countdownTask
                // is cleared before spawnAirdrop, so callWithRemote's countdown guard no longer
                // blocks once the drop is placed.
                if (secondsLeft[0] <= 0) {
                    if (countdownTask != null) {
                        countdownTask.cancel();
                        countdownTask = null;
                    }
                    incomingAt = 0L;
                    spawnAirdrop();
                    return;
                }

                // Only these remaining values are announced. With a 45-second countdown, seconds
                // 45 to 31 pass without a message apart from the opening broadcast.
                if (secondsLeft[0] == 30 || secondsLeft[0] == 20 || secondsLeft[0] == 10 || secondsLeft[0] == 5 || secondsLeft[0] == 4 || secondsLeft[0] == 3 || secondsLeft[0] == 2 || secondsLeft[0] == 1) {
                    Bukkit.broadcastMessage(ChatColor.YELLOW + "Airdrop in " + secondsLeft[0] + " seconds!");
                }

                secondsLeft[0]--;
            }
        }, 20L, 20L);
    }

    /**
     * Guarded against a remote call, an active drop and a search in progress.
     */
    public void spawnAirdrop() {
        if (remoteRequest != null || activeAirdrop != null || naturalSearchPending) return;
        // A beacon target found without a player id takes priority and is placed as an exact site.
        // The beacon is marked used only when a drop now exists at exactly that landing, so a
        // failed placement leaves it available.
        BeaconAttractors.Target beaconTarget = plugin.getBeaconAttractors().find(null);
        if (beaconTarget != null) {
            placeAirdrop(beaconTarget.landing(), true);
            if (activeAirdrop != null && activeAirdrop.getLocation().equals(beaconTarget.landing())) {
                plugin.getBeaconAttractors().used(beaconTarget);
            }
            return;
        }
        List<World> worlds = getConfiguredLoadedWorlds();
        if (worlds.isEmpty()) {
            Bukkit.broadcastMessage(ChatColor.RED + "No configured airdrop worlds are currently available.");
            return;
        }
        // Configured worlds are tried in random order. naturalSearchPending is set before the
        // async chain begins, so countdowns and remotes are refused meanwhile.
        Collections.shuffle(worlds, random);
        naturalSearchPending = true;
        findLocationInWorldsAsync(worlds, 0);
    }

    /**
     * Refused while a drop, a remote call, a natural search or a countdown is active. If the
     * main-hand item is not a remote, it returns without a message.
     */
    public void callWithRemote(Player player) {
        if (activeAirdrop != null || remoteRequest != null || naturalSearchPending || countdownTask != null) {
            player.sendMessage(ChatColor.RED + "Wait until the current drop or countdown finishes.");
            return;
        }
        if (!plugin.getUtilityItems().is(player.getInventory().getItemInMainHand(), "remote")) return;
        // A fresh token identifies this request. The 1200-tick (60-second) timeout clears the
        // token and tells the player only if the token is still this one.
        UUID request = UUID.randomUUID();
        remoteRequest = request;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (request.equals(remoteRequest)) {
                remoteRequest = null;
                player.sendMessage(ChatColor.RED + "Landing search timed out. Your remote was not consumed.");
            }
        }, 20L * 60L);
        // A beacon target found for this player's id is used directly. Otherwise the shuffled
        // configured worlds are searched asynchronously.
        BeaconAttractors.Target beaconTarget = plugin.getBeaconAttractors().find(player.getUniqueId());
        if (beaconTarget != null) completeRemoteCall(player, request, beaconTarget.landing(), beaconTarget);
        else {
            List<World> worlds = getConfiguredLoadedWorlds();
            Collections.shuffle(worlds, random);
            findRemoteLocation(player, request, worlds, 0);
            player.sendMessage(ChatColor.YELLOW + "Searching for a landing site. Keep the remote in your main hand.");
        }
    }

    /**
     * Tries one world per step and moves to the next index when a world yields no location. Each
     * step and each callback first checks that the token is still current.
     */
    private void findRemoteLocation(Player player, UUID request, List<World> worlds, int index) {
        if (!request.equals(remoteRequest)) return;
        // Past the last world the token is cleared and the player keeps the remote. An empty world
        // list ends here on the first call.
        if (index >= worlds.size()) {
            remoteRequest = null;
            player.sendMessage(ChatColor.RED + "No safe landing found. Remote kept.");
            return;
        }
        // The bounds are clamped: min is at least 0 and max is at least min. For example, min -10
        // and max 5 become 0 and 5.
        int min = Math.max(0, plugin.getConfig().getInt("airdrop.location.min-distance", 500));
        int max = Math.max(min, plugin.getConfig().getInt("airdrop.location.max-distance", 3000));
        LocationUtil.findSafeLocationAsync(worlds.get(index), min, max, 40, plugin, location -> {
            if (!request.equals(remoteRequest)) return;
            if (location == null) findRemoteLocation(player, request, worlds, index + 1);
            else completeRemoteCall(player, request, location, null);
        });
    }

    /**
     * The token is cleared as soon as it matches, whether or not placement goes ahead. If the
     * player is offline, a drop already exists, or the remote has left the main hand, it returns
     * without placing or consuming anything.
     */
    private void completeRemoteCall(Player player, UUID request, Location landing,
                                    BeaconAttractors.Target beaconTarget) {
        if (!request.equals(remoteRequest)) return;
        remoteRequest = null;
        if (!player.isOnline() || activeAirdrop != null
                || !plugin.getUtilityItems().is(player.getInventory().getItemInMainHand(), "remote")) return;
        // Only beacon landings are placed as exact sites. The remote is consumed, and the beacon
        // marked used, only when a drop now exists at this landing.
        placeAirdrop(landing, beaconTarget != null);
        if (activeAirdrop != null && activeAirdrop.getLocation().equals(landing)) {
            plugin.getUtilityItems().consumeRemote(player);
            if (beaconTarget != null) plugin.getBeaconAttractors().used(beaconTarget);
            player.sendMessage(ChatColor.GREEN + "Remote used: airdrop requested!");
        }
    }

    /**
     * Upgrade preconditions: an active epic drop that is not event-locked, whose encounter is
     * cleared, that is not already upgrading, and whose crate nobody has started to claim.
     */
    public void upgradeWithRemote(Player player) {
        if (activeAirdrop == null || activeTier == null || !activeTier.getRarity().equals("epic")
                || activeAirdrop.isEventLocked() || !activeAirdrop.isEncounterCleared()
                || activeAirdrop.isLegendaryUpgrade() || plugin.getAirdropListener().hasClaimStarted()) {
            player.sendMessage(ChatColor.RED + "Clear an epic event first, then upgrade before anyone starts claiming its crate.");
            return;
        }
        if (!plugin.getUtilityItems().is(player.getInventory().getItemInMainHand(), "remote")) return;
        if (!(activeAirdrop.getContainerLocation().getBlock().getState() instanceof Container container)) return;
        // The encounter copy keeps the legendary tier's fields but enables events at a 100 chance,
        // so the roll inside tryStartTierEvent is not left to the configured chance.
        AirdropTier legendary = createTier("legendary");
        if (legendary == null || legendary.getEventPool().isEmpty()) {
            player.sendMessage(ChatColor.RED + "No legendary encounters are configured.");
            return;
        }
        AirdropTier encounter = new AirdropTier(legendary.getName(), legendary.getColor(), legendary.getExpiryMinutes(),
                legendary.getRarity(), legendary.getStructure(), legendary.getStructurePool(), true, 100.0,
                legendary.getEventPool());
        // Viewers are closed first, over a copy of the list because closing changes the viewer
        // list, so nobody can take items while the contents are saved and cleared.
        for (HumanEntity viewer : new ArrayList<>(container.getInventory().getViewers())) viewer.closeInventory();
        // The stacks are cloned so that clearing and refilling the container later leaves the
        // saved epic loot unchanged.
        upgradeLoot = Arrays.stream(container.getInventory().getContents())
                .map(stack -> stack == null ? null : stack.clone()).toArray(ItemStack[]::new);
        upgradeOldTier = activeTier;
        container.getInventory().clear();
        // The upgrade flag must be set before the event starts, because finishLegendaryUpgrade
        // returns early without it. On the failure path it restores the loot and tier before the
        // lock is released.
        activeAirdrop.setLegendaryUpgrade(true);
        activeAirdrop.lockForEvent("legendary_upgrade");
        activeTier = legendary;
        if (plugin.getEventManager().tryStartTierEvent(activeAirdrop, encounter) == null) {
            finishLegendaryUpgrade(activeAirdrop, false);
            activeAirdrop.unlockEvent();
            activeAirdrop.setEncounterCleared(true);
            player.sendMessage(ChatColor.RED + "The legendary encounter could not start. Remote kept.");
            return;
        }
        plugin.getUtilityItems().consumeRemote(player);
        // scheduleCleanup now reads the legendary tier, so the expiry restarts from now with the
        // legendary expiry-minutes.
        scheduleCleanup(activeAirdrop.getLocation());
        startParticleEffect(activeAirdrop.getLocation(), "legendary");
        Bukkit.broadcastMessage(ChatColor.GOLD + "The epic airdrop has become a legendary challenge! Defeat it to unlock the upgraded loot.");
    }

    /**
     * These hold the saved loot and tier only during an upgrade. finishLegendaryUpgrade and
     * clearActiveAirdrop both clear them.
     */
    private ItemStack[] upgradeLoot;
    private AirdropTier upgradeOldTier;

    /**
     * Acts only on the current drop while its upgrade flag is set. The flag is cleared first, so
     * later calls do nothing. A claimed reward empties the chest and refills it with fresh
     * legendary loot, and the tier stays legendary. An unclaimed one puts back the saved epic
     * contents and the epic tier.
     */
    public void finishLegendaryUpgrade(Airdrop airdrop, boolean rewardClaimed) {
        if (airdrop == null || airdrop != activeAirdrop || !airdrop.isLegendaryUpgrade()) return;
        airdrop.setLegendaryUpgrade(false);
        if (airdrop.getContainerLocation().getBlock().getState() instanceof Container container) {
            container.getInventory().clear();
            if (rewardClaimed) fillChest(airdrop.getContainerLocation().getBlock(), "legendary");
            else if (upgradeLoot != null) container.getInventory().setContents(upgradeLoot);
        }
        if (!rewardClaimed && upgradeOldTier != null) activeTier = upgradeOldTier;
        upgradeLoot = null;
        upgradeOldTier = null;
    }

     private void placeAirdrop(Location location) {
        placeAirdrop(location, false);
    }

    private void placeAirdrop(Location location, boolean exactSite) {
        placeAirdrop(location, exactSite, null, null);
    }

    /**
     * The main placement path. Any existing drop is cleared first, which also bumps
     * searchGeneration and drops remoteRequest. The tier is the preselected one or a new random
     * roll. A failed safety check, structure placement or container lookup clears the half-built
     * drop before returning.
     */
    private void placeAirdrop(Location location, boolean exactSite, AirdropTier selectedTier,
                              List<String> preselectedLandmarks) {
        if (location == null) {
            plugin.getLogger().warning("Cannot place airdrop: location is null.");
            return;
        }

        if (activeAirdrop != null) {
            clearActiveAirdrop();
        }

        activeTier = selectedTier != null ? selectedTier : chooseRandomTier();
        activeAirdrop = new Airdrop(location);

        if (plugin.getAirdropListener() != null) {
            plugin.getAirdropListener().resetClaim();
        }

        if (!isAirdropLocationStillSafe(location)) {
            plugin.getLogger().warning("Airdrop location became unsafe before placement.");
            clearActiveAirdrop();
            Bukkit.broadcastMessage(ChatColor.RED + "The airdrop location became unsafe before landing.");
            return;
        }

        Block block;
        boolean structureEnabled = plugin.getConfig().getBoolean("airdrop.structure.enabled", true);

        if (structureEnabled) {
            // placeStructureForTier may move location in place onto a landmark site, so every
            // later use of location here refers to the final site.
            activeStructure = placeStructureForTier(location, activeTier, exactSite, preselectedLandmarks);

            if (activeStructure == null) {
                plugin.getLogger().warning("Failed to place any valid airdrop structure.");
                clearActiveAirdrop();
                Bukkit.broadcastMessage(ChatColor.RED + "The airdrop structure could not be placed.");
                return;
            }
            if (plugin.getLandmarks() != null) {
                activeAirdrop.setLandmark(plugin.getLandmarks().context(activeStructure));
            }

            Location containerLocation = activeStructure.getContainerLocation();

            if (containerLocation == null) {
                plugin.getLogger().warning("Placed airdrop structure has no configured container.");
                structureManager.removeStructure(activeStructure);
                activeStructure = null;
                clearActiveAirdrop();
                return;
            }

            activeAirdrop.setContainerLocation(containerLocation);
            block = containerLocation.getBlock();
            // With delivery enabled, no landmark, and small structures not kept, the structure is
            // removed again and a single chest stands at the landing. It is tracked through the
            // legacy recovery fields.
            if (plugin.getDelivery() != null && plugin.getDelivery().enabled()
                    && activeAirdrop.getLandmark() == null
                    && !plugin.getDelivery().keepSmallStructures()) {
                structureManager.removeStructure(activeStructure);
                activeStructure = null;
                block = location.getBlock();
                prepareLegacyRecovery(block);
                block.setType(Material.CHEST, false);
                activeAirdrop.setContainerLocation(location);
            }
        } else {
            block = location.getBlock();
            prepareLegacyRecovery(block);
            block.setType(Material.CHEST, false);

            // Confirms the block really became a chest before loot is added. The structure branch
            // relies on the structure's container instead.
            if (block.getType() != Material.CHEST) {
                plugin.getLogger().warning("Failed to place airdrop chest at " + formatLocation(location));
                clearActiveAirdrop();
                return;
            }
        }

        String rarity = activeTier.getRarity().toLowerCase(Locale.ROOT);

        fillChest(block, rarity);
        addLandmarkLoot(block, rarity);
        Airdrop current = activeAirdrop;
        AirdropTier tier = activeTier;
        // The runnable captures this drop and tier, so a delayed delivery cannot start events or
        // cleanup for a later drop. If there is no delivery or it declines prepare, arrival runs
        // now and the drop is marked as having no objectives.
        Runnable arrival = () -> {
            plugin.getEventManager().tryStartTierEvent(current, tier);
            scheduleCleanup(current.getLocation());
        };
        if (plugin.getDelivery() == null || !plugin.getDelivery().prepare(current, tier, arrival)) {
            arrival.run();
            if (plugin.getDelivery() != null) plugin.getDelivery().withoutObjectives(current);
        }
        // Arrival may already have cleared or replaced the drop. In that case no effects or
        // broadcast are made for it.
        if (activeAirdrop != current) return;
        // scheduleCleanup cancels any earlier cleanup task, so only the latest call's timer
        // stands.
        scheduleCleanup(location);

        playAirdropEffects(location, rarity);
        startParticleEffect(location, rarity);

        Bukkit.broadcastMessage(ChatColor.GOLD + "===== AIRDROP =====");
        // When a delivery handler exists, its arrival status text takes the place of " has
        // landed!".
        Bukkit.broadcastMessage(activeTier.getColor() + "An " + activeTier.getName() + ChatColor.RESET + activeTier.getColor() + (plugin.getDelivery() == null ? " has landed!" : plugin.getDelivery().arrivalStatus(current)));
        Bukkit.broadcastMessage(ChatColor.YELLOW + "World: " + ChatColor.WHITE + location.getWorld().getName() + ChatColor.YELLOW + " | Location: " + ChatColor.WHITE + "X: " + location.getBlockX() + " Y: " + location.getBlockY() + " Z: " + location.getBlockZ());
    }
    /**
     * Per-search state shared by the async callbacks: the generation it belongs to, the tier
     * rolled up front, the landmark candidates, the area cap, an attempt counter, the first safe
     * site as a fallback, a finished flag and the timeout task.
     */
    private static final class NaturalSearchPlan {
        final long generation;
        final AirdropTier tier;
        final List<String> landmarks;
        final int maxAreas;
        int attempts;
        Location fallback;
        boolean finished;
        BukkitTask timeout;

        NaturalSearchPlan(long generation, AirdropTier tier, List<String> candidates, int maxAreas) {
            this.generation = generation;
            this.tier = tier;
            // List.copyOf makes an unmodifiable copy, so later changes to the caller's list cannot
            // alter the candidates.
            this.landmarks = List.copyOf(candidates);
            this.maxAreas = maxAreas;
        }
    }

    /**
     * A callback proceeds only while all three hold. finished stops the timeout after a normal
     * finish. The pending flag and generation stop callbacks after a clear or stop, even if a
     * newer search has since started.
     */
    private boolean searchCurrent(NaturalSearchPlan plan) {
        return !plan.finished && naturalSearchPending && plan.generation == searchGeneration;
    }

    private void findLocationInWorldsAsync(List<World> worlds, int worldIndex) {
        // Roll the tier before searching; its rarity decides which landmark
        // candidates the search looks for.
        AirdropTier searchTier = chooseRandomTier();
        // There are no candidates when no catalog or tier exists or structures are disabled. The
        // search then just takes the first safe site.
        LandmarkCatalog catalog = plugin.getLandmarks();
        List<String> all = catalog == null || searchTier == null
                || !plugin.getConfig().getBoolean("airdrop.structure.enabled", true)
                ? List.of()
                : catalog.candidates(searchTier.getRarity(), random);
        // Candidates whose schematic is unavailable are dropped. If that removes all of them, a
        // warning is logged and the search runs without landmark retries.
        List<String> available = new ArrayList<>();
        for (String id : all) if (structureManager.isStructureAvailable(id)) available.add(id);
        if (!all.isEmpty() && available.isEmpty()) {
            plugin.getLogger().warning("Landmark selection has no available schematics. Check WorldEdit and "
                    + "structures/landmarks files; terrain retries skipped.");
        }
        // The area cap is clamped to 1 through 40, so 0 becomes 1, 100 becomes 40, and the default
        // is 12.
        NaturalSearchPlan plan = new NaturalSearchPlan(searchGeneration, searchTier, available,
                Math.clamp(plugin.getConfig().getInt("airdrop.landmark-search.max-areas", 12), 1, 40));
        // Hard limit of 1200 ticks (60 seconds). It ends with the fallback site, possibly null,
        // and no landmark.
        plan.timeout = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (searchCurrent(plan)) finishNaturalSearch(plan, plan.fallback, List.of(), "search time limit reached");
        }, 20L * 60L);
        searchNaturalArea(worlds, worldIndex, plan);
    }

    /**
     * The single exit of a natural search. It marks the plan finished, cancels the timeout and
     * clears the pending flag before placing, so later countdowns are not blocked. A null site
     * ends with a warning and a broadcast.
     */
    private void finishNaturalSearch(NaturalSearchPlan plan, Location site, List<String> selected, String reason) {
        if (!searchCurrent(plan)) return;
        plan.finished = true;
        if (plan.timeout != null) plan.timeout.cancel();
        naturalSearchPending = false;
        if (site == null) {
            plugin.getLogger().warning("Airdrop search stopped: " + reason);
            Bukkit.broadcastMessage(ChatColor.RED + "Could not find a safe airdrop site. No drop was placed.");
            return;
        }
        // An empty selection reaches placeAirdrop as a non-null empty list. placeStructureForTier
        // then tries no landmarks and goes straight to the tier's structure pool.
        if (selected.isEmpty() && !plan.landmarks.isEmpty()) {
            plugin.getLogger().info("Landmark search exhausted " + plan.attempts + " area(s): " + reason
                    + ". Using a smaller structure at the saved safe site.");
        }
        placeNaturalSelection(site, plan.tier, selected);
    }

    /**
     * Always a non-exact site, so placeStructureForTier passes 24 rather than 0 to findNearbySite
     * for landmark sites.
     */
    void placeNaturalSelection(Location site, AirdropTier tier, List<String> selected) {
        placeAirdrop(site, false, tier, selected);
    }

    /**
     * Each call checks one area. It stops when the world index runs past the end or attempts reach
     * maxAreas. A null world is skipped without counting an attempt.
     */
    private void searchNaturalArea(List<World> worlds, int worldIndex, NaturalSearchPlan plan) {
        if (!searchCurrent(plan)) return;
        if (worldIndex >= worlds.size() || plan.attempts >= plan.maxAreas) {
            finishNaturalSearch(plan, plan.fallback, List.of(), "no suitable footprint found");
            return;
        }
        World world = worlds.get(worldIndex);
        if (world == null) {
            searchNaturalArea(worlds, worldIndex + 1, plan);
            return;
        }
        int minDistance = Math.max(0, plugin.getConfig().getInt("airdrop.location.min-distance", 500));
        int maxDistance = Math.max(minDistance, plugin.getConfig().getInt("airdrop.location.max-distance", 3000));
        // Counted before the async call, so the log shows numbers starting at 1, for example "area
        // 3/12".
        plan.attempts++;
        plugin.getLogger().info("Searching airdrop area " + plan.attempts + "/" + plan.maxAreas + " in '"
                + world.getName() + "'" + (plan.landmarks.isEmpty() ? "" : " for a " + plan.tier.getRarity()
                + " landmark"));
        // A null candidate moves to the next world without wrapping around, so worlds with no safe
        // site use up the list.
        LocationUtil.findSafeLocationAsync(world, minDistance, maxDistance, 40, plugin, candidate -> {
            if (!searchCurrent(plan)) return;
            if (candidate == null) {
                searchNaturalArea(worlds, worldIndex + 1, plan);
                return;
            }
            // The first safe site is cloned so the fallback stays separate from the candidate
            // object, which placeStructureForTier can later move.
            if (plan.fallback == null) plan.fallback = candidate.clone();
            if (plan.landmarks.isEmpty()) {
                finishNaturalSearch(plan, candidate, List.of(), "standard structure selected");
                return;
            }
            String rejection = "no enabled profile";
            // Profiles are tried in candidate order, and the first with a nearby site wins.
            // rejection keeps the problem reported for the last profile checked, and a null
            // problem is reported as uneven ground.
            for (String id : plan.landmarks) {
                ConfigurationSection profile = plugin.getLandmarks().definition(id);
                if (profile == null) continue;
                if (plugin.getLandmarks().findNearbySite(candidate, profile, null) != null) {
                    finishNaturalSearch(plan, candidate, List.of(id), "landmark footprint found");
                    return;
                }
                rejection = plugin.getLandmarks().siteProblem(candidate, profile);
            }
            plugin.getLogger().info("Landmark area " + plan.attempts + " rejected near "
                    + candidate.getBlockX() + ", " + candidate.getBlockY() + ", " + candidate.getBlockZ()
                    + ": " + (rejection == null ? "surrounding footprint is too uneven" : rejection) + ". Trying another area.");
            // The next area is deferred to the next server tick. Its world index wraps with
            // modulo, so landmark retries cycle through the worlds until attempts reach maxAreas.
            // With two worlds, index 1 goes back to 0.
            Bukkit.getScheduler().runTask(plugin, () -> searchNaturalArea(
                    worlds, (worldIndex + 1) % worlds.size(), plan));
        });
    }

    /**
     * Logs every loaded world, then resolves configured names in config order into a new mutable
     * list that callers shuffle. Names are trimmed and blanks skipped. An exact name lookup falls
     * back to a case-insensitive match. Names that are not loaded are warned about and skipped. A
     * name listed twice is added twice.
     */
    private List<World> getConfiguredLoadedWorlds() {
        plugin.getLogger().info("========== AIRDROP AVAILABLE WORLDS ==========");

        for (World world : Bukkit.getWorlds()) {
            plugin.getLogger().info("World: '" + world.getName() + "' | Environment: " + world.getEnvironment());
        }

        plugin.getLogger().info("==================================");
        List<World> result = new ArrayList<>();
        List<String> configuredWorlds = plugin.getConfig().getStringList("airdrop.worlds");

        if (configuredWorlds == null || configuredWorlds.isEmpty()) {
            return result;
        }

        for (String worldName : configuredWorlds) {
            if (worldName == null || worldName.isBlank()) {
                continue;
            }

            worldName = worldName.trim();

            World world = Bukkit.getWorld(worldName);

            if (world == null) {
                for (World loadedWorld : Bukkit.getWorlds()) {
                    if (loadedWorld.getName().equalsIgnoreCase(worldName)) {
                        world = loadedWorld;
                        break;
                    }
                }
            }

            if (world == null) {
                plugin.getLogger().warning("Airdrop world '" + worldName + "' is not loaded. The plugin will skip it.");
                continue;
            }

            result.add(world);
        }

        return result;
    }

    private Location findLocationInWorld(World world) {
        if (world == null) return null;

        int minDistance = plugin.getConfig().getInt("airdrop.location.min-distance", 500);
        int maxDistance = plugin.getConfig().getInt("airdrop.location.max-distance", 3000);

        if (minDistance < 0) minDistance = 0;
        if (maxDistance < minDistance) maxDistance = minDistance;

        return LocationUtil.findSafeLocation(world, minDistance, maxDistance);
    }

    public void spawnTestAirdrop(String rarity) {
        spawnTestAirdrop(rarity, null, null);
    }

    /**
     * Validates the rarity against the four tier names and cancels any countdown. The world comes
     * from landmarkPlayer or else from the first online player. With no one online, it logs and
     * returns. Nether worlds are refused.
     */
    public void spawnTestAirdrop(String rarity, String landmarkId, Player landmarkPlayer) {
        if (rarity == null) {
            return;
        }

        rarity = rarity.toLowerCase(Locale.ROOT);

        if (!rarity.equals("common") && !rarity.equals("rare") && !rarity.equals("epic") && !rarity.equals("legendary")) {
            plugin.getLogger().warning("Invalid test airdrop rarity: " + rarity);
            return;
        }

        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
            incomingAt = 0L;
        }

        Player fallback = plugin.getServer().getOnlinePlayers().stream().findFirst().orElse(null);
        Player playerForWorld = landmarkPlayer != null ? landmarkPlayer
                : Bukkit.getPlayerExact(fallback == null ? "" : fallback.getName());

        if (playerForWorld == null) {
            plugin.getLogger().warning("Could not determine a player world for test airdrop.");
            return;
        }

        World world = playerForWorld.getWorld();

        if (world.getEnvironment() == World.Environment.NETHER) {
            playerForWorld.sendMessage(ChatColor.RED + "Airdrops are disabled in the Nether.");
            return;
        }
        Location location;
        int minDistance = plugin.getConfig().getInt("airdrop.location.min-distance", 500);
        int maxDistance = plugin.getConfig().getInt("airdrop.location.max-distance", 3000);
        // In landmark mode, the structure setting and schematic are checked before the existing
        // drop is cleared, so a refusal leaves the current drop in place.
        if (landmarkId != null && landmarkPlayer != null) {
            // Check the structure setting and schematic availability before
            // clearing the current drop.
            boolean structureEnabled = plugin.getConfig().getBoolean("airdrop.structure.enabled", true);
            if (!structureEnabled) {
                playerForWorld.sendMessage(ChatColor.RED + "Structures are disabled in config.yml "
                        + "(airdrop.structure.enabled). No drop was replaced.");
                return;
            }
            if (!structureManager.isStructureAvailable(landmarkId)) {
                playerForWorld.sendMessage(ChatColor.RED + "This schematic is unavailable. Check WorldEdit "
                        + "is enabled and the file exists in plugins/Airdrops/structures/landmarks. "
                        + "No drop was replaced.");
                return;
            }
            if (activeAirdrop != null) clearActiveAirdrop();
        }

        // Without a landmark request, a safe location is searched synchronously in the player's
        // world.
        location = landmarkId == null || landmarkPlayer == null
                ? LocationUtil.findSafeLocation(world, minDistance, maxDistance) : null;

        if (landmarkId != null && landmarkPlayer != null) {
            // The preferred site is 14 blocks ahead of the player on the horizontal plane.
            Vector direction = landmarkPlayer.getLocation().getDirection().setY(0);
            // Looking straight up or down leaves a horizontal vector of near zero length, below
            // 0.1. Normalizing it would give NaN, so it is replaced by +Z.
            if (direction.lengthSquared() < 0.01) direction.setZ(1);
            Location preferred = landmarkPlayer.getLocation().clone().add(direction.normalize().multiply(14));
            location = plugin.getLandmarks().findNearbySite(preferred, plugin.getLandmarks().definition(landmarkId),
                    landmarkPlayer.getLocation());
            if (location == null) {
                playerForWorld.sendMessage(ChatColor.RED + "No suitable landmark site nearby. Use open, "
                        + "fairly level ground with a clear 17x17 footprint and headroom; the command "
                        + "searched nearby loaded terrain.");
                return;
            }
        }

        if (location == null) {
            playerForWorld.sendMessage(ChatColor.RED + "Could not find a safe airdrop location.");
            plugin.getLogger().info("Could not find a safe airdrop location in " + world.getName());
            return;
        }

        if (activeAirdrop != null) {
            clearActiveAirdrop();
        }
        // Unlike placeAirdrop, the tier comes straight from the requested rarity instead of a
        // random roll.
        activeTier = createTier(rarity);
        activeAirdrop = new Airdrop(location);

        if (plugin.getAirdropListener() != null) plugin.getAirdropListener().resetClaim();

        if (!isAirdropLocationStillSafe(location)) {
            plugin.getLogger().warning("Test airdrop location became unsafe before placement.");
            clearActiveAirdrop();
            playerForWorld.sendMessage(ChatColor.RED + "The airdrop location became unsafe.");
            return;
        }

        Block block;
        boolean structureEnabled = plugin.getConfig().getBoolean("airdrop.structure.enabled", true);

        if (structureEnabled) {
            // A requested landmark is placed directly at the found site, with no fallback to the
            // tier pool. Without a landmark, the tier path runs as a non-exact site.
            activeStructure = landmarkId == null ? placeStructureForTier(location, activeTier)
                    : structureManager.placeStructure(location, landmarkId);
            if (activeStructure == null) {
                plugin.getLogger().warning("Failed to place any valid test airdrop structure.");
                clearActiveAirdrop();
                playerForWorld.sendMessage(ChatColor.RED + "The test airdrop structure could not be placed.");
                return;
            }

            if (plugin.getLandmarks() != null) {
                activeAirdrop.setLandmark(plugin.getLandmarks().context(activeStructure));
            }

            Location containerLocation = activeStructure.getContainerLocation();

            if (containerLocation == null) {
                plugin.getLogger().warning("Placed test structure has no configured loot container.");
                structureManager.removeStructure(activeStructure);
                activeStructure = null;
                clearActiveAirdrop();
                playerForWorld.sendMessage(ChatColor.RED + "The test structure has no loot container.");
                return;
            }
            activeAirdrop.setContainerLocation(containerLocation);
            block = containerLocation.getBlock();

            if (plugin.getDelivery() != null && plugin.getDelivery().enabled()
                    && activeAirdrop.getLandmark() == null
                    && !plugin.getDelivery().keepSmallStructures()) {
                structureManager.removeStructure(activeStructure);
                activeStructure = null;
                block = location.getBlock();
                prepareLegacyRecovery(block);
                block.setType(Material.CHEST, false);
                activeAirdrop.setContainerLocation(location);
            }
        } else {
            block = location.getBlock();
            prepareLegacyRecovery(block);
            block.setType(Material.CHEST, false);

            if (block.getType() != Material.CHEST) {
                plugin.getLogger().warning("Failed to place test airdrop chest at " + formatLocation(location));
                clearActiveAirdrop();
                playerForWorld.sendMessage(ChatColor.RED + "The airdrop chest could not be placed.");
                return;
            }
        }

        // From here on it matches placeAirdrop: loot, landmark bonus, delivery or immediate
        // arrival, then effects, and broadcasts marked as a test.
        fillChest(block, rarity);
        addLandmarkLoot(block, rarity);
        Airdrop current = activeAirdrop;
        AirdropTier tier = activeTier;
        Runnable arrival = () -> {
            plugin.getEventManager().tryStartTierEvent(current, tier);
            scheduleCleanup(current.getLocation());
        };
        if (plugin.getDelivery() == null || !plugin.getDelivery().prepare(current, tier, arrival)) {
            arrival.run();
            if (plugin.getDelivery() != null) plugin.getDelivery().withoutObjectives(current);
        }
        if (activeAirdrop != current) return;
        scheduleCleanup(location);

        playAirdropEffects(location, rarity);
        startParticleEffect(location, rarity);

        Bukkit.broadcastMessage(ChatColor.GOLD + "===== TEST AIRDROP =====");
        Bukkit.broadcastMessage(activeTier.getColor() + "A TEST " + activeTier.getName() + ChatColor.RESET + activeTier.getColor() + " airdrop" + (plugin.getDelivery() == null ? " has landed!" : plugin.getDelivery().arrivalStatus(current)));
        Bukkit.broadcastMessage(ChatColor.YELLOW + "World: " + ChatColor.WHITE + location.getWorld().getName() + ChatColor.YELLOW + " | Location: " + ChatColor.WHITE + "X: " + location.getBlockX() + " Y: " + location.getBlockY() + " Z: " + location.getBlockZ());
    }

    /**
     * Rejects a location if it has no world, if placement protection gives a reason, if the block
     * or either of the two blocks above is not air, or if any block in the 3 by 3 square at the
     * same height is liquid, fire, magma or a campfire. For example, lava one block east at the
     * same y makes it unsafe.
     */
    private boolean isAirdropLocationStillSafe(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }

        if (plugin.getPlacementProtection() != null
                && plugin.getPlacementProtection().reason(location, location) != null) {
            return false;
        }

        Block chestBlock = location.getBlock();

        if (!chestBlock.getType().isAir()) {
            return false;
        }

        if (chestBlock.isLiquid()) {
            return false;
        }

        Block blockAbove = chestBlock.getRelative(BlockFace.UP);
        Block twoBlocksAbove = blockAbove.getRelative(BlockFace.UP);

        if (!blockAbove.getType().isAir() || !twoBlocksAbove.getType().isAir()) {
            return false;
        }

        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                Block checkBlock = location.getWorld().getBlockAt(
                        location.getBlockX() + x,
                        location.getBlockY(),
                        location.getBlockZ() + z
                );

                if (checkBlock.isLiquid()) {
                    return false;
                }

                Material type = checkBlock.getType();

                if (type == Material.FIRE
                        || type == Material.SOUL_FIRE
                        || type == Material.MAGMA_BLOCK
                        || type == Material.CAMPFIRE
                        || type == Material.SOUL_CAMPFIRE) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Only drops with a landmark get this extra item: one id picked at random from the profile's
     * loot list. It is added only while the container has at least one empty slot.
     */
    private void addLandmarkLoot(Block block, String rarity) {
        LandmarkContext landmark = activeAirdrop == null ? null : activeAirdrop.getLandmark();
        if (landmark == null || !(block.getState() instanceof Container container)) return;
        List<String> ids = landmark.profile().getStringList("loot");
        if (ids.isEmpty() || container.getInventory().firstEmpty() < 0) return;
        ItemStack reward = plugin.getLootManager().lootItem(rarity, ids.get(random.nextInt(ids.size())));
        if (reward != null) container.getInventory().addItem(reward);
    }

    /**
     * Non-container blocks are logged and left empty. A null or blank rarity is treated as common.
     * Guaranteed loot is added before the random rolls.
     */
    private void fillChest(Block block, String rarity) {
        BlockState state = block.getState();

        if (!(state instanceof Container container)) {
            plugin.getLogger().warning("Airdrop loot container at " + formatLocation(block.getLocation()) + " is not a supported container.");
            return;
        }

        if (rarity == null || rarity.isBlank()) {
            rarity = "common";
        }

        rarity = rarity.toLowerCase(Locale.ROOT);

        ItemStack guaranteedLoot = plugin.getLootManager().getGuaranteedLoot(rarity);
        if (guaranteedLoot != null) {
            container.getInventory().addItem(guaranteedLoot);
        }

        // max defaults to min, and min defaults to 3. min is raised to at least 1 and max to at
        // least min.
        int minItems = plugin.getConfig().getInt("airdrop.loot-rolls." + rarity + ".min", 3);
        int maxItems = plugin.getConfig().getInt("airdrop.loot-rolls." + rarity + ".max", minItems);

        if (minItems < 1) {
            minItems = 1;
        }

        if (maxItems < minItems) {
            maxItems = minItems;
        }

        // For example, min 2 and max 5 give 2 + nextInt(4), which is 2 to 5 items.
        int itemCount = minItems == maxItems ? minItems : minItems + random.nextInt((maxItems - minItems) + 1);

        // The shared set is passed on every roll. A null item ends the rolls early, so fewer items
        // than the count may be added.
        Set<String> usedLootItems = new HashSet<>();

        for (int i = 0; i < itemCount; i++) {
            ItemStack item = plugin.getLootManager().getRandomLoot(rarity, usedLootItems);

            if (item == null) {
                break;
            }

            container.getInventory().addItem(item);
        }
    }

    public Airdrop getActiveAirdrop() {
        return activeAirdrop;
    }

    public AirdropTier getActiveTier() {
        return activeTier;
    }

    /**
     * Tears down in order: timestamps, delivery, search generation and remote token, cleanup task,
     * events, structure, chest terrain, then fields, particles and the claim state.
     */
    public void clearActiveAirdrop() {
        cleanupAt = 0L;
        if (plugin.getDelivery() != null) plugin.getDelivery().cancel();
        searchGeneration++;
        naturalSearchPending = false;
        remoteRequest = null;
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
        if (activeAirdrop != null) {
            // Events fail while activeAirdrop is still set, because the call needs the drop that
            // is about to be nulled.
            plugin.getEventManager().failEventsForAirdrop(
                    activeAirdrop, "The airdrop was cleared.");
        }

        if (activeStructure != null) {
            structureManager.removeStructure(activeStructure);
            activeStructure = null;
        }
        // A lone chest is restored through the recovery plan when one exists. Otherwise its
        // contents are cleared and the saved state is forced back without physics, with
        // update(true, false).
        if (legacySnapshot != null) {
            if (legacyRecovery != null && plugin.getTerrainRecovery() != null) {
                try {
                    plugin.getTerrainRecovery().recover(legacyRecovery, plan ->
                            TerrainRecoveryReplay.restoreWithTickets(plan, plugin));
                    legacyRecovery = null;
                } catch (IOException error) {
                    throw new IllegalStateException("Chest cleanup recovery retained", error);
                }
            } else {
                if (legacySnapshot.getBlock().getState() instanceof Container container)
                    container.getInventory().clear();
                legacySnapshot.update(true, false);
            }
            legacySnapshot = null;
        }
        upgradeLoot = null;
        upgradeOldTier = null;
        activeAirdrop = null;
        activeTier = null;

        if (particleTask != null) {
            particleTask.cancel();
            particleTask = null;
        }

        if (plugin.getAirdropListener() != null) {
            plugin.getAirdropListener().resetClaim();
        }
    }

    /**
     * Weighted roll over four tiers, with negative weights treated as 0 and a non-positive total
     * giving common. With the defaults, total is 100: rolls 0 to 59 are common, 60 to 84 rare, 85
     * to 94 epic and 95 to 99 legendary. Because the roll is below the total, a legendary weight
     * of 0 is never reached.
     */
    private AirdropTier chooseRandomTier() {
        int common = plugin.getConfig().getInt("airdrop.rarity-chances.common", 60);
        int rare = plugin.getConfig().getInt("airdrop.rarity-chances.rare", 25);
        int epic = plugin.getConfig().getInt("airdrop.rarity-chances.epic", 10);
        int legendary = plugin.getConfig().getInt("airdrop.rarity-chances.legendary", 5);

        if (common < 0) common = 0;
        if (rare < 0) rare = 0;
        if (epic < 0) epic = 0;
        if (legendary < 0) legendary = 0;

        int total = common + rare + epic + legendary;

        if (total <= 0) {
            return createTier("common");
        }

        int roll = random.nextInt(total);

        if (roll < common) {
            return createTier("common");
        }

        roll -= common;

        if (roll < rare) {
            return createTier("rare");
        }

        roll -= rare;

        if (roll < epic) {
            return createTier("epic");
        }

        return createTier("legendary");
    }

    private String chooseStructureForTier(AirdropTier tier) {
        if (tier == null) {
            return plugin.getConfig().getString("airdrop.structure.default", "basic_crate");
        }

        List<TierStructureEntry> pool = tier.getStructurePool();

        if (pool == null || pool.isEmpty()) {
            String structure = tier.getStructure();

            if (structure == null || structure.isBlank()) {
                structure = plugin.getConfig().getString("airdrop.structure.default", "basic_crate");
            }

            return structure;
        }

        List<TierStructureEntry> validEntries = new ArrayList<>();

        for (TierStructureEntry entry : pool) {
            if (entry == null) {
                continue;
            }

            if (entry.getWeight() <= 0) {
                continue;
            }

            if (!structureManager.isStructureAvailable(entry.getStructureId())) {
                plugin.getLogger().warning("Skipping unavailable structure '" + entry.getStructureId() + "' in tier '" + tier.getRarity() + "'.");
                continue;
            }

            validEntries.add(entry);
        }

        if (validEntries.isEmpty()) {
            String structure = tier.getStructure();

            if (structure == null || structure.isBlank()) {
                structure = plugin.getConfig().getString("airdrop.structure.default", "basic_crate");
            }

            return structure;
        }

        int totalWeight = 0;

        for (TierStructureEntry entry : validEntries) {
            totalWeight += entry.getWeight();
        }

        int roll = random.nextInt(totalWeight);

        for (TierStructureEntry entry : validEntries) {
            if (roll < entry.getWeight()) {
                plugin.getLogger().info("Selected structure '" + entry.getStructureId() + "' for tier '" + tier.getRarity() + "'.");
                return entry.getStructureId();
            }

            roll -= entry.getWeight();
        }

        return validEntries.get(0).getStructureId();
    }

    /**
     * Non-exact site with no preselected landmarks, so landmark candidates come from the catalog.
     */
    private StructureManager.PlacedStructure placeStructureForTier(Location location, AirdropTier tier) {
        return placeStructureForTier(location, tier, false);
    }

    private StructureManager.PlacedStructure placeStructureForTier(Location location, AirdropTier tier,
                                                                   boolean exactSite) {
        return placeStructureForTier(location, tier, exactSite, null);
    }

    /**
     * Tries landmarks first, then the tier's weighted structure pool, then the tier's single
     * structure or the default. A null tier goes straight to the configured default structure.
     */
    private StructureManager.PlacedStructure placeStructureForTier(Location requestedLocation, AirdropTier tier,
                                                                   boolean exactSite, List<String> preselectedLandmarks) {
        if (requestedLocation == null) {
            return null;
        }

        if (tier == null) {
            String structure = plugin.getConfig().getString("airdrop.structure.default", "basic_crate");
            return structureManager.placeStructure(requestedLocation, structure);
        }

        if (plugin.getLandmarks() != null) {
            // A non-null preselected list, even an empty one, takes the place of a fresh catalog
            // roll.
            List<String> candidates = preselectedLandmarks != null ? preselectedLandmarks
                    : plugin.getLandmarks().candidates(tier.getRarity(), random);
            for (String landmark : candidates) {
                if (!structureManager.isStructureAvailable(landmark)) continue;
                ConfigurationSection profile = plugin.getLandmarks().definition(landmark);
                Location site = plugin.getLandmarks().findNearbySite(
                        requestedLocation, profile, null, exactSite ? 0 : 24);
                if (site == null) continue;
                StructureManager.PlacedStructure placed = structureManager.placeStructure(site, landmark);
                if (placed == null) continue;
                // The caller's Location object is moved in place to the landmark site.
                // placeAirdrop's later effects, cleanup and broadcast then use that site.
                requestedLocation.setX(site.getX());
                requestedLocation.setY(site.getY());
                requestedLocation.setZ(site.getZ());
                plugin.getLandmarks().placed(tier.getRarity(), landmark);
                plugin.getLogger().info("Natural/tier landmark selected: " + landmark + " at "
                        + site.getBlockX() + ", " + site.getBlockY() + ", " + site.getBlockZ());
                return placed;
            }
            if (!candidates.isEmpty()) {
                plugin.getLogger().info("Landmark roll could not fit an available schematic on nearby "
                        + "loaded terrain; using the tier's smaller structure. Check WorldEdit, "
                        + "open ground and landmarks/settings.yml.");
            }
        }

        List<TierStructureEntry> pool = tier.getStructurePool();

        if (pool == null || pool.isEmpty()) {
            String structure = tier.getStructure();

            if (structure == null || structure.isBlank()) {
                structure = plugin.getConfig().getString("airdrop.structure.default", "basic_crate");
            }

            return structureManager.placeStructure(requestedLocation, structure);
        }

        // Only positive-weight entries with an available schematic take part.
        List<TierStructureEntry> remainingEntries = new ArrayList<>();

        for (TierStructureEntry entry : pool) {
            if (entry == null) {
                continue;
            }

            if (entry.getWeight() <= 0) {
                continue;
            }

            if (!structureManager.isStructureAvailable(entry.getStructureId())) {
                continue;
            }

            remainingEntries.add(entry);
        }

        // Rerolls over the remaining entries, recomputing the total each time. With weights A=3
        // and B=1, rolls 0 to 2 pick A and 3 picks B. If A fails, it is removed, and B is picked
        // from a total of 1.
        while (!remainingEntries.isEmpty()) {
            int totalWeight = 0;

            for (TierStructureEntry entry : remainingEntries) {
                totalWeight += entry.getWeight();
            }

            int roll = random.nextInt(totalWeight);

            TierStructureEntry selectedEntry = null;

            for (TierStructureEntry entry : remainingEntries) {
                if (roll < entry.getWeight()) {
                    selectedEntry = entry;
                    break;
                }

                roll -= entry.getWeight();
            }

            if (selectedEntry == null) {
                selectedEntry = remainingEntries.get(0);
            }

            plugin.getLogger().info("Attempting structure '" + selectedEntry.getStructureId() + "' for tier '" + tier.getRarity() + "'.");

            StructureManager.PlacedStructure placedStructure = structureManager.placeStructure(requestedLocation, selectedEntry.getStructureId());

            if (placedStructure != null) {
                plugin.getLogger().info("Successfully placed structure '" + selectedEntry.getStructureId() + "'.");
                return placedStructure;
            }

            plugin.getLogger().warning("Failed to place structure '" + selectedEntry.getStructureId() + "'. Trying another structure from the tier pool.");

            remainingEntries.remove(selectedEntry);
        }

        // Reached only when every pool entry failed or none qualified.
        String fallbackStructure = tier.getStructure();

        if (fallbackStructure == null || fallbackStructure.isBlank()) {
            fallbackStructure = plugin.getConfig().getString("airdrop.structure.default", "basic_crate");
        }

        plugin.getLogger().warning("All structure pool entries failed for tier '" + tier.getRarity() + "'. Falling back to '" + fallbackStructure + "'.");

        return structureManager.placeStructure(requestedLocation, fallbackStructure);
    }

    /**
     * Builds a tier from airdrop-tiers.<rarity>. The display name defaults to the rarity key, the
     * color to WHITE, and expiry to 30 minutes with a minimum of 1. The structure falls back to
     * airdrop.structure.default.
     */
    private AirdropTier createTier(String rarity) {
        String path = "airdrop-tiers." + rarity;

        String displayName = plugin.getConfig().getString(path + ".display-name", rarity);
        String colorName = plugin.getConfig().getString(path + ".color", "WHITE");
        int expiryMinutes = plugin.getConfig().getInt(path + ".expiry-minutes", 30);
        if (expiryMinutes < 1) expiryMinutes = 1;

        String structure = plugin.getConfig().getString(
                path + ".structure",
                plugin.getConfig().getString("airdrop.structure.default", "basic_crate")
        );

        if (structure == null || structure.isBlank()) {
            structure = plugin.getConfig().getString("airdrop.structure.default", "basic_crate");
        }

        List<TierStructureEntry> structurePool = new ArrayList<>();
        List<Map<?, ?>> structureMaps = plugin.getConfig().getMapList(path + ".structures");

        for (Map<?, ?> structureMap : structureMaps) {
            Object idObject = structureMap.get("id");

            if (idObject == null) {
                plugin.getLogger().warning("Tier '" + rarity + "' contains a structure pool entry with no id. Skipping it.");
                continue;
            }

            String id = String.valueOf(idObject).trim();

            if (id.isEmpty()) {
                plugin.getLogger().warning("Tier '" + rarity + "' contains a structure pool entry with an empty id. Skipping it.");
                continue;
            }

            // Weight defaults to 1. A number is truncated with intValue, so 2.7 becomes 2. Text is
            // parsed as an integer. Invalid or non-positive weights skip the entry.
            int weight = 1;
            Object weightObject = structureMap.get("weight");

            if (weightObject instanceof Number) {
                weight = ((Number) weightObject).intValue();
            } else if (weightObject != null) {
                try {
                    weight = Integer.parseInt(String.valueOf(weightObject));
                } catch (NumberFormatException exception) {
                    plugin.getLogger().warning("Invalid weight for structure '" + id + "' in tier '" + rarity + "'. Skipping it.");
                    continue;
                }
            }

            if (weight <= 0) {
                plugin.getLogger().warning("Structure '" + id + "' in tier '" + rarity + "' has weight " + weight + ". Weight must be greater than 0. Skipping it.");
                continue;
            }

            structurePool.add(new TierStructureEntry(id, weight));
        }

        ChatColor color;

        try {
            // ChatColor has no PURPLE constant, so that name maps to DARK_PURPLE. Other names are
            // uppercased, so "gold" becomes GOLD, and unknown names fall back to WHITE.
            if ("PURPLE".equalsIgnoreCase(colorName)) {
                colorName = "DARK_PURPLE";
            }

            color = ChatColor.valueOf(colorName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Invalid tier color: " + colorName);
            color = ChatColor.WHITE;
        }

        // The & codes are translated and then stripped, so "&6Golden" becomes "Golden". Color
        // comes only from the tier color.
        String cleanDisplayName = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', displayName));

        String eventsPath = path + ".events";

        boolean eventsEnabled = plugin.getConfig().getBoolean(eventsPath + ".enabled", false);

        double eventChance = plugin.getConfig().getDouble(eventsPath + ".chance", 0.0D);

        // The chance is clamped to the 0 to 100 range with a warning.
        if (eventChance < 0) {
            plugin.getLogger().warning("Event chance for tier '" + rarity + "' cannot be below 0. Using 0.");
            eventChance = 0;
        }

        if (eventChance > 100) {
            plugin.getLogger().warning("Event chance for tier '" + rarity + "' cannot be above 100. Using 100.");
            eventChance = 100;
        }

        List<TierEventEntry> eventPool = new ArrayList<>();

        ConfigurationSection eventsConfig = plugin.getConfig().getConfigurationSection(eventsPath);

        if (eventsConfig != null) {
            List<Map<?, ?>> eventPoolMaps = eventsConfig.getMapList("pool");

            for (Map<?, ?> eventMap : eventPoolMaps) {
                Object eventIdObject = eventMap.get("id");

                if (eventIdObject == null) {
                    plugin.getLogger().warning("Tier '" + rarity + "' contains an event pool entry with no id. Skipping it.");
                    continue;
                }

                String eventId = String.valueOf(eventIdObject).trim();

                if (eventId.isEmpty()) {
                    plugin.getLogger().warning("Tier '" + rarity + "' contains an event pool entry with an empty id. Skipping it.");
                    continue;
                }

                int eventWeight = 1;
                Object eventWeightObject = eventMap.get("weight");

                if (eventWeightObject instanceof Number) {
                    eventWeight = ((Number) eventWeightObject).intValue();
                } else if (eventWeightObject != null) {
                    try {
                        eventWeight = Integer.parseInt(String.valueOf(eventWeightObject));
                    } catch (NumberFormatException exception) {
                        plugin.getLogger().warning("Invalid weight for event '" + eventId + "' in tier '" + rarity + "'. Skipping it.");
                        continue;
                    }
                }

                if (eventWeight <= 0) {
                    plugin.getLogger().warning("Event '" + eventId + "' in tier '" + rarity + "' has weight " + eventWeight + ". Weight must be greater than 0. Skipping it.");
                    continue;
                }

                // Entries count only if an event manager exists and knows the id. With no manager,
                // every entry is skipped as unknown.
                if (plugin.getEventManager() != null && plugin.getEventManager().hasEvent(eventId)) {
                    eventPool.add(new TierEventEntry(eventId, eventWeight));
                } else {
                    plugin.getLogger().warning("Tier '" + rarity + "' references unknown event '" + eventId + "'. Skipping it.");
                }
            }
        }

        if (eventsEnabled && eventPool.isEmpty()) {
            plugin.getLogger().warning("Events are enabled for tier '" + rarity + "', but its event pool contains no valid events.");
        }

        return new AirdropTier(cleanDisplayName, color, expiryMinutes, rarity, structure, structurePool, eventsEnabled, eventChance, eventPool);
    }

    /**
     * Replaces any earlier cleanup task. When cleanup is disabled, no task is made and cleanupAt
     * is left as it was. Expiry comes from the active tier, else from cleanup.minutes, with a
     * minimum of one minute: 30 minutes is 36000 ticks.
     */
    private void scheduleCleanup(Location airdropLocation) {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }

        if (!plugin.getConfig().getBoolean("airdrop.cleanup.enabled", true)) {
            return;
        }

        int expiryMinutes;

        if (activeTier != null) {
            expiryMinutes = activeTier.getExpiryMinutes();
        } else {
            expiryMinutes = plugin.getConfig().getInt("airdrop.cleanup.minutes", 30);
        }

        if (expiryMinutes < 1) {
            expiryMinutes = 1;
        }

        cleanupAt = System.currentTimeMillis() + expiryMinutes * 60_000L;
        long cleanupTicks = expiryMinutes * 60L * 20L;

        plugin.getLogger().info("Airdrop cleanup scheduled in " + expiryMinutes + " minutes.");

        Airdrop scheduledAirdrop = activeAirdrop;

        // The captured drop makes the task do nothing if a different drop, or none, is active when
        // it fires.
        cleanupTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (scheduledAirdrop == null || activeAirdrop != scheduledAirdrop) {
                return;
            }

            // Failed first with the outcome boss history counts as an escape.
            plugin.getEventManager().failEventsForAirdrop(activeAirdrop, "The airdrop expired.");
            clearActiveAirdrop();
            Bukkit.broadcastMessage(ChatColor.GRAY + "The airdrop has expired.");
        }, cleanupTicks);
    }

    /**
     * Plays the configured sound once, logging unknown names, and a burst of 50 particles one
     * block above the landing, spread radius blocks horizontally and 1 block vertically.
     */
    private void playAirdropEffects(Location location, String rarity) {
        if (!plugin.getConfig().getBoolean("airdrop.effects.enabled", true)) {
            return;
        }

        String soundName = plugin.getConfig().getString("airdrop.effects.sound", "ENTITY_ENDER_DRAGON_GROWL");
        float volume = (float) plugin.getConfig().getDouble("airdrop.effects.sound-volume", 1.0D);
        float pitch = (float) plugin.getConfig().getDouble("airdrop.effects.sound-pitch", 1.0D);

        try {
            Sound sound = Sound.valueOf(soundName.toUpperCase(Locale.ROOT));

            if (location.getWorld() != null) {
                location.getWorld().playSound(location, sound, volume, pitch);
            }
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Invalid sound: " + soundName);
        }

        String path = "airdrop.effects.rarity-particles." + rarity.toLowerCase(Locale.ROOT);
        String particleName = plugin.getConfig().getString(path + ".particle", "END_ROD");
        int radius = plugin.getConfig().getInt("airdrop.effects.radius", 2);

        try {
            Particle particle = Particle.valueOf(particleName.toUpperCase(Locale.ROOT));
            Location particleLocation = location.clone().add(0.0D, 1.0D, 0.0D);

            // DUST needs DustOptions data, so it gets its own call with the configured color at
            // size 1.5.
            if (particle == Particle.DUST) {
                String colorName = plugin.getConfig().getString(path + ".color", "WHITE");
                Color color = getParticleColor(colorName);
                Particle.DustOptions dustOptions = new Particle.DustOptions(color, 1.5F);

                location.getWorld().spawnParticle(particle, particleLocation, 50, radius, 1.0D, radius, 0.05D, dustOptions);
            } else {
                location.getWorld().spawnParticle(particle, particleLocation, 50, radius, 1.0D, radius, 0.05D);
            }
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Invalid particle: " + particleName);
        }
    }

    /**
     * Starts a ring of 8 particles, 45 degrees apart, at radius 1.5 one block above the landing.
     * It repeats every 2 ticks and turns 0.15 radians each run. One full turn takes about 42 runs,
     * or 4.2 seconds.
     */
    private void startParticleEffect(Location location, String rarity) {
        if (!plugin.getConfig().getBoolean("airdrop.effects.enabled", true)) {
            return;
        }

        String path = "airdrop.effects.rarity-particles." + rarity.toLowerCase(Locale.ROOT);
        String particleName = plugin.getConfig().getString(path + ".particle", "END_ROD");
        String colorName = plugin.getConfig().getString(path + ".color", "WHITE");

        Particle particle;

        try {
            particle = Particle.valueOf(particleName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Invalid particle: " + particleName);
            return;
        }

        Color color = getParticleColor(colorName);
        Particle.DustOptions dustOptions = null;

        if (particle == Particle.DUST) {
            dustOptions = new Particle.DustOptions(color, 1.5F);
        }

        Particle.DustOptions finalDustOptions = dustOptions;

        // Any earlier ring is cancelled so only one particle task runs.
        if (particleTask != null) {
            particleTask.cancel();
            particleTask = null;
        }

        particleTask = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            private double angle = 0.0D;

            @Override
            public void run() {
                // The task stops itself once there is no drop, the drop's location no longer
                // equals this location, or the world is gone.
                if (activeAirdrop == null || !location.equals(activeAirdrop.getLocation())) {
                    if (particleTask != null) {
                        particleTask.cancel();
                        particleTask = null;
                    }

                    return;
                }

                if (location.getWorld() == null) {
                    if (particleTask != null) {
                        particleTask.cancel();
                        particleTask = null;
                    }

                    return;
                }

                double radius = 1.5D;
                int points = 8;

                for (int i = 0; i < points; i++) {
                    double pointAngle = angle + (2.0D * Math.PI * i / points);

                    double xOffset = Math.cos(pointAngle) * radius;
                    double zOffset = Math.sin(pointAngle) * radius;

                    Location particleLocation = location.clone().add(xOffset, 1.0D, zOffset);

                    if (particle == Particle.DUST) {
                        location.getWorld().spawnParticle(particle, particleLocation, 1, 0.0D, 0.0D, 0.0D, 0.0D, finalDustOptions);
                    } else {
                        location.getWorld().spawnParticle(particle, particleLocation, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                    }
                }

                angle += 0.15D;

                if (angle >= 2.0D * Math.PI) {
                    angle = 0.0D;
                }
            }
        }, 0L, 2L);
    }

    /**
     * Case-insensitive map from names to Bukkit Color constants. A null or unknown name gives
     * WHITE.
     */
    private Color getParticleColor(String colorName) {
        if (colorName == null) {
            return Color.WHITE;
        }

        switch (colorName.toUpperCase(Locale.ROOT)) {
            case "RED":
                return Color.RED;

            case "ORANGE":
                return Color.ORANGE;

            case "YELLOW":
                return Color.YELLOW;

            case "LIME":
                return Color.LIME;

            case "GREEN":
                return Color.GREEN;

            case "AQUA":
                return Color.AQUA;

            case "BLUE":
                return Color.BLUE;

            case "PURPLE":
                return Color.PURPLE;

            case "FUCHSIA":
                return Color.FUCHSIA;

            case "MAROON":
                return Color.MAROON;

            case "NAVY":
                return Color.NAVY;

            case "OLIVE":
                return Color.OLIVE;

            case "TEAL":
                return Color.TEAL;

            case "SILVER":
                return Color.SILVER;

            case "GRAY":
                return Color.GRAY;

            case "BLACK":
                return Color.BLACK;

            case "WHITE":
            default:
                return Color.WHITE;
        }
    }

    /**
     * Text form for log messages. It prints "unknown" for a null location or a missing world.
     */
    private String formatLocation(Location location) {
        if (location == null) return "unknown";
        return (location.getWorld() == null ? "unknown" : location.getWorld().getName())
                + " X=" + location.getBlockX()
                + " Y=" + location.getBlockY()
                + " Z=" + location.getBlockZ();
    }
}
