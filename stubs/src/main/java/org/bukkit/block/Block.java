// Stand-in of the Bukkit API for the stand-in server: a block position in a stand-in world.
package org.bukkit.block;

import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }
    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.blockData(x, y, z).getMaterial(); }
    public BlockData getBlockData() { return world.blockData(x, y, z).clone(); }
    public void setType(Material type) { setType(type, true); }
    /**
     * applyPhysics is ignored here and in setBlockData below, so no neighbour updates happen; the
     * server runs block physics when it is true.
     */
    public void setType(Material type, boolean applyPhysics) { world.setBlockData(x, y, z, type.createBlockData()); }
    public void setBlockData(BlockData data, boolean applyPhysics) { world.setBlockData(x, y, z, data); }
    public BlockState getState() { return standin.Tile.state(this); }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }
    public Block getRelative(BlockFace face, int distance) { return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance); }
    public boolean isEmpty() { return getType().isAir(); }
    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    public boolean isPassable() { return !getType().isSolid(); }
    @Override public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
    @Override public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}"; }
}
