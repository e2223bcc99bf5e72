// Stand-in of the Bukkit API for the stand-in server: a square world border around a centre.
package org.bukkit;

public class WorldBorder {
    private double centerX, centerZ, size = 59_999_968;

    public boolean isInside(Location location) {
        double half = size / 2;
        return Math.abs(location.getX() - centerX) <= half && Math.abs(location.getZ() - centerZ) <= half;
    }
}
