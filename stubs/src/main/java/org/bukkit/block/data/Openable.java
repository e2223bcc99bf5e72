// Stand-in of the Bukkit API for the stand-in server: a block that opens.
package org.bukkit.block.data;

public interface Openable extends BlockData {
    void setOpen(boolean open);
}
