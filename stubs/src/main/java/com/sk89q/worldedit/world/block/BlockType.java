// Stand-in of the WorldEdit API for the stand-in server: a block type by its id, e.g. "minecraft:stone".
package com.sk89q.worldedit.world.block;

import java.util.Set;

public record BlockType(String id) {
    public BlockMaterial getMaterial() { return new BlockMaterial(Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air").contains(id)); }
}
