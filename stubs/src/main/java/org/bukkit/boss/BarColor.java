// Stand-in of the Bukkit API for the stand-in server: boss bar colours.
package org.bukkit.boss;

public enum BarColor { BLUE, RED, YELLOW, PURPLE }
