// Stand-in of the WorldEdit API for the stand-in server: the blocks of a schematic, with the origin that pastes are placed relative to.
package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BlockState;

public class Clipboard {
    private final Region region;
    private final BlockState[] blocks;
    private BlockVector3 origin;

    /** Blocks are indexed x + z * width + y * width * length relative to the region's minimum corner. */
    public Clipboard(Region region, BlockVector3 origin, BlockState[] blocks) { this.region = region; this.origin = origin; this.blocks = blocks; }

    public Region getRegion() { return region; }
    public BlockVector3 getOrigin() { return origin; }
    public void setOrigin(BlockVector3 origin) { this.origin = origin; }

    public BlockState getBlock(BlockVector3 position) {
        BlockVector3 min = region.min(), max = region.max();
        int width = max.x() - min.x() + 1, length = max.z() - min.z() + 1;
        return blocks[(position.x() - min.x()) + (position.z() - min.z()) * width + (position.y() - min.y()) * width * length];
    }
}
