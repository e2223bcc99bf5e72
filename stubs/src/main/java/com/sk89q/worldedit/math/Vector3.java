// Stand-in of the WorldEdit API for the stand-in server: a position with decimal coordinates.
package com.sk89q.worldedit.math;

public record Vector3(double x, double y, double z) {
    public static Vector3 at(double x, double y, double z) { return new Vector3(x, y, z); }
}
