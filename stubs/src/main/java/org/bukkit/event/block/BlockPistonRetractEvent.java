// Stand-in of the Bukkit API for the stand-in server: a piston pulls blocks.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;

public class BlockPistonRetractEvent extends BlockEvent {
    private final List<Block> blocks;
    public BlockPistonRetractEvent(Block piston, List<Block> blocks) { super(piston); this.blocks = blocks; }
    public List<Block> getBlocks() { return blocks; }
}
