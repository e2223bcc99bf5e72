/*
 * Decides whether a set of block locations may be used, refusing it if it spans worlds, touches a
 * GriefPrevention claim, meets a WorldGuard region or global build denial, or if a check fails.
 * allows reduces the locations to a bounding box and hands it to reason, which returns null to
 * allow and a short message otherwise. Both plugins are looked up at call time, and failures are
 * logged at most once a minute.
 */
package com.Cydetec.airdrop;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public final class PlacementProtection {
    /**
     * lastWarning starts at 0, so the first failure is always logged.
     */
    private final AirdropPlugin plugin; private long lastWarning;
    public PlacementProtection(AirdropPlugin plugin) { this.plugin = plugin; }
    public boolean allows(Collection<Location> locations) {
        // An empty set has no footprint and is allowed.
        if (locations.isEmpty()) return true;
        // min and max start as copies of the first location and widen to the extremes; points
        // (3,64,9) and (1,70,4) give min (1,64,4) and max (3,70,9).
        Location min = locations.iterator().next().clone(), max = min.clone();
        for (Location location : locations) {
            // A location in a different world from the first refuses the whole set.
            if (!Objects.equals(location.getWorld(), min.getWorld())) return false;
            min.setX(Math.min(min.getX(), location.getX())); min.setY(Math.min(min.getY(), location.getY())); min.setZ(Math.min(min.getZ(), location.getZ()));
            max.setX(Math.max(max.getX(), location.getX())); max.setY(Math.max(max.getY(), location.getY())); max.setZ(Math.max(max.getZ(), location.getZ()));
        }
        return reason(min, max) == null;
    }

    public String reason(Location min, Location max) {
        if (min.getWorld() == null) return "world unavailable";
        try {
            // Both integrations are reached through reflection so neither plugin is required.
            Plugin grief = plugin.getServer().getPluginManager().getPlugin("GriefPrevention");
            if (grief != null) {
                if (!grief.isEnabled()) return "GriefPrevention is installed but unavailable";
                Object dataStore = grief.getClass().getField("dataStore").get(grief);
                // Picks the getClaimAt overload taking a Location and a boolean first; if none
                // exists, orElseThrow lands in the catch and refuses placement.
                Method claimAt = Arrays.stream(dataStore.getClass().getMethods())
                        .filter(method -> method.getName().equals("getClaimAt") && method.getParameterCount() == 3
                                && method.getParameterTypes()[0] == Location.class && method.getParameterTypes()[1] == boolean.class)
                        .findFirst().orElseThrow();
                // Queries every x,z column inclusive at the minimum height; x 10..12 with z 5..6
                // makes six lookups, and any claim refuses.
                for (int x = min.getBlockX(); x <= max.getBlockX(); x++)
                    for (int z = min.getBlockZ(); z <= max.getBlockZ(); z++)
                        if (claimAt.invoke(dataStore, new Location(min.getWorld(), x, min.getY(), z), true, null) != null)
                            return "GriefPrevention claim intersects footprint";
            }

            Plugin worldGuard = plugin.getServer().getPluginManager().getPlugin("WorldGuard");
            if (worldGuard != null) {
                if (!worldGuard.isEnabled()) return "WorldGuard is installed but unavailable";
                ClassLoader loader = worldGuard.getClass().getClassLoader();
                Class<?> worldGuardClass = Class.forName("com.sk89q.worldguard.WorldGuard", true, loader);
                Object instance = worldGuardClass.getMethod("getInstance").invoke(null);
                Object platform = worldGuardClass.getMethod("getPlatform").invoke(instance);
                Object container = platform.getClass().getMethod("getRegionContainer").invoke(platform);
                World world = BukkitAdapter.adapt(min.getWorld());
                Object manager = container.getClass().getMethod("get", World.class).invoke(container, world);
                // A world with no region manager is treated as a refusal.
                if (manager == null) return "WorldGuard region data is unavailable";
                @SuppressWarnings("unchecked") Map<String, Object> regionMap = (Map<String, Object>)
                        manager.getClass().getMethod("getRegions").invoke(manager);
                for (Map.Entry<String, Object> region : regionMap.entrySet()) {
                    Object value = region.getValue();
                    // The global region has no bounds, so only its BUILD flag is read; DENY blocks
                    // placement anywhere in the world.
                    if (region.getKey().equals("__global__")) {
                        Class<?> flagsClass = Class.forName("com.sk89q.worldguard.protection.flags.Flags", true, loader);
                        Class<?> flagClass = Class.forName("com.sk89q.worldguard.protection.flags.Flag", true, loader);
                        Object build = value.getClass().getMethod("getFlag", flagClass).invoke(value, flagsClass.getField("BUILD").get(null));
                        if (build != null && build.toString().equals("DENY")) return "WorldGuard global build denial";
                        continue;
                    }
                    // Other regions are compared through their minimum and maximum corner points.
                    BlockVector3 minimum = (BlockVector3) value.getClass().getMethod("getMinimumPoint").invoke(value);
                    BlockVector3 maximum = (BlockVector3) value.getClass().getMethod("getMaximumPoint").invoke(value);
                    if (overlaps(min, max, minimum.x(), minimum.y(), minimum.z(), maximum.x(), maximum.y(), maximum.z()))
                        return "WorldGuard region " + region.getKey() + " intersects footprint";
                }
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            if (System.currentTimeMillis() - lastWarning > 60_000L) {
                lastWarning = System.currentTimeMillis();
                plugin.getLogger().warning("Placement protection check failed; refusing placement: " + error);
            }
            return "protection integration unavailable (see console)";
        }
    }

    /**
     * Inclusive block test: boxes sharing one edge block overlap, e.g. footprint x 10..12 and
     * region x 12..20 meet at 12.
     */
    static boolean overlaps(Location min, Location max, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return min.getBlockX() <= maxX && max.getBlockX() >= minX && min.getBlockY() <= maxY && max.getBlockY() >= minY
                && min.getBlockZ() <= maxZ && max.getBlockZ() >= minZ;
    }
}
