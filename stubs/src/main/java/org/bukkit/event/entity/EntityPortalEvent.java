// Stand-in of the Bukkit API for the stand-in server: an entity uses a portal.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public class EntityPortalEvent extends EntityEvent {
    private final Location from;
    private Location to;
    public EntityPortalEvent(Entity entity, Location from, Location to) { super(entity); this.from = from; this.to = to; }
    public Location getFrom() { return from; }
    public Location getTo() { return to; }
    public void setTo(Location to) { this.to = to; }
}
