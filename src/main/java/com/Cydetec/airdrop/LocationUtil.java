/*
 * Picks a random location whose horizontal distance from the world origin lies between minDist and
 * maxDist, using safety checks that depend on the dimension. The async path samples distinct chunk
 * coordinates inside that ring, shuffles them and loads them one at a time; it tries up to 12
 * random columns in each chunk. On the first safe column it loads the landing area, either through
 * LandingAreaLoader when a plugin is given or as a 5x5 chunk grid, before the callback receives
 * the location. When every chunk fails, the callback gets null. The synchronous findSafeLocation
 * only searches chunks that are already loaded.
 */
package com.Cydetec.airdrop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.plugin.Plugin;

public final class LocationUtil {

    /**
     * One unseeded Random is shared by every sampling step and every shuffle in this class.
     */
    private static final Random RANDOM = new Random();

    private LocationUtil() {}

    public static void findSafeLocationAsync(World world, int minDist, int maxDist, int maxRetries, Consumer<Location> callback) {
        // Without a plugin, the landing area is loaded by loadLandingArea instead of
        // LandingAreaLoader.
        findSafeLocationAsync(world, minDist, maxDist, maxRetries, null, callback);
    }

    public static void findSafeLocationAsync(World world, int minDist, int maxDist, int maxRetries, Plugin plugin, Consumer<Location> callback) {
        if (callback == null) return;
        // A null world or a non-positive retry count still calls the callback with null, so the
        // caller always hears back; a null callback leaves nobody to tell.
        if (world == null) { callback.accept(null); return; }

        if (minDist < 0) minDist = 0;
        // Clamping keeps the ring valid: minDist -5 with maxDist -1 becomes 0 and 0, which allows
        // only spots at the origin.
        if (maxDist < minDist) maxDist = minDist;
        if (maxRetries <= 0) { callback.accept(null); return; }

        List<long[]> candidateChunks = new ArrayList<>();
        // Chunk range for both axes, e.g. maxDist 500 gives chunks -32 to 32; the distance check
        // below drops chunks inside minDist.
        int maxChunk = (int) Math.ceil(maxDist / 16.0);
        // Caps the sampling effort: maxRetries 10 gives max(40, 100) = 100 tries, and maxRetries
        // 1000 gives min(4000, 2000) = 2000.
        int chunkTries = Math.min(Math.max(maxRetries * 4, 100), 2000);

        // Stops once maxRetries distinct chunks are collected or the tries run out, so fewer
        // chunks than maxRetries can come back.
        for (int i = 0; i < chunkTries && candidateChunks.size() < maxRetries; i++) {
            int cx = RANDOM.nextInt(2 * maxChunk + 1) - maxChunk;
            int cz = RANDOM.nextInt(2 * maxChunk + 1) - maxChunk;

            // Distance measured from the chunk centre
            int centerX = cx * 16 + 8;
            // For chunk (1, 0) the centre is (24, 8), at a distance of about 25.3, so that chunk
            // is kept only when minDist is 25 or less.
            int centerZ = cz * 16 + 8;
            double dist = Math.sqrt((double) centerX * centerX + (double) centerZ * centerZ);

            if (dist < minDist || dist > maxDist) continue;

            // A linear scan over the collected chunks rejects repeats, so each chunk is loaded at
            // most once.
            boolean duplicate = false;
            for (long[] chunk : candidateChunks) {
                if (chunk[0] == cx && chunk[1] == cz) {
                    duplicate = true;
                    break;
                }
            }
            if (duplicate) continue;

            candidateChunks.add(new long[]{cx, cz});
        }

        if (candidateChunks.isEmpty()) {
            callback.accept(null);
            return;
        }

        // The shuffle decides the order in which chunks are loaded and tried.
        Collections.shuffle(candidateChunks, RANDOM);
        findSafeLocationAsyncRecursive(world, candidateChunks, 0, minDist, maxDist, plugin, callback);
    }

    /**
     * Each step loads the chunk at index and either finishes or recurses from inside the chunk
     * callback, so chunks load strictly one after another, not all at once.
     */
    private static void findSafeLocationAsyncRecursive(World world, List<long[]> chunks, int index, int minDist, int maxDist, Plugin plugin, Consumer<Location> callback) {
        if (index >= chunks.size()) {
            callback.accept(null);
            return;
        }

        long[] chunkPos = chunks.get(index);
        int chunkX = (int) chunkPos[0];
        int chunkZ = (int) chunkPos[1];

        // Passes true for generation, so chunks that were never generated are created before their
        // columns are examined.
        world.getChunkAtAsync(chunkX, chunkZ, true, false, chunk -> {
            int startX = chunkX << 4;
            int startZ = chunkZ << 4;

            // The distance is checked again for each block, because a chunk whose centre lies
            // inside the ring can have edge columns that fall outside it.
            for (int i = 0; i < 12; i++) {
                int x = startX + RANDOM.nextInt(16);
                int z = startZ + RANDOM.nextInt(16);

                double dist = Math.sqrt((double) x * x + (double) z * z);

                if (dist < minDist || dist > maxDist) continue;

                Location loc;
                switch (world.getEnvironment()) {
                    case NETHER: loc = findNetherLocation(world, x, z); break;
                    case THE_END: loc = findEndLocation(world, x, z); break;
                    default: loc = findOverworldLocation(world, x, z); break;
                }

                if (loc != null) {
                    // The search stops here; the location only reaches the callback after the
                    // landing area has loaded.
                    if (plugin == null) loadLandingArea(world, loc, 0, callback);
                    else LandingAreaLoader.load(world, loc, plugin, callback);
                    return;
                }
            }

            // No column in this chunk passed, so the search moves on to the next shuffled chunk.
            findSafeLocationAsyncRecursive(world, chunks, index + 1, minDist, maxDist, plugin, callback);
        });
    }

