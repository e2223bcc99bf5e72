// Stand-in of the Bukkit API for the stand-in server: a block that can hold water.
package org.bukkit.block.data;

public interface Waterlogged extends BlockData {
    void setWaterlogged(boolean waterlogged);
}
