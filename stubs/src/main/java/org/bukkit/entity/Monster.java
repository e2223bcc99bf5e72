// Stand-in of the Bukkit API for the stand-in server: a hostile mob.
package org.bukkit.entity;

public interface Monster extends Mob {}
