// Stand-in of the Bukkit API for the stand-in server: a dropped item despawns.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;

public class ItemDespawnEvent extends EntityEvent {
    public ItemDespawnEvent(Item item) { super(item); }
    @Override public Item getEntity() { return (Item) entity; }
}
