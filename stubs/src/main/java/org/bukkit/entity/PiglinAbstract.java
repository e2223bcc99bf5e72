// Stand-in of the Bukkit API for the stand-in server: piglins.
package org.bukkit.entity;

public interface PiglinAbstract extends Monster {
}
