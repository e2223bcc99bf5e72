// Stand-in of the Bukkit API for the stand-in server: living entity attributes.
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH, MOVEMENT_SPEED, ATTACK_DAMAGE, ARMOR, KNOCKBACK_RESISTANCE, FOLLOW_RANGE, SCALE }
