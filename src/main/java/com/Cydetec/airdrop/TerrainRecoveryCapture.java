/*
 * Turns the original block states of a footprint into a RecoverySnapshot, and with the placed
 * block data into a RecoveryPlan. capture requires every original to be a non-tile state matching
 * its key's world and coordinates, all in one world, and stores each block's data string. plan
 * also requires both maps to cover exactly the same locations and pairs each original with its
 * expected placed data. Failures, including IllegalArgumentException from the record constructors,
 * surface as IOException.
 */
package com.Cydetec.airdrop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

final class TerrainRecoveryCapture {
    static RecoveryPlan plan(Map<Location, BlockState> originals, Map<Location, BlockData> placed) throws IOException {
        // With equal key sets, the later null check only catches null values.
        if (!originals.keySet().equals(placed.keySet())) {
            throw new IOException("Placement and original footprint differ");
        }
        RecoverySnapshot snapshot = capture(originals);
        // LinkedHashMap keeps the originals' iteration order.
        java.util.Map<RecoverySnapshot.Block, String> footprint = new java.util.LinkedHashMap<>();
        for (var entry : originals.entrySet()) {
            Location location = entry.getKey();
            BlockData expected = placed.get(location);
            if (expected == null) {
                throw new IOException("Missing placement block data");
            }
            footprint.put(new RecoverySnapshot.Block(
                            location.getBlockX(), location.getBlockY(), location.getBlockZ(),
                            entry.getValue().getBlockData().getAsString()),
                    expected.getAsString());
        }
        try {
            return new RecoveryPlan(snapshot, footprint);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid placement ownership", exception);
        }
    }

    static RecoverySnapshot capture(Map<Location, BlockState> originals) throws IOException {
        if (originals.isEmpty()) {
            throw new IOException("Empty terrain recovery snapshot");
        }
        java.util.UUID world = null;
        List<RecoverySnapshot.Block> blocks = new ArrayList<>();
        for (var entry : originals.entrySet()) {
            Location expected = entry.getKey();
            BlockState captured = entry.getValue();
            // Tile states are refused because only block data strings are recorded, and block data
            // does not carry tile contents.
            if (expected.getWorld() == null || captured == null || captured instanceof org.bukkit.block.TileState) {
                throw new IOException("Unsupported original terrain state");
            }
            java.util.UUID id = expected.getWorld().getUID();
            if (world == null) {
                world = id;
            } else if (!world.equals(id)) {
                throw new IOException("Recovery snapshot spans worlds");
            }
            // The captured state's own world and position must equal its key, so a state stored
            // under the wrong location is rejected.
            if (captured.getWorld() == null || !id.equals(captured.getWorld().getUID())
                    || captured.getX() != expected.getBlockX() || captured.getY() != expected.getBlockY()
                    || captured.getZ() != expected.getBlockZ()) {
                throw new IOException("Snapshot location/state mismatch");
            }
            blocks.add(new RecoverySnapshot.Block(expected.getBlockX(), expected.getBlockY(), expected.getBlockZ(),
                    captured.getBlockData().getAsString()));
        }
        try {
            return new RecoverySnapshot(world, blocks);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid original terrain", exception);
        }
    }

}
