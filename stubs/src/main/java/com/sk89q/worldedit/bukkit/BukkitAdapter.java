// Stand-in of the WorldEdit API for the stand-in server: conversions to and from the stand-in server's types.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockState;
import org.bukkit.Bukkit;
import org.bukkit.block.data.BlockData;

public final class BukkitAdapter {
    public static World adapt(org.bukkit.World world) { return new World(world); }
    public static BlockData adapt(BlockState state) { return Bukkit.createBlockData(state.getAsString()); }
}
