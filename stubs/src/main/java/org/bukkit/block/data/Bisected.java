// Stand-in of the Bukkit API for the stand-in server: a block with an upper and lower half.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    enum Half { TOP, BOTTOM }
    void setHalf(Half half);
}
