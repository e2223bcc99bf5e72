// Stand-in of the Bukkit API for the stand-in server: a block forms (snow, ice, concrete).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public class BlockFormEvent extends BlockEvent {
    private final BlockState newState;
    public BlockFormEvent(Block block, BlockState newState) { super(block); this.newState = newState; }
    public BlockState getNewState() { return newState; }
}
