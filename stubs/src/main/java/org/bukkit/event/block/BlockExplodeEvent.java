// Stand-in of the Bukkit API for the stand-in server: a block explodes.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;

public class BlockExplodeEvent extends BlockEvent {
    private final List<Block> blocks;
    public BlockExplodeEvent(Block block, List<Block> blocks) { super(block); this.blocks = blocks; }
    public List<Block> blockList() { return blocks; }
}
