// Stand-in of the Bukkit API for the stand-in server: a block with one of sixteen rotations.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Rotatable extends BlockData {
    void setRotation(BlockFace rotation);
}
