// Stand-in of the Bukkit API for the stand-in server: an entity changes a block.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class EntityChangeBlockEvent extends EntityEvent {
    private final Block block;
    public EntityChangeBlockEvent(Entity entity, Block block) { super(entity); this.block = block; }
    public Block getBlock() { return block; }
}
