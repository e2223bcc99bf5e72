// Stand-in of the Bukkit API for the stand-in server: an entity is hurt by another.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;
    public EntityDamageByEntityEvent(Entity damager, Entity damagee, double damage) { super(damagee, damage); this.damager = damager; }
    public Entity getDamager() { return damager; }
}
