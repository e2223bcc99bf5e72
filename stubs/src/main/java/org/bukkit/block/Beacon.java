// Stand-in of the Bukkit API for the stand-in server: a beacon block.
package org.bukkit.block;

public interface Beacon extends TileState {}
