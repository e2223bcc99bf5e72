/*
 * Keeps a YAML-backed registry of placed attractor beacons, keyed by world UUID and block
 * coordinates. The registry is loaded once at construction and rewritten through a temporary file
 * after each change. Placing a beacon-tagged item in a configured airdrop world records its owner
 * and clamped charges one tick later. Breaking it by its owner or an admin removes the entry and
 * drops an item with the remaining charges, while explosions and pistons cannot disturb registered
 * blocks. find picks a random eligible beacon with a free landing spot near it, and used spends
 * one charge of the Target that find returned. Every change snapshots the YAML first and restores
 * it if the save fails, so memory and disk stay in step.
 */
package com.Cydetec.airdrop;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.ItemStack;

public final class BeaconAttractors implements Listener {
    private final AirdropPlugin plugin;
    private final File file;
    /**
     * In-memory registry: each entry under "beacons.<key>" holds world UUID, x, y, z, owner UUID
     * and remaining charges.
     */
    private final YamlConfiguration data = new YamlConfiguration();
    private final Random random = new Random();

    public BeaconAttractors(AirdropPlugin plugin) {
        this.plugin = plugin;
        this.file = ContentFiles.file(plugin, "placed-beacons.yml");
        try {
            // A missing file leaves the registry empty, but an unreadable one aborts construction
            // rather than starting empty and letting the next save overwrite it.
            if (file.exists()) data.load(file);
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot read beacon registry", exception);
        }
    }

    /**
     * Block coordinates are used, so any point inside a block maps to the same key, e.g. block
     * (12, 64, -3) gives "<world uid>_12_64_-3"; the key contains no dots, so it stays a single
     * YAML path segment.
     */
    private static String key(Location location) {
        return location.getWorld().getUID() + "_" + location.getBlockX() + "_" + location.getBlockY() + "_" + location.getBlockZ();
    }

    public boolean isRegistered(Block block) { return registered(block); }
    private boolean registered(Block block) { return data.contains("beacons." + key(block.getLocation())); }

