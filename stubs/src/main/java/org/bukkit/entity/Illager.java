// Stand-in of the Bukkit API for the stand-in server: illagers.
package org.bukkit.entity;

public interface Illager extends Monster {}
