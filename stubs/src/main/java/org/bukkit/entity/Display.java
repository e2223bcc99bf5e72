// Stand-in of the Bukkit API for the stand-in server: a display entity.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    void setTransformation(Transformation transformation);
    void setInterpolationDuration(int ticks);
    void setTeleportDuration(int ticks);
}
