// Stand-in of the Bukkit API for the stand-in server: a block explodes.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;

public class BlockExplodeEvent extends BlockEvent {
    private final List<Block> blocks;
    private float yield;
    public BlockExplodeEvent(Block block, List<Block> blocks, float yield) { super(block); this.blocks = blocks; this.yield = yield; }
    public List<Block> blockList() { return blocks; }
    public float getYield() { return yield; }
}
