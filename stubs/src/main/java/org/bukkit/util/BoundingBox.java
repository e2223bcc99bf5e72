// Stand-in of the Bukkit API for the stand-in server: an axis-aligned box.
package org.bukkit.util;

public class BoundingBox {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }
    public static BoundingBox of(org.bukkit.Location a, org.bukkit.Location b) { return new BoundingBox(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ()); }
    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
    public double getWidthX() { return maxX - minX; }
    public double getWidthZ() { return maxZ - minZ; }
    public double getHeight() { return maxY - minY; }
    public double getVolume() { return getWidthX() * getHeight() * getWidthZ(); }
    public boolean contains(double x, double y, double z) { return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ; }
    public boolean contains(Vector v) { return contains(v.getX(), v.getY(), v.getZ()); }
    public boolean overlaps(BoundingBox o) { return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ; }
    public BoundingBox expand(double d) { minX -= d; minY -= d; minZ -= d; maxX += d; maxY += d; maxZ += d; return this; }
}
