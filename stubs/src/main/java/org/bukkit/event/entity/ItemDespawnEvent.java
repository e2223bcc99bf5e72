// Stand-in of the Bukkit API for the stand-in server: a dropped item despawns.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Item;

public class ItemDespawnEvent extends EntityEvent {
    private final Location location;
    public ItemDespawnEvent(Item item, Location location) { super(item); this.location = location; }
    @Override public Item getEntity() { return (Item) entity; }
    public Location getLocation() { return location; }
}
