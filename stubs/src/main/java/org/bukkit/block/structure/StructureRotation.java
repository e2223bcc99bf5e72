// Stand-in of the Bukkit API for the stand-in server: quarter-turn rotations.
package org.bukkit.block.structure;

public enum StructureRotation { NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90 }