    /**
     * Walks index 0 to 24 over a 5x5 grid of chunks centred on the landing chunk, then hands over
     * the landing location.
     */
    private static void loadLandingArea(World world, Location landing, int index, Consumer<Location> callback) {
        if (index >= 25) {
            callback.accept(landing);
            return;
        }

        // With landing x 100 (chunk 6) and index 7, the column offset is 7 % 5 - 2 = 0 and the row
        // offset is 7 / 5 - 2 = -1, which gives chunk x 6.
        int chunkX = (landing.getBlockX() >> 4) + (index % 5) - 2;
        int chunkZ = (landing.getBlockZ() >> 4) + (index / 5) - 2;
        // Chunks that are already loaded are skipped at once, without waiting for an async load.
        if (world.isChunkLoaded(chunkX, chunkZ)) {
            loadLandingArea(world, landing, index + 1, callback);
            return;
        }

        world.getChunkAtAsync(chunkX, chunkZ, true, false, ignored ->
            loadLandingArea(world, landing, index + 1, callback));
    }

    public static Location findSafeLocation(World world, int minDist, int maxDist) {
        if (world == null) return null;

        if (minDist < 0) minDist = 0;
        if (maxDist < minDist) maxDist = minDist;

        Chunk[] loadedChunks = world.getLoadedChunks();
        if (loadedChunks.length == 0) return null;

        List<Chunk> candidateChunks = new ArrayList<>(List.of(loadedChunks));
        Collections.shuffle(candidateChunks, RANDOM);

        // Tries at most 150 shuffled loaded chunks with 12 columns each, so one call examines at
        // most 1800 columns.
        int chunkTries = Math.min(candidateChunks.size(), 150);
        for (int i = 0; i < chunkTries; i++) {
            Chunk chunk = candidateChunks.get(i);
            int startX = chunk.getX() << 4;
            int startZ = chunk.getZ() << 4;

            for (int j = 0; j < 12; j++) {
                int x = startX + RANDOM.nextInt(16);
                int z = startZ + RANDOM.nextInt(16);

                double dist = Math.sqrt((double) x * x + (double) z * z);

                if (dist < minDist || dist > maxDist) continue;

                Location loc;
                switch (world.getEnvironment()) {
                    case NETHER: loc = findNetherLocation(world, x, z); break;
                    case THE_END: loc = findEndLocation(world, x, z); break;
                    default: loc = findOverworldLocation(world, x, z); break;
                }

                if (loc != null) return loc;
            }
        }

        return null;
    }

    private static Location findOverworldLocation(World world, int x, int z) {
        int y = world.getHighestBlockYAt(x, z);
        // A highest block at or below the minimum height means the column has no usable ground.
        if (y <= world.getMinHeight()) return null;

        Block ground = world.getBlockAt(x, y, z);
        if (!isSafeGround(ground, world)) return null;

        // The candidate is the block centre, one block above the ground.
        Location candidate = new Location(world, x + 0.5, y + 1, z + 0.5);
        if (!hasClearSpace(candidate, world)) return null;
        if (!hasSafeAreaAround(candidate, world)) return null;
        // Radius 3 with upHeight 4 scans a 7x7 area from two blocks below to four above the feet,
        // 343 blocks in all.
        if (hasNearbyLiquid(candidate, world, 3, 4)) return null;

        return candidate;
    }

    private static Location findNetherLocation(World world, int x, int z) {
        // With a max height of 256 and a min height of 0, the scan runs from y 120 down to 5 and
        // returns the highest floor that passes.
        int startY = Math.min(world.getMaxHeight() - 8, 120);
        int endY = Math.max(world.getMinHeight() + 2, 5);

        for (int y = startY; y >= endY; y--) {
            Block ground = world.getBlockAt(x, y, z);
            if (!isSafeNetherGround(ground, world)) continue;

            Location candidate = new Location(world, x + 0.5, y + 1, z + 0.5);
            if (!hasClearSpace(candidate, world)) continue;
            if (!hasSafeNetherArea(candidate, world)) continue;
            // The nether liquid scan is wider and taller: 9x9 columns from -2 to +8, 891 blocks.
            if (hasNearbyLiquid(candidate, world, 4, 8)) continue;
            // Height 5 requires six air blocks, from the feet up to y + 5.
            if (!hasVerticalClearance(candidate, world, 5)) continue;
            // Rejects candidates within six blocks of the world's max height.
            if (candidate.getBlockY() + 6 >= world.getMaxHeight()) continue;

            return candidate;
        }

        return null;
    }

