// Stand-in of the Bukkit API for the stand-in server: a block that can be powered.
package org.bukkit.block.data;

public interface Powerable extends BlockData {
    void setPowered(boolean powered);
}
