// Stand-in of the WorldEdit API for the stand-in server: a linear 3x3 transform (rotations about Y, angles in degrees).
package com.sk89q.worldedit.math.transform;

import com.sk89q.worldedit.math.Vector3;

public class AffineTransform implements Transform {
    private final double[] m;

    public AffineTransform() { this(new double[] {1, 0, 0, 0, 1, 0, 0, 0, 1}); }
    private AffineTransform(double[] m) { this.m = m; }

    public AffineTransform rotateY(double theta) {
        double c = Math.cos(Math.toRadians(theta)), s = Math.sin(Math.toRadians(theta));
        double[] r = {c, 0, s, 0, 1, 0, -s, 0, c}, p = new double[9];
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) for (int k = 0; k < 3; k++) p[i * 3 + j] += r[i * 3 + k] * m[k * 3 + j];
        return new AffineTransform(p);
    }

    public Vector3 apply(Vector3 v) {
        return Vector3.at(m[0] * v.x() + m[1] * v.y() + m[2] * v.z(), m[3] * v.x() + m[4] * v.y() + m[5] * v.z(), m[6] * v.x() + m[7] * v.y() + m[8] * v.z());
    }
}
