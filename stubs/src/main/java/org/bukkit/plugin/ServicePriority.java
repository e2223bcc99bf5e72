// Stand-in of the Bukkit API for the stand-in server: service provider priority.
package org.bukkit.plugin;

public enum ServicePriority { Normal }
