// Stand-in of the Bukkit API for the stand-in server: skeleton kinds.
package org.bukkit.entity;

public interface AbstractSkeleton extends Monster {
    void setShouldBurnInDay(boolean burn);
}
