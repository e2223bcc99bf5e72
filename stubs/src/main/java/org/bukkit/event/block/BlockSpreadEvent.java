// Stand-in of the Bukkit API for the stand-in server: a block spreads (fire, grass, vines).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public class BlockSpreadEvent extends BlockFormEvent {
    private final Block source;
    public BlockSpreadEvent(Block block, Block source, BlockState newState) { super(block, newState); this.source = source; }
    public Block getSource() { return source; }
}
