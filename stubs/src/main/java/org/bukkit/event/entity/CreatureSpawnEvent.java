// Stand-in of the Bukkit API for the stand-in server: a living entity spawns.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntityEvent {
    public enum SpawnReason { NATURAL, SPAWNER_EGG, COMMAND, CUSTOM, DEFAULT }
    private final SpawnReason reason;
    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) { super(entity); this.reason = reason; }
    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public SpawnReason getSpawnReason() { return reason; }
    public Location getLocation() { return entity.getLocation(); }
}
