// Stand-in of the Bukkit API for the stand-in server: boss bar colours.
package org.bukkit.boss;

public enum BarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