    /**
     * Same steps as the overworld, without the liquid scan.
     */
    private static Location findEndLocation(World world, int x, int z) {
        int y = world.getHighestBlockYAt(x, z);
        if (y <= world.getMinHeight()) return null;

        Block ground = world.getBlockAt(x, y, z);
        if (!isSafeGround(ground, world)) return null;

        Location candidate = new Location(world, x + 0.5, y + 1, z + 0.5);
        if (!hasClearSpace(candidate, world)) return null;
        if (!hasSafeAreaAround(candidate, world)) return null;

        return candidate;
    }

    private static boolean isSafeGround(Block block, World world) {
        if (block == null) return false;

        Material type = block.getType();
        // Ground must be a solid material before any hazard check is made.
        if (!type.isSolid()) return false;

        if (isDangerous(block, world)) return false;

        Block below = block.getRelative(BlockFace.DOWN);
        // The block under the ground is checked too, so a thin solid layer over a hazard is
        // rejected.
        if (below != null && isDangerous(below, world)) return false;

        return true;
    }

    private static boolean isSafeNetherGround(Block block, World world) {
        if (block == null) return false;

        Material type = block.getType();
        if (!type.isSolid()) return false;

        if (isDangerous(block, world)) return false;
        if (type == Material.LAVA) return false;

        Block below = block.getRelative(BlockFace.DOWN);
        if (below != null && isDangerous(below, world)) return false;
        if (below != null && below.getType() == Material.LAVA) return false;

        return true;
    }

    /**
     * Needs three air blocks stacked above the ground: feet, head and one more above.
     */
    private static boolean hasClearSpace(Location loc, World world) {
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();

        Block feet = world.getBlockAt(x, y, z);
        Block head = world.getBlockAt(x, y + 1, z);
        Block above = world.getBlockAt(x, y + 2, z);

        if (!isOpenSpace(feet)) return false;
        if (!isOpenSpace(head)) return false;
        if (!isOpenSpace(above)) return false;

        return true;
    }

    private static boolean hasVerticalClearance(Location loc, World world, int height) {
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();

        for (int i = 0; i <= height; i++) {
            if (!isOpenSpace(world.getBlockAt(x, y + i, z))) {
                return false;
            }
        }

        return true;
    }

    private static boolean isOpenSpace(Block block) {
        if (block == null) return false;
        // Only Material.AIR counts as open; any other material, including plants or snow layers,
        // counts as blocked.
        return block.getType() == Material.AIR;
    }

    /**
     * Checks the 3x3 ring at feet level and the ground layer under it for dangerous blocks.
     */
    private static boolean hasSafeAreaAround(Location loc, World world) {
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                Block check = world.getBlockAt(x + dx, y, z + dz);

                if (isDangerous(check, world)) return false;

                Block below = check.getRelative(BlockFace.DOWN);
                if (isDangerous(below, world)) return false;
            }
        }

        return true;
    }

    /**
     * The nether version widens this to 5x5 and also rejects lava in the ground layer.
     */
    private static boolean hasSafeNetherArea(Location loc, World world) {
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();

        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                Block check = world.getBlockAt(x + dx, y, z + dz);

                if (isDangerous(check, world)) return false;

                Block below = check.getRelative(BlockFace.DOWN);
                if (isDangerous(below, world)) return false;
                if (below.getType() == Material.LAVA) return false;
            }
        }

        return true;
    }

    private static boolean hasNearbyLiquid(Location loc, World world, int radius, int upHeight) {
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -2; dy <= upHeight; dy++) {
                    Material type = world.getBlockAt(x + dx, y + dy, z + dz).getType();

                    // Returns on the first water or lava block, so a wet spot ends the scan early.
                    if (type == Material.LAVA || type == Material.WATER) return true;
                }
            }
        }

        return false;
    }

    private static boolean isDangerous(Block block, World world) {
        // A null block is treated as dangerous, so callers reject it.
        if (block == null) return true;

        Material type = block.getType();

        if (type == Material.WATER || type == Material.LAVA) return true;

        if (type == Material.FIRE || type == Material.SOUL_FIRE) return true;

        if (type == Material.MAGMA_BLOCK) return true;

        if (type == Material.CACTUS) return true;

        if (type == Material.CAMPFIRE || type == Material.SOUL_CAMPFIRE) return true;

        if (type == Material.POWDER_SNOW) return true;

        // The name suffix catches every leaf material, so landing on a tree canopy is refused.
        if (type.name().endsWith("_LEAVES")) return true;

        if (type == Material.SWEET_BERRY_BUSH) return true;

        if (type == Material.NETHER_PORTAL) return true;

        if (type == Material.END_PORTAL) return true;

        if (type == Material.END_GATEWAY) return true;

        return false;
    }
}
