// Stand-in of the Bukkit API for the stand-in server: a projectile and who shot it.
package org.bukkit.entity;

public interface Projectile extends Entity {
    Object getShooter();
}
