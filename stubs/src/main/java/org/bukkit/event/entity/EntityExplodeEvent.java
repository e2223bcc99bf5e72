// Stand-in of the Bukkit API for the stand-in server: an entity explodes.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class EntityExplodeEvent extends EntityEvent {
    private final Location location;
    private final List<Block> blocks;
    private float yield;
    public EntityExplodeEvent(Entity entity, Location location, List<Block> blocks, float yield) { super(entity); this.location = location; this.blocks = blocks; this.yield = yield; }
    public Location getLocation() { return location; }
    public List<Block> blockList() { return blocks; }
    public float getYield() { return yield; }
}
