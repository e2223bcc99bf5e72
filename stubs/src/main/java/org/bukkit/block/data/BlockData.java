// Stand-in of the Bukkit API for the stand-in server: a block type with its properties.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();
    String getAsString();
    BlockData clone();
    void rotate(org.bukkit.block.structure.StructureRotation rotation);
}
