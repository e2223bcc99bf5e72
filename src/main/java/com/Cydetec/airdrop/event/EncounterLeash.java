/*
 * Remembers a home location per entity and pulls an entity back when it strays too far from it.
 * radius clamps the configured leash size, outside tests horizontal distance against it plus a
 * fixed vertical band, and check looks for a free, safe spot near home and teleports there. retain
 * and clear prune the stored homes; an entity with no remembered home is never pulled back.
 */
package com.Cydetec.airdrop.event;

import com.Cydetec.airdrop.LandmarkContext;
import com.Cydetec.airdrop.LandmarkDefenderRecovery;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.util.Vector;

public final class EncounterLeash {
    /**
     * Keyed by entity UUID; remember stores a clone, so later changes to the caller's Location
     * don't move the home.
     */
    private final Map<UUID, Location> homes = new HashMap<>();

    public void remember(LivingEntity entity, Location home) {
        homes.put(entity.getUniqueId(), home.clone());
    }

    public void retain(Set<UUID> active) {
        homes.keySet().retainAll(active);
    }

    public void clear() {
        homes.clear();
    }

    public static double radius(double configured) {
        // Clamps to 8..128 and uses 24 for NaN or infinite values: 200 gives 128 and 3 gives 8.
        return Double.isFinite(configured) ? Math.max(8.0D, Math.min(128.0D, configured)) : 24.0D;
    }

    public static boolean outside(Location current, Location home, double radius) {
        // Different worlds always count as outside.
        if (!Objects.equals(current.getWorld(), home.getWorld())) return true;
        double horizontal = (current.getX() - home.getX()) * (current.getX() - home.getX())
                + (current.getZ() - home.getZ()) * (current.getZ() - home.getZ());
        // Squared distances avoid a square root: with radius 24, dx 20 and dz 15 give 625 > 576,
        // so outside; a height difference over 12 also counts.
        return horizontal > radius * radius || Math.abs(current.getY() - home.getY()) > 12.0D;
    }

    public boolean check(LivingEntity entity, boolean inactive, double radius) {
        Location home = homes.get(entity.getUniqueId());
        if (home == null || inactive || !entity.isValid() || entity.isDead()
                || !outside(entity.getLocation(), home, radius)) {
            return false;
        }
        // Walks square rings around home from distance 0 to 4, skipping cells inside each ring,
        // and at each cell tries heights 0, +1, -1, +2, -2, +3, -3, so nearer spots win; that is
        // 81 columns and at most 567 spots.
        for (int distance = 0; distance <= 4; distance++) {
            for (int x = -distance; x <= distance; x++) {
                for (int z = -distance; z <= distance; z++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) != distance) continue;
                    for (int y : new int[]{0, 1, -1, 2, -2, 3, -3}) {
                        Location target = home.clone().add(x, y, z);
                        // Spots in unloaded chunks are skipped rather than loaded; shifting a
                        // block coordinate right by 4 gives its chunk coordinate.
                        if (target.getWorld() == null || !target.getWorld().isChunkLoaded(
                                target.getBlockX() >> 4, target.getBlockZ() >> 4)
                                || !LandmarkDefenderRecovery.hasRoom(entity, target)
                                || !LandmarkContext.safe(target)) continue;
                        // A refused teleport ends the search at once instead of trying the next
                        // spot.
                        if (!entity.teleport(target)) return false;
                        // Dropping the target and zeroing velocity and fall distance keep the
                        // pulled-back entity from carrying old motion or taking fall damage from
                        // the move.
                        if (entity instanceof Mob mob) mob.setTarget(null);
                        entity.setVelocity(new Vector());
                        entity.setFallDistance(0.0F);
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
