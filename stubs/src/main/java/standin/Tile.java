// Stand-in server: the live data of tile blocks (inventory, plug-in data, name) and the block state snapshots over them.
package standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.*;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;

public final class Tile {
    final Block block;
    final Inventory inventory;
    PersistentDataContainer data = new PersistentDataContainer();
    String customName;

    public Tile(Block block) {
        this.block = block;
        Material type = block.getType();
        this.inventory = isContainer(type) ? new Inventory(containerSize(type), () -> state(block) instanceof Container c ? c : null,
                Tile.title(type), block.getLocation()) : null;
    }
    public Block block() { return block; }

    public static boolean isContainer(Material m) {
        String n = m.name();
        return n.equals("CHEST") || n.equals("TRAPPED_CHEST") || n.equals("BARREL") || n.contains("SHULKER_BOX") || n.equals("HOPPER")
                || n.equals("DROPPER") || n.equals("DISPENSER") || n.equals("FURNACE") || n.equals("BLAST_FURNACE") || n.equals("SMOKER") || n.equals("BREWING_STAND");
    }
    /**
     * SCULK_VEIN counts as a tile here, and comparators, daylight detectors, beehives and command
     * blocks do not, which is the reverse of Bukkit, where only the latter have tile states.
     */
    public static boolean isTile(Material m) {
        String n = m.name();
        return isContainer(m) || n.equals("BEACON") || n.equals("ENDER_CHEST") || n.endsWith("_SIGN") || n.endsWith("_BANNER") || n.equals("SPAWNER")
                || n.endsWith("_SKULL") || n.endsWith("_HEAD") || n.equals("BELL") || n.endsWith("CAMPFIRE") || n.equals("LECTERN") || n.equals("CONDUIT")
                || n.equals("END_GATEWAY") || n.equals("JUKEBOX") || n.equals("ENCHANTING_TABLE") || n.equals("DECORATED_POT") || n.equals("VAULT")
                || n.equals("TRIAL_SPAWNER") || n.equals("CRAFTER") || n.startsWith("SCULK_") || n.equals("CHISELED_BOOKSHELF") || n.equals("END_PORTAL");
    }
    static int containerSize(Material m) {
        String n = m.name();
        return n.equals("HOPPER") || n.equals("BREWING_STAND") ? 5 : n.equals("DROPPER") || n.equals("DISPENSER") ? 9 : n.endsWith("FURNACE") || n.equals("SMOKER") ? 3 : 27;
    }
    /**
     * Hoppers, furnaces, blast furnaces, smokers, droppers, dispensers and brewing stands all get
     * the title "Chest" here, whereas Bukkit's inventory types give each its own default title.
     */
    static String title(Material m) { return m.name().contains("SHULKER_BOX") ? "Shulker Box" : m == Material.BARREL ? "Barrel" : "Chest"; }

    public static BlockState state(Block block) {
        World world = block.getWorld();
        Tile tile = world.tile(block.getX(), block.getY(), block.getZ());
        BlockData data = block.getBlockData();
        return make(block, tile, data.getMaterial(), data);
    }
    public static Container unplaced(Material material) { return (Container) make(null, null, material, material.createBlockData()); }
    /**
     * Only shulker boxes and beacons get their Bukkit subtype here; chests, furnaces, signs,
     * banners and the other tiles do not implement Chest, Furnace, Sign or Banner, so instanceof
     * checks on those interfaces fail, unlike on Bukkit.
     */
    private static BlockState make(Block block, Tile tile, Material type, BlockData data) {
        if (type.name().contains("SHULKER_BOX")) return new Shulker(block, tile, data);
        if (isContainer(type)) return new ContainerState(block, tile, data);
        if (type == Material.BEACON) return new BeaconState(block, tile, data);
        if (isTile(type)) return new TileImpl(block, tile, data);
        return new StateImpl(block, data);
    }
    public static List<BlockState> statesIn(Chunk chunk) {
        List<BlockState> states = new ArrayList<>();
        for (Tile tile : chunk.getWorld().tiles()) if (tile.block.getX() >> 4 == chunk.getX() && tile.block.getZ() >> 4 == chunk.getZ()) states.add(state(tile.block));
        return states;
    }

    public static class StateImpl implements BlockState {
        final Block block;
        BlockData data;
        StateImpl(Block block, BlockData data) { this.block = block; this.data = data.clone(); }
        public Block getBlock() { if (block == null) throw new IllegalStateException("This BlockState has not been placed!"); return block; }
        public Material getType() { return data.getMaterial(); }
        public BlockData getBlockData() { return data.clone(); }
        public World getWorld() { return getBlock().getWorld(); }
        public int getX() { return getBlock().getX(); }
        public int getY() { return getBlock().getY(); }
        public int getZ() { return getBlock().getZ(); }
        public boolean update() { return update(false, true); }
        public boolean update(boolean force, boolean applyPhysics) {
            if (block == null) return true;
            if (block.getType() != data.getMaterial() && !force) return false;
            block.setBlockData(data, applyPhysics);
            apply(block.getWorld().tile(block.getX(), block.getY(), block.getZ()));
            return true;
        }
        void apply(Tile tile) {}
    }

    public static class TileImpl extends StateImpl implements TileState {
        final Tile tile;
        final PersistentDataContainer data;
        String customName;
        TileImpl(Block block, Tile tile, BlockData blockData) {
            super(block, blockData);
            this.tile = tile;
            this.data = tile == null ? new PersistentDataContainer() : tile.data.copy();
            this.customName = tile == null ? null : tile.customName;
        }
        public PersistentDataContainer getPersistentDataContainer() { return data; }
        @Override void apply(Tile target) { if (target != null) { target.data = data.copy(); target.customName = customName; } }
    }

    public static class ContainerState extends TileImpl implements Container {
        private final Inventory own;
        ContainerState(Block block, Tile tile, BlockData blockData) {
            super(block, tile, blockData);
            own = tile == null ? new Inventory(containerSize(blockData.getMaterial()), () -> this, title(blockData.getMaterial()), null) : null;
        }
        public Inventory getInventory() { return tile != null ? tile.inventory : own; }
        public String getCustomName() { return customName; }
    }
    public static class Shulker extends ContainerState implements ShulkerBox { Shulker(Block b, Tile t, BlockData d) { super(b, t, d); } }
    public static class BeaconState extends TileImpl implements Beacon { BeaconState(Block b, Tile t, BlockData d) { super(b, t, d); } }
}
