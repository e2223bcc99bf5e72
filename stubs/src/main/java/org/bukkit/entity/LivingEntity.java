// Stand-in of the Bukkit API for the stand-in server: an entity with health, attributes, equipment and effects.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.Attribute;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;

/**
 * Extends only Entity, unlike Bukkit, where LivingEntity extends Attributable, Damageable and
 * ProjectileSource instead.
 */
public interface LivingEntity extends Entity {
    double getHealth();
    void setHealth(double health);
    double getMaxHealth();
    AttributeInstance getAttribute(Attribute attribute);
    void damage(double amount, Entity source);
    Player getKiller();
    EntityEquipment getEquipment();
    boolean addPotionEffect(PotionEffect effect);
    PotionEffect getPotionEffect(PotionEffectType type);
    boolean hasPotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    boolean hasAI();
    void setAI(boolean ai);
    void setRemoveWhenFarAway(boolean remove);
    boolean isInvisible();
    void setInvisible(boolean invisible);
    boolean wouldCollideUsing(BoundingBox box);
}
