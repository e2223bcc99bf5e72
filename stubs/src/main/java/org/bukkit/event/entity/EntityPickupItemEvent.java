// Stand-in of the Bukkit API for the stand-in server: a living entity picks up an item.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;

public class EntityPickupItemEvent extends EntityEvent {
    private final Item item;
    private final int remaining;
    public EntityPickupItemEvent(LivingEntity entity, Item item, int remaining) { super(entity); this.item = item; this.remaining = remaining; }
    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public Item getItem() { return item; }
    public int getRemaining() { return remaining; }
}
