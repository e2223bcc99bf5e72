// Stand-in of the WorldEdit API for the stand-in server: turns a block state's facing, rotation and axis with a transform (nearest quarter turn).
package com.sk89q.worldedit.extent.transform;

import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.math.transform.Transform;
import com.sk89q.worldedit.world.block.BlockState;
import java.util.List;
import java.util.Map;

public final class BlockTransformExtent {
    private static final List<String> HORIZONTAL = List.of("north", "east", "south", "west");

    public static BlockState transform(BlockState state, Transform transform) {
        Vector3 east = transform.apply(Vector3.at(1, 0, 0));
        // Reads only where east lands, as a quarter turn, so a mirror acts as a turn; WorldEdit's
        // version also handles flips.
        int quarter = (int) Math.floorMod(Math.round(Math.toDegrees(Math.atan2(east.z(), east.x())) / 90), 4);
        if (quarter == 0) return state;
        Map<String, String> properties = state.getStates();
        if (HORIZONTAL.contains(properties.getOrDefault("facing", "")))
            properties.put("facing", HORIZONTAL.get((HORIZONTAL.indexOf(properties.get("facing")) + quarter) % 4));
        if (properties.containsKey("rotation")) properties.put("rotation", String.valueOf((Integer.parseInt(properties.get("rotation")) + quarter * 4) % 16));
        if (quarter % 2 == 1 && properties.containsKey("axis") && !properties.get("axis").equals("y"))
            properties.put("axis", properties.get("axis").equals("x") ? "z" : "x");
        return new BlockState(state.getBlockType().id(), properties);
    }
}
