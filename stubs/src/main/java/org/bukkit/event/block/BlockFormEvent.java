// Stand-in of the Bukkit API for the stand-in server: a block forms (snow, ice, concrete).
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockFormEvent extends BlockEvent {
    public BlockFormEvent(Block block) { super(block); }
}
