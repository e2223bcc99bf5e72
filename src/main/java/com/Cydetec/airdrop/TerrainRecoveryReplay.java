/*
 * Writes a recovery snapshot's recorded block data back into the world, but only after checking
 * that every recorded position still holds its original, owned or previous state.
 * restoreWithTickets gathers the chunks the snapshot touches and requires each to be generated. It
 * then loads them and holds plugin chunk tickets while the restore runs, and releases only the
 * tickets it added. The restore overloads all reach one private method, which validates the whole
 * footprint before changing any block, so a failed check leaves the world untouched.
 */
package com.Cydetec.airdrop;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;

final class TerrainRecoveryReplay {
    static void restoreWithTickets(RecoveryPlan plan, Plugin plugin) throws IOException {
        if (!Bukkit.isPrimaryThread()) throw new IOException("Terrain recovery must run on the server thread");
        World world = Bukkit.getWorld(plan.original().world());
        if (world == null) throw new IOException("Recovery world unavailable");
        Set<Long> keys = new LinkedHashSet<>();
        Set<Long> ticketed = new LinkedHashSet<>();
        for (RecoverySnapshot.Block block : plan.original().blocks())
            keys.add(((long) (block.x() >> 4) << 32) | (block.z() >> 4 & 0xffffffffL));
        // The chunk cap is checked before any chunk is loaded or ticketed.
        if (keys.size() > 4096) throw new IOException("Recovery footprint exceeds chunk limit");
        for (long key : keys) if (!world.isChunkGenerated((int) (key >> 32), (int) key))
            throw new IOException("Recovery chunk was not generated");
        try {
            for (long key : keys) {
                // Shifting right recovers the signed x, and the int cast of the low half recovers
                // the signed z.
                int cx = (int) (key >> 32), cz = (int) key;
                if (!world.loadChunk(cx, cz, false)) throw new IOException("Recovery chunk failed to load");
                // Only tickets that were actually added are recorded, so the finally block never
                // removes a ticket this call did not place.
                if (plugin.isEnabled() && world.addPluginChunkTicket(cx, cz, plugin)) ticketed.add(key);
            }
            restore(plan);
        } finally {
            // Runs even when a load or the restore throws, so held tickets do not outlive the
            // call.
            for (long key : ticketed) world.removePluginChunkTicket((int) (key >> 32), (int) key, plugin);
        }
    }

    static void restore(RecoveryPlan plan) throws IOException {
        restore(plan.original(), plan.owned(), plan.previous());
    }

    static void restore(RecoverySnapshot snapshot, Map<RecoverySnapshot.Block, String> owned) throws IOException {
        // With no separate previous map, the owned map serves as both accepted states.
        restore(snapshot, owned, owned);
    }

    private static void restore(RecoverySnapshot snapshot, Map<RecoverySnapshot.Block, String> owned,
            Map<RecoverySnapshot.Block, String> previous) throws IOException {
        World world = Bukkit.getWorld(snapshot.world());
        if (world == null) throw new IOException("Recovery world unavailable");
        // Every target is collected first; nothing is written until the loop below has validated
        // all blocks.
        Map<org.bukkit.block.Block, BlockData> replay = new LinkedHashMap<>();
        for (RecoverySnapshot.Block block : snapshot.blocks()) {
            // The maximum height is exclusive, and a position in an unloaded chunk fails the whole
            // replay instead of being skipped.
            if (block.y() < world.getMinHeight() || block.y() >= world.getMaxHeight()
                    || !world.isChunkLoaded(block.x() >> 4, block.z() >> 4))
                throw new IOException("Recovery footprint unavailable");
            BlockData data;
            try { data = Bukkit.createBlockData(block.data()); }
            catch (RuntimeException ex) { throw new IOException("Invalid original block data", ex); }
            org.bukkit.block.Block actual = world.getBlockAt(block.x(), block.y(), block.z());
            String expected = owned.get(block);
            // Every snapshot block must have owned metadata, even one already back at its original
            // data.
            if (expected == null) throw new IOException("Missing owned footprint metadata");
            String now = actual.getBlockData().getAsString();
            // Accept a block already back at its original data, or one still matching
            // the owned or previous state; reject anything else.
            if (!now.equals(block.data()) && !RecoveryBlockOwnership.matches(now, expected)
                    && !RecoveryBlockOwnership.matches(now, previous.get(block)))
                throw new IOException("Recovery footprint changed at " + world.getName() + " "
                        + block.x() + "," + block.y() + "," + block.z() + " (expected " + expected
                        + ", found " + now + "); retaining journal");
            replay.put(actual, data);
        }
        // A container's inventory is cleared before its block is replaced, and setBlockData runs
        // with physics off so neighbours are not updated mid-replay.
        for (Map.Entry<org.bukkit.block.Block, BlockData> entry : replay.entrySet()) {
            if (entry.getKey().getState() instanceof org.bukkit.block.Container container)
                container.getInventory().clear();
            entry.getKey().setBlockData(entry.getValue(), false);
        }
    }
}
