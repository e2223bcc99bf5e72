// Stand-in of the Bukkit API for the stand-in server: a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Block getBlock();
    Material getType();
    BlockData getBlockData();
    World getWorld();
    int getX();
    int getY();
    int getZ();
    boolean update();
    boolean update(boolean force, boolean applyPhysics);
}
