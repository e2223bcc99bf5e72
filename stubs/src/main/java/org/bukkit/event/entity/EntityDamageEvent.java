// Stand-in of the Bukkit API for the stand-in server: an entity takes damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageEvent extends EntityEvent {
    private double damage;
    public EntityDamageEvent(Entity entity, double damage) { super(entity); this.damage = damage; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
    public double getFinalDamage() { return damage; }
}
