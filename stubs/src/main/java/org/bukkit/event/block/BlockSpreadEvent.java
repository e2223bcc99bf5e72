// Stand-in of the Bukkit API for the stand-in server: a block spreads (fire, grass, vines).
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockSpreadEvent extends BlockFormEvent {
    public BlockSpreadEvent(Block block) { super(block); }
}
