// Stand-in of the Bukkit API for the stand-in server: a 16x16 column of a stand-in world.
package org.bukkit;

import java.util.List;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

/**
 * Chunk is a plain class here, built from a world and chunk coordinates, whereas Bukkit declares
 * it as an interface that the server implements.
 */
public class Chunk {
    private final World world;
    private final int x, z;

    public Chunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }
    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean isLoaded() { return world.isChunkLoaded(x, z); }
    public boolean contains(Location l) { return l.getWorld() == world && l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z; }
    public Entity[] getEntities() {
        List<Entity> inside = world.getEntities().stream().filter(e -> contains(e.getLocation())).toList();
        return inside.toArray(new Entity[0]);
    }
    public BlockState[] getTileEntities() { return standin.Tile.statesIn(this).toArray(new BlockState[0]); }
    @Override public boolean equals(Object o) { return o instanceof Chunk c && c.world == world && c.x == x && c.z == z; }
    @Override public int hashCode() { return java.util.Objects.hash(world.getName(), x, z); }
    @Override public String toString() { return "Chunk{" + world.getName() + "," + x + "," + z + "}"; }
}
