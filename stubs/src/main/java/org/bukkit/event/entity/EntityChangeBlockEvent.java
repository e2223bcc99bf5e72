// Stand-in of the Bukkit API for the stand-in server: an entity changes a block.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;

public class EntityChangeBlockEvent extends EntityEvent {
    private final Block block;
    private final BlockData to;
    public EntityChangeBlockEvent(Entity entity, Block block, BlockData to) { super(entity); this.block = block; this.to = to; }
    public Block getBlock() { return block; }
    public BlockData getBlockData() { return to; }
    public org.bukkit.Material getTo() { return to.getMaterial(); }
}
