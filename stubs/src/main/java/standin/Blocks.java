// Stand-in server: block data of the stand-in world (the property sets the plug-in reads), and parsing of block data strings.
package standin;

import java.util.*;
import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.*;
import org.bukkit.block.data.type.Lantern;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.block.structure.StructureRotation;

public final class Blocks {
    private static final List<BlockFace> HORIZONTAL = List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);
    private static final List<BlockFace> ROTATIONS = List.of(BlockFace.SOUTH, BlockFace.SOUTH_WEST, BlockFace.WEST, BlockFace.NORTH_WEST,
            BlockFace.NORTH, BlockFace.NORTH_EAST, BlockFace.EAST, BlockFace.SOUTH_EAST);

    /**
     * Any material gets data here, even a non-block one; the server's createBlockData(Material)
     * rejects non-blocks.
     */
    public static BlockData createData(Material m) {
        String n = m.name();
        if (n.endsWith("_STAIRS")) return new StairsData(m, "facing=north", "half=bottom", "shape=straight", "waterlogged=false");
        if (n.endsWith("_LOG") || n.endsWith("_WOOD") || n.endsWith("_STEM") || n.endsWith("_HYPHAE") || n.endsWith("BASALT")
                || n.endsWith("_PILLAR") || n.equals("HAY_BLOCK") || n.equals("BONE_BLOCK") || n.equals("BAMBOO_BLOCK")) return new OrientableData(m, "axis=y");
        if (n.equals("CHAIN")) return new OrientableData(m, "axis=y", "waterlogged=false");
        if (n.endsWith("_TRAPDOOR")) return new DoorData(m, "facing=north", "half=bottom", "open=false", "powered=false", "waterlogged=false");
        if (n.endsWith("_DOOR")) return new DoorData(m, "facing=north", "half=lower", "hinge=left", "open=false", "powered=false");
        if (n.endsWith("_FENCE_GATE")) return new GateData(m, "facing=north", "in_wall=false", "open=false", "powered=false");
        if (n.endsWith("LANTERN") && !n.equals("SEA_LANTERN") && !n.equals("JACK_O_LANTERN")) return new LanternData(m, "hanging=false", "waterlogged=false");
        if ((n.endsWith("_SIGN") && !n.endsWith("_WALL_SIGN")) || n.endsWith("_BANNER") || n.endsWith("_SKULL") || n.endsWith("_HEAD"))
            return new RotatableData(m, "rotation=0");
        if (n.equals("CHEST") || n.equals("TRAPPED_CHEST")) return new ChestData(m, "facing=north", "type=single", "waterlogged=false");
        if (n.equals("ENDER_CHEST") || n.endsWith("_WALL_SIGN") || n.equals("LADDER")) return new ChestData(m, "facing=north", "waterlogged=false");
        if (n.equals("BARREL")) return new BarrelData(m, "facing=north", "open=false");
        if (n.endsWith("_BUTTON") || n.equals("LEVER")) return new SwitchData(m, "face=wall", "facing=north", "powered=false");
        if (n.endsWith("PRESSURE_PLATE")) return new PoweredData(m, "powered=false");
        if (n.equals("HOPPER")) return new DirectionalData(m, "enabled=true", "facing=down");
        if (n.contains("SHULKER_BOX") || n.equals("END_ROD") || n.equals("LIGHTNING_ROD")) return new DirectionalData(m, "facing=up");
        if (n.equals("DISPENSER") || n.equals("DROPPER")) return new DirectionalData(m, "facing=north", "triggered=false");
        if (n.equals("OBSERVER")) return new SwitchData(m, "facing=north", "powered=false");
        // Furnaces, blast furnaces and smokers here, and campfires below, are not Lightable,
        // though the server's data for them is.
        if (n.equals("FURNACE") || n.equals("BLAST_FURNACE") || n.equals("SMOKER")) return new DirectionalData(m, "facing=north", "lit=false");
        if (n.endsWith("CAMPFIRE")) return new ChestData(m, "facing=north", "lit=true", "signal_fire=false", "waterlogged=false");
        if (n.equals("CARVED_PUMPKIN") || n.equals("JACK_O_LANTERN") || n.endsWith("GLAZED_TERRACOTTA") || n.equals("ANVIL") || n.equals("LOOM")
                || n.equals("STONECUTTER") || n.equals("LECTERN") || n.equals("PISTON") || n.equals("STICKY_PISTON") || n.endsWith("_BED")) return new DirectionalData(m, "facing=north");
        if (n.endsWith("_SLAB")) return new WaterloggedData(m, "type=bottom", "waterlogged=false");
        // Fences, walls and panes keep only waterlogged here; on the server they also carry their
        // side connection states.
        if (n.endsWith("_FENCE") || n.endsWith("_WALL") || n.endsWith("_PANE") || n.equals("IRON_BARS") || n.equals("SCAFFOLDING")) return new WaterloggedData(m, "waterlogged=false");
        // Every other block has no states in this stub, even where the server gives it some.
        return new BlockDataImpl(m);
    }

    /** Parses "minecraft:name[key=value,...]", as the server's createBlockData(String) does. */
    public static BlockData parse(String text) {
        String name = text, props = "";
        int bracket = text.indexOf('[');
        if (bracket >= 0) {
            if (!text.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + text);
            name = text.substring(0, bracket); props = text.substring(bracket + 1, text.length() - 1);
        }
        Material material = Material.matchMaterial(name);
        if (material == null || !material.isBlock()) throw new IllegalArgumentException("Could not parse data: " + text);
        BlockDataImpl data = (BlockDataImpl) createData(material);
        // Only the keys are checked here, so any value is taken; the server rejects a value a
        // state does not allow.
        if (!props.isBlank()) for (String pair : props.split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length != 2 || !data.props.containsKey(kv[0].trim())) throw new IllegalArgumentException("Could not parse data: " + text);
            data.props.put(kv[0].trim(), kv[1].trim());
        }
        return data;
    }

    public static class BlockDataImpl implements BlockData {
        private final Material material;
        final TreeMap<String, String> props = new TreeMap<>();

        BlockDataImpl(Material material, String... defaults) {
            this.material = material;
            for (String d : defaults) { String[] kv = d.split("="); props.put(kv[0], kv[1]); }
        }
        public Material getMaterial() { return material; }
        public String getAsString() {
            StringJoiner joiner = new StringJoiner(",", "[", "]").setEmptyValue("");
            props.forEach((k, v) -> joiner.add(k + "=" + v));
            return material.getKey() + joiner.toString();
        }
        /**
         * Compares every state here; Bukkit's matches checks only the states a parsed string
         * named, and parse here fills the rest with defaults, so a parsed "[facing=east]" fails to
         * match east-facing stairs that differ in another state.
         */
        public boolean matches(BlockData other) { return other != null && getAsString().equals(other.getAsString()); }
        public BlockDataImpl clone() {
            BlockDataImpl copy = (BlockDataImpl) createData(material);
            copy.props.clear(); copy.props.putAll(props);
            return copy;
        }
        public void rotate(StructureRotation rotation) {
            int quarter = rotation.ordinal() == 3 ? 3 : rotation.ordinal();
            String facing = props.get("facing");
            if (facing != null && HORIZONTAL.contains(BlockFace.valueOf(facing.toUpperCase(Locale.ROOT))))
                props.put("facing", HORIZONTAL.get((HORIZONTAL.indexOf(BlockFace.valueOf(facing.toUpperCase(Locale.ROOT))) + quarter) % 4).name().toLowerCase(Locale.ROOT));
            if (props.containsKey("rotation")) props.put("rotation", String.valueOf((Integer.parseInt(props.get("rotation")) + quarter * 4) % 16));
            if (props.containsKey("axis") && quarter % 2 == 1 && !props.get("axis").equals("y")) props.put("axis", props.get("axis").equals("x") ? "z" : "x");
        }
        public void setFacing(BlockFace facing) {
            if (!getFaces().contains(facing)) throw new IllegalArgumentException("Invalid face " + facing + " for " + material);
            props.put("facing", facing.name().toLowerCase(Locale.ROOT));
        }
        public Set<BlockFace> getFaces() {
            String n = material.name();
            if (n.equals("HOPPER")) return Set.of(BlockFace.DOWN, BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);
            if (n.contains("SHULKER_BOX") || n.endsWith("_ROD") || n.equals("BARREL") || n.equals("OBSERVER") || n.equals("DISPENSER") || n.equals("DROPPER") || n.endsWith("PISTON"))
                return Set.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN);
            return new HashSet<>(HORIZONTAL);
        }
        public void setHalf(Bisected.Half half) {
            boolean door = props.get("half").equals("upper") || props.get("half").equals("lower");
            props.put("half", half == Bisected.Half.TOP ? (door ? "upper" : "top") : (door ? "lower" : "bottom"));
        }
        public void setShape(Stairs.Shape shape) { props.put("shape", shape.name().toLowerCase(Locale.ROOT)); }
        public void setAxis(Axis axis) { props.put("axis", axis.name().toLowerCase(Locale.ROOT)); }
        public Set<Axis> getAxes() { return EnumSet.allOf(Axis.class); }
        public void setRotation(BlockFace rotation) {
            // Only eight of the sixteen compass faces are accepted here, each giving an even
            // rotation; Rotatable on the server also takes faces such as NORTH_NORTH_EAST for odd
            // values.
            if (!ROTATIONS.contains(rotation)) throw new IllegalArgumentException("Invalid rotation " + rotation);
            props.put("rotation", String.valueOf(ROTATIONS.indexOf(rotation) * 2));
        }
        public void setOpen(boolean open) { props.put("open", String.valueOf(open)); }
        public void setPowered(boolean powered) { props.put("powered", String.valueOf(powered)); }
        public void setWaterlogged(boolean waterlogged) { props.put("waterlogged", String.valueOf(waterlogged)); }
        public void setHanging(boolean hanging) { props.put("hanging", String.valueOf(hanging)); }
        @Override public boolean equals(Object o) { return o instanceof BlockData d && matches(d); }
        @Override public int hashCode() { return getAsString().hashCode(); }
        @Override public String toString() { return "BlockData{" + getAsString() + "}"; }
    }

    public static class DirectionalData extends BlockDataImpl implements Directional { DirectionalData(Material m, String... d) { super(m, d); } }
    public static class ChestData extends BlockDataImpl implements Directional, Waterlogged { ChestData(Material m, String... d) { super(m, d); } }
    public static class BarrelData extends BlockDataImpl implements Directional, Openable { BarrelData(Material m, String... d) { super(m, d); } }
    public static class SwitchData extends BlockDataImpl implements Directional, Powerable { SwitchData(Material m, String... d) { super(m, d); } }
    public static class PoweredData extends BlockDataImpl implements Powerable { PoweredData(Material m, String... d) { super(m, d); } }
    public static class WaterloggedData extends BlockDataImpl implements Waterlogged { WaterloggedData(Material m, String... d) { super(m, d); } }
    public static class StairsData extends BlockDataImpl implements Stairs { StairsData(Material m, String... d) { super(m, d); } }
    public static class OrientableData extends BlockDataImpl implements Orientable { OrientableData(Material m, String... d) { super(m, d); } }
    public static class DoorData extends BlockDataImpl implements Directional, Bisected, Openable, Powerable { DoorData(Material m, String... d) { super(m, d); } }
    public static class GateData extends BlockDataImpl implements Directional, Openable, Powerable { GateData(Material m, String... d) { super(m, d); } }
    public static class LanternData extends BlockDataImpl implements Lantern { LanternData(Material m, String... d) { super(m, d); } }
    public static class RotatableData extends BlockDataImpl implements Rotatable { RotatableData(Material m, String... d) { super(m, d); } }
}
