// Stand-in of the Bukkit API for the stand-in server: block axes.
package org.bukkit;

public enum Axis { X, Y, Z }
