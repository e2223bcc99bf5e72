// Stand-in of the Bukkit API for the stand-in server: item meta of a block item that carries its block state (shulker contents).
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    boolean hasBlockState();
    BlockState getBlockState();
    void setBlockState(BlockState state);
}
