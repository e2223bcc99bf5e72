// Stand-in of the WorldEdit API for the stand-in server: writes blocks into a stand-in world, without physics.
package com.sk89q.worldedit;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockState;

public class EditSession implements AutoCloseable {
    private final World world;

    EditSession(World world) { this.world = world; }

    public void setBlock(BlockVector3 position, BlockState state) {
        world.bukkit().getBlockAt(position.x(), position.y(), position.z()).setBlockData(BukkitAdapter.adapt(state), false);
    }

    public void close() {}
}
