// Stand-in of the Bukkit API for the stand-in server: two dropped items merge.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;

public class ItemMergeEvent extends EntityEvent {
    private final Item target;
    public ItemMergeEvent(Item item, Item target) { super(item); this.target = target; }
    @Override public Item getEntity() { return (Item) entity; }
    public Item getTarget() { return target; }
}
