// Stand-in of the WorldEdit API for the stand-in server: what kind of material a block type is.
package com.sk89q.worldedit.world.block;

public record BlockMaterial(boolean isAir) {}
