/*
 * Decides whether the block at a location may be replaced: the world must be present, the height
 * within the world's range (maximum exclusive) and inside the border, with no tile state and not
 * one of five protected types.
 */
package com.Cydetec.airdrop;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;

final class StructureSafety {
    static boolean canReplace(Location location) {
        World world = location.getWorld();
        if (world == null || location.getBlockY() < world.getMinHeight() || location.getBlockY() >= world.getMaxHeight()
                || !world.getWorldBorder().isInside(location)) {
            return false;
        }
        Block block = location.getBlock();
        if (block.getState() instanceof TileState) {
            return false;
        }
        return switch (block.getType()) {
            case BEDROCK, BARRIER, END_PORTAL, END_PORTAL_FRAME, NETHER_PORTAL -> false;
            default -> true;
        };
    }

}
