// Stand-in of the Bukkit API for the stand-in server: boss bar styles.
package org.bukkit.boss;

public enum BarStyle { SOLID, SEGMENTED_10 }
