// Stand-in of the Bukkit API for the stand-in server: an entity uses a portal.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityPortalEvent extends EntityEvent {
    public EntityPortalEvent(Entity entity) { super(entity); }
}