    /**
     * Writes the whole registry to a sibling ".tmp" file, then moves it over the real file,
     * atomically where the filesystem allows; failures are logged and reported as false instead of
     * thrown, so callers can roll back.
     */
    private boolean save() {
        try {
            Path destination = file.toPath();
            Path temporary = destination.resolveSibling(file.getName() + ".tmp");
            Files.createDirectories(destination.getParent());
            Files.writeString(temporary, data.saveToString(), StandardCharsets.UTF_8);
            try {
                Files.move(
                        temporary,
                        destination,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception exception) {
            plugin.getLogger().severe("Cannot save placed beacons: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Reloads the in-memory registry from a snapshot taken before a change; a snapshot that cannot
     * be parsed throws.
     */
    private void restore(String snapshot) {
        try { data.loadFromString(snapshot); }
        catch (Exception exception) { throw new IllegalStateException(exception); }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void place(BlockPlaceEvent event) {
        // The charge count is read from a copy so that later changes to the hand stack during
        // placement cannot alter it.
        ItemStack item = event.getItemInHand().clone();
        if (!plugin.getUtilityItems().is(item, "beacon")) return;
        if (!plugin.getConfig().getStringList("airdrop.worlds").contains(event.getBlock().getWorld().getName())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED + "Airdrops are not enabled in this world.");
            return;
        }
        // Clamps the item's charges into 1..100, e.g. 0 becomes 1 and 250 becomes 100.
        int charges = Math.max(1, Math.min(100, plugin.getUtilityItems().charges(item)));
        // Registration waits one tick, so it only happens if the placement stood: a later
        // cancellation, or a block that is no longer a beacon, registers nothing.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (event.isCancelled() || event.getBlock().getType() != Material.BEACON) return;
            String snapshot = data.saveToString();
            Location location = event.getBlock().getLocation();
            String key = "beacons." + key(location);
            data.set(key + ".world", location.getWorld().getUID().toString());
            data.set(key + ".x", location.getBlockX());
            data.set(key + ".y", location.getBlockY());
            data.set(key + ".z", location.getBlockZ());
            data.set(key + ".owner", event.getPlayer().getUniqueId().toString());
            data.set(key + ".remaining", charges);
            // On a failed save the entry is rolled back, leaving an ordinary unregistered beacon
            // block in the world.
            if (!save()) {
                restore(snapshot);
                event.getPlayer().sendMessage(ChatColor.RED
                        + "Beacon could not be activated: storage error. Contact an administrator.");
                return;
            }
            event.getPlayer().sendMessage(ChatColor.LIGHT_PURPLE + "Beacon active: "
                    + data.getInt(key + ".remaining") + " attractions within 10 blocks.");
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void breakBeacon(BlockBreakEvent event) {
        if (!registered(event.getBlock())) return;
        String base = "beacons." + key(event.getBlock().getLocation());
        // The stored owner UUID string must match the breaker's UUID unless the breaker has the
        // admin permission.
        if (!Objects.equals(event.getPlayer().getUniqueId().toString(), data.getString(base + ".owner"))
                && !event.getPlayer().hasPermission("airdrop.admin")) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED + "This beacon belongs to another player.");
            return;
        }
        // The vanilla drop is suppressed because a charged beacon item replaces it below.
        event.setDropItems(false);
        Location location = event.getBlock().getLocation();
        // Charges are captured now, before the deferred task runs.
        int charges = data.getInt(base + ".remaining");
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Proceeds only if the break stood and the block is actually gone.
            if (event.isCancelled() || location.getBlock().getType() == Material.BEACON) return;
            String snapshot = data.saveToString();
            data.set(base, null);
            if (!save()) {
                restore(snapshot);
                // If the removal cannot be saved, the beacon block is put back without physics so
                // the world matches the entry that is still registered.
                location.getBlock().setType(Material.BEACON, false);
                return;
            }
            // Creative-mode breakers and beacons with no charges left get no item.
            if (charges > 0 && event.getPlayer().getGameMode() != GameMode.CREATIVE) {
                location.getWorld().dropItemNaturally(location, plugin.getUtilityItems().beacon(charges));
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void entityExplosion(EntityExplodeEvent event) { event.blockList().removeIf(this::registered); }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void blockExplosion(BlockExplodeEvent event) { event.blockList().removeIf(this::registered); }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void extend(BlockPistonExtendEvent event) {
        // Any registered block among those a piston would move cancels the whole push, since a
        // moved beacon would no longer match its coordinate key.
        if (event.getBlocks().stream().anyMatch(this::registered)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void retract(BlockPistonRetractEvent event) {
        if (event.getBlocks().stream().anyMatch(this::registered)) event.setCancelled(true);
    }

    /**
     * A null playerId accepts any owner; otherwise only that player's beacons are considered. Keys
     * are shuffled, so the first beacon with a valid landing spot is a random pick, and null means
     * none qualified.
     */
    public Target find(UUID playerId) {
        ConfigurationSection root = data.getConfigurationSection("beacons");
        if (root == null) return null;
        List<String> keys = new ArrayList<>(root.getKeys(false));
        Collections.shuffle(keys, random);
        for (String id : keys) {
            String base = "beacons." + id;
            if (playerId != null
                    && !playerId.toString().equals(data.getString(base + ".owner"))) continue;
            World world;
            // A missing or malformed world UUID makes UUID.fromString throw, and that entry is
            // skipped.
            try { world = Bukkit.getWorld(UUID.fromString(data.getString(base + ".world", ""))); }
            catch (Exception ignored) { continue; }
            if (world == null || !plugin.getConfig().getStringList("airdrop.worlds").contains(world.getName())) continue;
            int x = data.getInt(base + ".x");
            int y = data.getInt(base + ".y");
            int z = data.getInt(base + ".z");
            // The shift turns a block coordinate into a chunk coordinate, e.g. x = 37 gives chunk
            // 2 and x = -1 gives chunk -1; unloaded chunks are skipped rather than loaded.
            int beaconChunkX = x >> 4;
            int beaconChunkZ = z >> 4;
            if (!world.isChunkLoaded(beaconChunkX, beaconChunkZ)) continue;
            Location beacon = new Location(world, x, y, z);
            // Stale entries whose block is no longer a beacon, or that have no charges, are
            // skipped but left in the registry.
            if (beacon.getBlock().getType() != Material.BEACON
                    || data.getInt(base + ".remaining") < 1) continue;
            // Landing offsets on the outer ring of the 10-block radius around the beacon.
            List<int[]> offsets = new ArrayList<>();
            // Keeps offsets inside the radius-10 circle whose larger axis is at least 9, e.g. (10,
            // 0) and (9, 4) with 97 are kept, (9, 5) with 106 is outside the circle and (5, 5) is
            // too close.
            for (int dx = -10; dx <= 10; dx++) {
                for (int dz = -10; dz <= 10; dz++) {
                    if (dx * dx + dz * dz <= 100 && Math.max(Math.abs(dx), Math.abs(dz)) >= 9) offsets.add(new int[]{dx, dz});
                }
            }
            Collections.shuffle(offsets, random);
            for (int[] offset : offsets) {
                int landingX = x + offset[0];
                int landingZ = z + offset[1];
                // Each landing column must also be in a loaded chunk so that reading its height
                // loads nothing.
                if (!world.isChunkLoaded(landingX >> 4, landingZ >> 4)) continue;
                // The landing point is the first block above the column's highest block.
                int landingY = world.getHighestBlockYAt(landingX, landingZ) + 1;
                Location landing = new Location(world, landingX, landingY, landingZ);
                // Needs room below the build limit, at most 10 blocks of height difference, a spot
                // inside the world border, a solid non-liquid floor and two empty blocks. Both the
                // landing block and the block above must be within 10 blocks of the beacon in 3D,
                // so an offset of (10, 0) only passes at the beacon's own height: one block higher
                // gives 100 + 1 = 101.
                if (landingY < world.getMaxHeight() - 8
                        && Math.abs(landingY - y) <= 10
                        && world.getWorldBorder().isInside(landing)
                        && world.getBlockAt(landingX, landingY - 1, landingZ).getType().isSolid()
                        && world.getBlockAt(landingX, landingY, landingZ).isEmpty()
                        && world.getBlockAt(landingX, landingY + 1, landingZ).isEmpty()
                        && !world.getBlockAt(landingX, landingY - 1, landingZ).isLiquid()
                        && landing.distanceSquared(beacon) <= 100
                        && landing.clone().add(0, 1, 0).distanceSquared(beacon) <= 100) {
                    // The charge count and owner are captured so that used can tell whether the
                    // entry changed in the meantime.
                    return new Target(id, beacon, landing, data.getInt(base + ".remaining"), data.getString(base + ".owner"));
                }
            }
        }
        return null;
    }

    /**
     * Spends a charge only if the entry still exists with the same charge count and owner and the
     * block is still a beacon; otherwise it does nothing, so a stale or reused Target cannot spend
     * twice.
     */
    public void used(Target target) {
        String base = "beacons." + target.key();
        if (!data.contains(base)
                || data.getInt(base + ".remaining") != target.charges()
                || !Objects.equals(data.getString(base + ".owner"), target.owner())
                || target.beacon().getBlock().getType() != Material.BEACON) return;
        String snapshot = data.saveToString();
        int remaining = data.getInt(base + ".remaining") - 1;
        UUID owner;
        // An owner value that is not a valid UUID leaves the registry unchanged.
        try { owner = UUID.fromString(data.getString(base + ".owner")); }
        catch (Exception ignored) { return; }
        // The last charge removes the whole entry instead of storing zero.
        if (remaining <= 0) data.set(base, null);
        else data.set(base + ".remaining", remaining);
        if (!save()) {
            restore(snapshot);
            return;
        }
        // The block is removed only after the save succeeded.
        if (remaining <= 0) target.beacon().getBlock().setType(Material.AIR, false);
        // Only an online owner is told; offline owners get no message.
        Player player = Bukkit.getPlayer(owner);
        if (player != null) player.sendMessage(ChatColor.LIGHT_PURPLE
                + (remaining <= 0
                ? "Your beacon is exhausted and has disappeared."
                : "Beacon attracted a drop. Charges remaining: " + remaining));
    }

    public record Target(String key, Location beacon, Location landing, int charges, String owner) {}
}
