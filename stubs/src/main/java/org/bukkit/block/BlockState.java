// Stand-in of the Bukkit API for the stand-in server: a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Block getBlock();
    Material getType();
    void setType(Material type);
    BlockData getBlockData();
    void setBlockData(BlockData data);
    Location getLocation();
    World getWorld();
    int getX();
    int getY();
    int getZ();
    boolean isPlaced();
    boolean update();
    boolean update(boolean force);
    boolean update(boolean force, boolean applyPhysics);
}
