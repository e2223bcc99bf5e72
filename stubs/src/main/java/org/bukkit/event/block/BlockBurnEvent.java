// Stand-in of the Bukkit API for the stand-in server: fire destroys a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockBurnEvent extends BlockEvent {
    public BlockBurnEvent(Block block) { super(block); }
}
