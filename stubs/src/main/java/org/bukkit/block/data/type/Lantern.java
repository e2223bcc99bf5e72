// Stand-in of the Bukkit API for the stand-in server: a lantern block.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

public interface Lantern extends Waterlogged {
    void setHanging(boolean hanging);
}
