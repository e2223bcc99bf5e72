// Stand-in of the Bukkit API for the stand-in server: a block along an axis.
package org.bukkit.block.data;

import java.util.Set;
import org.bukkit.Axis;

public interface Orientable extends BlockData {
    void setAxis(Axis axis);
    Set<Axis> getAxes();
}
