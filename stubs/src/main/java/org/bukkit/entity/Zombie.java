// Stand-in of the Bukkit API for the stand-in server: zombies (and husks, drowned, zombified piglins).
package org.bukkit.entity;

public interface Zombie extends Monster {
    void setShouldBurnInDay(boolean burn);
}
