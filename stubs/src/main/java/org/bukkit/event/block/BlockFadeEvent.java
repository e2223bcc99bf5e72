// Stand-in of the Bukkit API for the stand-in server: a block fades (ice, coral, fire).
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockFadeEvent extends BlockEvent {
    public BlockFadeEvent(Block block) { super(block); }
}
