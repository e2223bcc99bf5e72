// Stand-in of the Bukkit API for the stand-in server: an entity catches fire.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityCombustEvent extends EntityEvent {
    private float duration;
    public EntityCombustEvent(Entity entity, float duration) { super(entity); this.duration = duration; }
    public float getDuration() { return duration; }
}
