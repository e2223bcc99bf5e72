// Stand-in of the Bukkit API for the stand-in server: a display entity.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }
    Transformation getTransformation();
    void setTransformation(Transformation transformation);
    int getInterpolationDuration();
    void setInterpolationDuration(int ticks);
    int getInterpolationDelay();
    void setInterpolationDelay(int ticks);
    int getTeleportDuration();
    void setTeleportDuration(int ticks);
    Billboard getBillboard();
    void setBillboard(Billboard billboard);
    float getViewRange();
    void setViewRange(float range);
}
