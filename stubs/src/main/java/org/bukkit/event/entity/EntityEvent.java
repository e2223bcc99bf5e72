// Stand-in of the Bukkit API for the stand-in server: an event about an entity.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public abstract class EntityEvent extends CancellableEvent {
    protected final Entity entity;
    protected EntityEvent(Entity entity) { this.entity = entity; }
    public Entity getEntity() { return entity; }
}
