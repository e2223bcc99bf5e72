// Stand-in of the Bukkit API for the stand-in server: a liquid flows into a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockFromToEvent extends BlockEvent {
    private final Block to;
    public BlockFromToEvent(Block from, Block to) { super(from); this.to = to; }
    public Block getToBlock() { return to; }
}
