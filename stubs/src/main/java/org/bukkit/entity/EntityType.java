// Stand-in of the Bukkit API for the stand-in server: entity kinds and the interface each spawns as.
package org.bukkit.entity;

import java.util.Locale;

/**
 * Classes here are broad, such as Monster for SPIDER, or null for TEXT_DISPLAY, LIGHTNING_BOLT and
 * EXPERIENCE_ORB, which isSpawnable then rejects, unlike Bukkit.
 */
public enum EntityType {
    ZOMBIE(Zombie.class), HUSK(Zombie.class), DROWNED(Zombie.class), ZOMBIE_VILLAGER(Zombie.class), ZOMBIFIED_PIGLIN(Zombie.class),
    SKELETON(AbstractSkeleton.class), STRAY(AbstractSkeleton.class), WITHER_SKELETON(AbstractSkeleton.class), BOGGED(AbstractSkeleton.class),
    PILLAGER(Illager.class), VINDICATOR(Illager.class), EVOKER(Illager.class), PIGLIN(PiglinAbstract.class), PIGLIN_BRUTE(PiglinAbstract.class),
    SPIDER(Monster.class), CAVE_SPIDER(Monster.class), CREEPER(Monster.class), BLAZE(Monster.class), ENDERMAN(Monster.class), WITCH(Monster.class),
    WARDEN(Monster.class), RAVAGER(Monster.class), SILVERFISH(Monster.class), PHANTOM(Mob.class), IRON_GOLEM(Mob.class), WOLF(Mob.class),
    COW(Mob.class), PIG(Mob.class), SHEEP(Mob.class), CHICKEN(Mob.class), VILLAGER(Mob.class),
    PLAYER(Player.class), ARMOR_STAND(ArmorStand.class), ITEM(Item.class), ITEM_DISPLAY(ItemDisplay.class), BLOCK_DISPLAY(BlockDisplay.class),
    TEXT_DISPLAY(null), INTERACTION(Interaction.class), ARROW(Projectile.class), FIREBALL(Projectile.class), SNOWBALL(Projectile.class),
    LIGHTNING_BOLT(null), EXPERIENCE_ORB(null), UNKNOWN(null);

    private final Class<? extends Entity> type;
    EntityType(Class<? extends Entity> type) { this.type = type; }
    public Class<? extends Entity> getEntityClass() { return type; }
    public boolean isAlive() { return type != null && LivingEntity.class.isAssignableFrom(type); }
    public boolean isSpawnable() { return type != null && this != PLAYER; }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
}
