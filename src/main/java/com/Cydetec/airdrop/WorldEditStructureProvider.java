/*
 * Pastes a WorldEdit schematic into a Bukkit world, rotated about the vertical axis around a given
 * origin, and can put container blocks on top of the paste. placeSchematic first checks its inputs
 * and reads the clipboard. It then works out a pivot at the bottom centre of the non-air blocks
 * and maps every clipboard position through the rotation to a world location. Every target block
 * is checked and its prior state saved before anything is pasted. If the paste fails,
 * rollbackPlacement restores the saved states, either through the plugin's terrain recovery or by
 * replaying them directly. On success, refreshPlacedChunks schedules client refreshes, and a
 * PasteResult snapshot is returned.
 */
package com.Cydetec.airdrop;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardReader;
import com.sk89q.worldedit.extent.transform.BlockTransformExtent;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.function.operation.Operations;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.math.transform.AffineTransform;
import com.sk89q.worldedit.session.ClipboardHolder;
import com.sk89q.worldedit.world.block.BlockState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldEditStructureProvider {

    private final JavaPlugin plugin;

    public WorldEditStructureProvider(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Only checks that a plugin named WorldEdit is registered with the server.
     */
    public boolean isAvailable() {
        return plugin.getServer().getPluginManager().getPlugin("WorldEdit") != null;
    }

    /**
     * With an empty container map, the tree check below treats every clearance position as
     * relevant.
     */
    public PasteResult placeSchematic(File schematicFile, Location origin, int yawDegrees) {
        return placeSchematic(schematicFile, origin, yawDegrees, Map.of());
    }

    /**
     * Container keys are world block positions, and their values are written after the paste with
     * physics off. Each rejection is logged and returned as an unsuccessful, empty PasteResult;
     * nothing is thrown to the caller.
     */
    public PasteResult placeSchematic(
        File schematicFile,
        Location origin,
        int yawDegrees,
        Map<Location, BlockData> containerBlocks
    ) {
        // These guards return before the world is touched, so none of them needs a rollback.
        if (!isAvailable()) {
            plugin.getLogger().warning("Cannot place schematic because WorldEdit is not installed.");
            return new PasteResult(false, Collections.emptyList(), Collections.emptyMap());
        }

        if (schematicFile == null || !schematicFile.exists() || !schematicFile.isFile()) {
            plugin.getLogger().warning("Cannot place schematic because the schematic file does not exist.");
            return new PasteResult(false, Collections.emptyList(), Collections.emptyMap());
        }

        if (origin == null || origin.getWorld() == null) {
            plugin.getLogger().warning("Cannot place schematic because the origin is invalid.");
            return new PasteResult(false, Collections.emptyList(), Collections.emptyMap());
        }

        ClipboardFormat format = ClipboardFormats.findByFile(schematicFile);
        if (format == null) {
            plugin.getLogger().warning("Unsupported schematic format: " + schematicFile.getName());
            return new PasteResult(false, Collections.emptyList(), Collections.emptyMap());
        }

        // Placed footprint and the pre-images used for rollback
        List<Location> pastedBlocks = new ArrayList<>();
        Map<Location, org.bukkit.block.BlockState> originalBlocks = new LinkedHashMap<>();
        // Becomes true only just before the terrain changes, so failures during validation skip
        // the rollback in the catch blocks.
        boolean pasteHadSideEffects = false;
        RecoveryPlan recoveryPlan = null;

        try (FileInputStream input = new FileInputStream(schematicFile); ClipboardReader reader = format.getReader(input)) {
            Clipboard clipboard = reader.read();
            // The limit counts the whole clipboard region, air included: a 60x60x60 region
            // (216000) is rejected even if it is mostly empty.
            if (clipboard.getRegion().getVolume() > 200_000) {
                throw new IOException("Schematic exceeds 200000 block limit");
            }
            Map<Location,BlockData> desiredBlocks = new LinkedHashMap<>();
            List<Location> targetFootprint = new ArrayList<>();
            Map<Location,org.bukkit.block.BlockState> preImageByBlock = new HashMap<>();
            // No maxY is tracked because the pivot sits at the lowest non-air layer.
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (BlockVector3 blockPosition : clipboard.getRegion()) {
                if (clipboard.getBlock(blockPosition).getBlockType().getMaterial().isAir()) continue;
                minX = Math.min(minX, blockPosition.x()); minY = Math.min(minY, blockPosition.y());
                minZ = Math.min(minZ, blockPosition.z());
                maxX = Math.max(maxX, blockPosition.x()); maxZ = Math.max(maxZ, blockPosition.z());
            }
            // minX is still at its sentinel only when the loop found no non-air block.
            if (minX == Integer.MAX_VALUE) {
                plugin.getLogger().warning("Schematic '" + schematicFile.getName() + "' contains no non-air blocks.");
                return new PasteResult(false, Collections.emptyList(), Collections.emptyMap());
            }
            // Integer division rounds the centre down. For example, minX 0 and maxX 9 give a pivot
            // x of 4, and minZ 2 and maxZ 6 give 4.
            BlockVector3 pivot = BlockVector3.at(minX + (maxX - minX) / 2, minY, minZ + (maxZ - minZ) / 2);
            // With the clipboard origin at the pivot, pasting to the world origin lands the pivot
            // there, matching the offset math below.
            clipboard.setOrigin(pivot);
            // This one transform rotates the destination offsets, the block states and the paste,
            // so the three stay in step.
            AffineTransform transform = new AffineTransform().rotateY(-yawDegrees);
            for (BlockVector3 blockPosition : clipboard.getRegion()) {
                // Air positions are never pasted (air is ignored in the paste). They are only
                // checked for obstructions.
                boolean clearance = clipboard.getBlock(blockPosition).getBlockType().getMaterial().isAir();
                BlockVector3 offset = BlockVector3.at(blockPosition.x() - pivot.x(),
                    blockPosition.y() - pivot.y(), blockPosition.z() - pivot.z());
                Vector3 transformed = transform.apply(Vector3.at(
                    offset.x(), offset.y(), offset.z()));
                // Rounding removes floating error from the rotation, so an offset of 2.9999999
                // becomes block 3. Building from block coordinates with zero yaw and pitch gives
                // keys that equal the container locations rebuilt below.
                Location destination = new Location(origin.getWorld(), origin.getBlockX(),
                    origin.getBlockY(), origin.getBlockZ()).add(
                    Math.round(transformed.x()), Math.round(transformed.y()),
                    Math.round(transformed.z()));
                if (clearance) {
                    // Shifting right by 4 turns a block coordinate into a chunk coordinate, for
                    // example x 37 into chunk 2 and x -1 into chunk -1.
                    if (origin.getWorld().isChunkLoaded(destination.getBlockX() >> 4,
                        destination.getBlockZ() >> 4)) {
                        Material clearingMaterial = destination.getBlock().getType();
                        // Without containers every cleared block counts; otherwise only those near a container
                        boolean nearGuaranteed = containerBlocks.isEmpty()
                            || containerBlocks.keySet().stream().anyMatch(container ->
                                FoliageClearance.nearContainer(destination.getBlockX(),
                                    destination.getBlockY(), destination.getBlockZ(),
                                    container.getBlockX(), container.getBlockY(), container.getBlockZ()));
                        // Only leaves, logs, vines and bamboo abort the paste. Any other existing
                        // block at a clearance position stays, and the loop continues without
                        // recording that position.
                        if (nearGuaranteed && (Tag.LEAVES.isTagged(clearingMaterial)
                            || Tag.LOGS.isTagged(clearingMaterial)
                            || clearingMaterial == Material.VINE
                            || clearingMaterial == Material.BAMBOO))
                            throw new IOException("Tree cover obstructs structure interior; choose open ground");
                        continue;
                    }
                    throw new IOException("Structure clearance crosses unloaded terrain");
                }
                BlockState worldEditState = clipboard.getBlock(blockPosition);
                // Any non-air target that fails the replace check aborts the whole placement
                // before anything changes.
                if (!StructureSafety.canReplace(destination)) throw new IOException("Unsafe structure footprint");
                desiredBlocks.put(destination, BukkitAdapter.adapt(BlockTransformExtent.transform(
                    worldEditState, transform)));
                targetFootprint.add(destination);
                // The location is cloned for the key, and the state is read before the paste, so
                // it is the pre-image used for rollback.
                preImageByBlock.put(destination.clone(), destination.getBlock().getState());
            }
            // Snapshot taken before containers are added. Positions added below that lie outside
            // the schematic get their current data here, not the container data.
            Map<Location,BlockData> fullBlocks = new LinkedHashMap<>(desiredBlocks);
            for (Map.Entry<Location,BlockData> containerBlock : containerBlocks.entrySet()) {
                Location destination = new Location(origin.getWorld(),
                    containerBlock.getKey().getBlockX(), containerBlock.getKey().getBlockY(),
                    containerBlock.getKey().getBlockZ());
                // The destination is rebuilt in the origin world at block coordinates so that it
                // can match keys from the schematic loop.
                if (!origin.getWorld().equals(containerBlock.getKey().getWorld()) || !StructureSafety.canReplace(destination))
                    throw new IOException("Unsafe container footprint");
                // If a container overlaps the schematic, the pre-image captured earlier is kept.
                preImageByBlock.putIfAbsent(destination, destination.getBlock().getState());
                // A container inside the schematic footprint is not added to the footprint a
                // second time. Its desired data is still replaced by the container data.
                if (!desiredBlocks.containsKey(destination))
                    { targetFootprint.add(destination);
                        fullBlocks.put(destination, preImageByBlock.get(destination).getBlockData());}
                desiredBlocks.put(destination, containerBlock.getValue());
            }
            // The placement protection sees the full footprint, containers included, before any
            // world change.
            if (plugin instanceof AirdropPlugin airdropPlugin
                && airdropPlugin.getPlacementProtection() != null
                && !airdropPlugin.getPlacementProtection().allows(targetFootprint))
                throw new IOException("Protected region intersects schematic footprint");
            // Copied to the outer collections only once every check has passed, so the catch
            // blocks roll back exactly what is about to change.
            pastedBlocks.addAll(targetFootprint);
            originalBlocks.putAll(preImageByBlock);
            if (plugin instanceof AirdropPlugin airdropPlugin && airdropPlugin.getTerrainRecovery() != null) {
                RecoveryPlan desiredRecovery = TerrainRecoveryCapture.plan(
                    preImageByBlock, desiredBlocks);
                RecoveryPlan fullRecovery = TerrainRecoveryCapture.plan(
                    preImageByBlock, fullBlocks);
                // Keeps the original states and owned set from the plan that uses container data,
                // and adds the owned set from the plan that keeps prior data at container-only
                // positions.
                recoveryPlan = new RecoveryPlan(desiredRecovery.original(),
                    desiredRecovery.owned(), fullRecovery.owned());
                airdropPlugin.getTerrainRecovery().begin(recoveryPlan);
            }
            pasteHadSideEffects = true;
            try (EditSession editSession = WorldEdit.getInstance()
                .newEditSession(BukkitAdapter.adapt(origin.getWorld()))) {
                ClipboardHolder holder = new ClipboardHolder(clipboard);
                holder.setTransform(transform);
                // Air is ignored so clearance positions keep their blocks. Entities and biomes are
                // left out of the paste.
                Operation operation = holder.createPaste(editSession)
                    .to(BlockVector3.at(origin.getBlockX(), origin.getBlockY(), origin.getBlockZ()))
                    .copyEntities(false).copyBiomes(false).ignoreAirBlocks(true).build();
                Operations.complete(operation);
            }
            // Containers are written after the paste so they overwrite it; false applies the data
            // without physics updates.
            for (Map.Entry<Location,BlockData> containerBlock : containerBlocks.entrySet())
                containerBlock.getKey().getBlock().setBlockData(containerBlock.getValue(), false);

            // Refresh client/server trackers for the footprint actually changed by this drop.
            refreshPlacedChunks(pastedBlocks);

            plugin.getLogger().info("Placed schematic '" + schematicFile.getName() + "' at X: " +
                    origin.getBlockX() + " Y: " + origin.getBlockY() + " Z: " + origin.getBlockZ());

            return new PasteResult(true, pastedBlocks, originalBlocks, recoveryPlan);
        } catch (java.io.IOException exception) {
            if (pasteHadSideEffects) rollbackPlacement(originalBlocks, recoveryPlan);
            plugin.getLogger().warning("Could not read schematic '" + schematicFile.getName() + "': " + exception.getMessage());
            return new PasteResult(false, Collections.emptyList(), Collections.emptyMap());
        } catch (Exception exception) {
            if (pasteHadSideEffects) rollbackPlacement(originalBlocks, recoveryPlan);
            plugin.getLogger().warning("Could not place schematic '" + schematicFile.getName() + "': " + exception.getMessage());
            return new PasteResult(false, Collections.emptyList(), Collections.emptyMap());
        }
    }

    /**
     * If a recovery plan and a recovery service both exist, rollback goes through the service
     * only. If that throws, the failure is logged and the direct replay is skipped.
     */
    private void rollbackPlacement(Map<Location, org.bukkit.block.BlockState> originalBlocks,
            RecoveryPlan recoveryPlan) {
        if (recoveryPlan != null && plugin instanceof AirdropPlugin airdropPlugin
                && airdropPlugin.getTerrainRecovery() != null) {
            try {
                airdropPlugin.getTerrainRecovery().recover(recoveryPlan,
                        plan -> TerrainRecoveryReplay.restoreWithTickets(plan, airdropPlugin));
            } catch (Exception exception) {
                plugin.getLogger().severe("Schematic rollback retained recovery journal: "
                        + exception.getMessage());
            }
            return;
        }
        // update(true, false) forces each saved block type back without applying physics.
        for (org.bukkit.block.BlockState originalState : originalBlocks.values()) originalState.update(true, false);
    }

    /**
     * Refreshes each affected chunk once, two ticks later, on the world of the first location.
     */
    private void refreshPlacedChunks(List<Location> pastedBlocks) {
        if (pastedBlocks.isEmpty()) return;
        World world = pastedBlocks.getFirst().getWorld();
        Set<Long> chunks = new HashSet<>();
        for (Location location : pastedBlocks)
            chunks.add(((long)(location.getBlockX()>>4)<<32)|((location.getBlockZ()>>4)&0xFFFFFFFFL));
        try {
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                for (long packed : chunks) {
                    // The arithmetic shift gives back a signed x, and the int cast gives back z
                    // from the low bits.
                    int x = (int)(packed >> 32), z = (int)packed;
                    // Chunks that unloaded before the task ran are skipped.
                    if (!world.isChunkLoaded(x, z)) continue;
                    try {
                        if (!world.refreshChunk(x, z)) plugin.getLogger().warning(
                            "Could not refresh structure chunk " + x + "," + z);
                    } catch (RuntimeException exception) {
                        plugin.getLogger().log(Level.WARNING,
                            "Could not refresh structure chunk " + x + "," + z, exception);
                    }
                }
            }, 2L);
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING,
                "Could not schedule structure client refresh", exception);
        }
    }

    /**
     * Result of a schematic paste operation.
     */
    public static class PasteResult {
        private final boolean successful;
        private final List<Location> placedBlocks;
        private final Map<Location, org.bukkit.block.BlockState> originalBlocks;
        private final RecoveryPlan recoveryPlan;

        /**
         * The recovery plan is reachable only inside the package and is null for results built
         * with the public constructor.
         */
        RecoveryPlan recoveryPlan() { return recoveryPlan; }

        public PasteResult(boolean successful, List<Location> placedBlocks,
            Map<Location, org.bukkit.block.BlockState> originalBlocks) {
            this(successful, placedBlocks, originalBlocks, null);
        }

        /**
         * Both collections are copied, so later changes by the caller do not reach the result; the
         * original-state map loses its insertion order.
         */
        PasteResult(boolean successful, List<Location> placedBlocks,
            Map<Location, org.bukkit.block.BlockState> originalBlocks, RecoveryPlan recoveryPlan) {
            this.recoveryPlan = recoveryPlan;
            this.successful = successful;
            this.placedBlocks = new ArrayList<>(placedBlocks);
            this.originalBlocks = new HashMap<>(originalBlocks);
        }

        public boolean isSuccessful() {
            return successful;
        }

        public List<Location> getPlacedBlocks() {
            // Read-only view; calls that modify it throw UnsupportedOperationException.
            return Collections.unmodifiableList(placedBlocks);
        }

        public Map<Location, org.bukkit.block.BlockState> getOriginalBlocks() {
            return Collections.unmodifiableMap(originalBlocks);
        }
    }
}
