// Stand-in of the Bukkit API for the stand-in server: a block catches fire.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockIgniteEvent extends BlockEvent {
    public BlockIgniteEvent(Block block) { super(block); }
}
