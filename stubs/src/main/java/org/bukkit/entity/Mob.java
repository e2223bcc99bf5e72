// Stand-in of the Bukkit API for the stand-in server: a living entity that can target another.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
    LivingEntity getTarget();
    void setTarget(LivingEntity target);
}
