// Stand-in of the Bukkit API for the stand-in server: anything that exists in a world besides blocks.
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

/**
 * Declares only part of Bukkit's Entity methods and does not extend Metadatable or Nameable as
 * Bukkit's does.
 */
public interface Entity extends CommandSender, PersistentDataHolder {
    int getEntityId();
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    boolean isValid();
    boolean isDead();
    void remove();
    void setPersistent(boolean persistent);
    Set<String> getScoreboardTags();
    boolean addScoreboardTag(String tag);
    String getCustomName();
    void setCustomName(String name);
    void setCustomNameVisible(boolean visible);
    boolean hasGravity();
    void setGravity(boolean gravity);
    boolean isInvulnerable();
    void setInvulnerable(boolean invulnerable);
    void setSilent(boolean silent);
    void setVelocity(Vector velocity);
    void setFallDistance(float distance);
    int getFireTicks();
    List<Entity> getPassengers();
    boolean addPassenger(Entity passenger);
    boolean removePassenger(Entity passenger);
    boolean isVisibleByDefault();
    void setVisibleByDefault(boolean visible);
    double getHeight();
    double getWidth();
    CreatureSpawnEvent.SpawnReason getEntitySpawnReason();
}
