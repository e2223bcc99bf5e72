// Stand-in of the Bukkit API for the stand-in server: a display entity showing a block.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface BlockDisplay extends Display {
    void setBlock(BlockData block);
}
