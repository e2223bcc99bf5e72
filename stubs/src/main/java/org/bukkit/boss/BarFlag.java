// Stand-in of the Bukkit API for the stand-in server: boss bar flags.
package org.bukkit.boss;

public enum BarFlag {}
