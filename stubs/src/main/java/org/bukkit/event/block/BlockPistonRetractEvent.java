// Stand-in of the Bukkit API for the stand-in server: a piston pulls blocks.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class BlockPistonRetractEvent extends BlockEvent {
    private final List<Block> blocks;
    private final BlockFace direction;
    public BlockPistonRetractEvent(Block piston, List<Block> blocks, BlockFace direction) { super(piston); this.blocks = blocks; this.direction = direction; }
    public List<Block> getBlocks() { return blocks; }
    /** The direction the pulled blocks move. */
    public BlockFace getDirection() { return direction; }
}
