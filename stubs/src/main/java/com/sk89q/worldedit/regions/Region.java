// Stand-in of the WorldEdit API for the stand-in server: a cuboid of block positions between two corners.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public record Region(BlockVector3 min, BlockVector3 max) implements Iterable<BlockVector3> {
    public long getVolume() { return (long) (max.x() - min.x() + 1) * (max.y() - min.y() + 1) * (max.z() - min.z() + 1); }

    public Iterator<BlockVector3> iterator() {
        List<BlockVector3> positions = new ArrayList<>();
        for (int y = min.y(); y <= max.y(); y++) for (int z = min.z(); z <= max.z(); z++) for (int x = min.x(); x <= max.x(); x++)
            positions.add(BlockVector3.at(x, y, z));
        return positions.iterator();
    }
}
