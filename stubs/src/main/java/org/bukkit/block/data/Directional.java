// Stand-in of the Bukkit API for the stand-in server: a block that faces a direction.
package org.bukkit.block.data;

import java.util.Set;
import org.bukkit.block.BlockFace;

public interface Directional extends BlockData {
    void setFacing(BlockFace facing);
    Set<BlockFace> getFaces();
}
