// Stand-in of the Bukkit API for the stand-in server: items drop from a broken block.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Item;

public class BlockDropItemEvent extends BlockEvent {
    private final BlockState state;
    private final List<Item> items;
    public BlockDropItemEvent(Block block, BlockState state, List<Item> items) { super(block); this.state = state; this.items = items; }
    public BlockState getBlockState() { return state; }
    public List<Item> getItems() { return items; }
}
