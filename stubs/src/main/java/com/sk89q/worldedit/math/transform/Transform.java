// Stand-in of the WorldEdit API for the stand-in server: a transform of positions.
package com.sk89q.worldedit.math.transform;

import com.sk89q.worldedit.math.Vector3;

public interface Transform {
    Vector3 apply(Vector3 vector);
}
