// Stand-in of the Bukkit API for the stand-in server: listener order.
package org.bukkit.event;

public enum EventPriority { LOWEST, NORMAL, HIGH, HIGHEST, MONITOR }
