/*
 * Reads airdrop structure definitions from the plugin config, or from landmark definitions when
 * the config lacks one, then places them in a world and later removes them. loadStructure parses
 * one config section into an immutable-looking StructureDefinition, and placeStructure reloads
 * that definition on every call, checks the landmark site and dispatches by type. Built-in
 * placement computes rotated positions and rotated block data, checks protection and
 * replaceability, snapshots the original blocks, opens a terrain recovery plan and only then
 * writes blocks. Schematic placement hands the paste to the WorldEdit provider. removeStructure
 * undoes a PlacedStructure by replaying its recovery plan when there is one, otherwise by
 * restoring its snapshots.
 */
package com.Cydetec.airdrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Axis;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.type.Lantern;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

public class StructureManager {

    private final JavaPlugin plugin;
    /**
     * Stays null when no plugin named WorldEdit is loaded; schematic placement and availability
     * checks test for null before using it.
     */
    private WorldEditStructureProvider worldEditStructureProvider;

    /**
     * BUILT_IN structures come from the block list and container in config; SCHEMATIC structures
     * are pasted from a file in the structures folder through WorldEdit.
     */
    public enum StructureType {
        BUILT_IN,
        SCHEMATIC
    }

    /**
     * Creates the structures folder if needed and looks up WorldEdit once, so a WorldEdit plugin
     * loaded later is not picked up by this instance.
     */
    public StructureManager(JavaPlugin plugin) {
        this.plugin = plugin;

        File structureFolder = ContentFiles.file(plugin, "structures");
        // The README is copied only when the folder exists or was just created and no README is
        // present; saveResource with false never overwrites a file.
        if (!structureFolder.exists() && !structureFolder.mkdirs()) plugin.getLogger().warning("Could not create structures folder."); else if (!new File(structureFolder, "README.txt").exists()) plugin.saveResource("structures/README.txt", false);

        if (plugin.getServer().getPluginManager().getPlugin("WorldEdit") != null) {
            this.worldEditStructureProvider = new WorldEditStructureProvider(plugin);
        } else {
            this.worldEditStructureProvider = null;
            plugin.getLogger().info("WorldEdit not detected. Schematic structures are disabled, but built-in structures remain available.");
        }
    }

    /**
     * One block as an offset from the placement origin plus optional state values; a null field
     * means the block keeps that property's default state.
     */
    public static class StructureBlock {
        private final int x;
        private final int y;
        private final int z;
        private final Material material;
        /**
         * facing and rotation are parsed as BlockFace names, while half, shape and axis are parsed
         * as enum names after upper-casing.
         */
        private final String facing;
        private final String half;
        private final String shape;
        private final String axis;
        private final String rotation;
        /**
         * Boxed Booleans so that null can mean unset, distinct from an explicit false.
         */
        private final Boolean hanging;
        private final Boolean waterlogged;
        private final Boolean open;
        private final Boolean powered;

        public StructureBlock(int x, int y, int z, Material material, String facing, String half, String shape, String axis, String rotation, Boolean hanging, Boolean waterlogged, Boolean open, Boolean powered) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.material = material;
            this.facing = facing;
            this.half = half;
            this.shape = shape;
            this.axis = axis;
            this.rotation = rotation;
            this.hanging = hanging;
            this.waterlogged = waterlogged;
            this.open = open;
            this.powered = powered;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getZ() {
            return z;
        }

        public Material getMaterial() {
            return material;
        }

        public String getFacing() {
            return facing;
        }

        public String getHalf() {
            return half;
        }

        public String getShape() {
            return shape;
        }

        public String getAxis() {
            return axis;
        }

        public String getRotation() {
            return rotation;
        }

        public Boolean getHanging() {
            return hanging;
        }

        public Boolean getWaterlogged() {
            return waterlogged;
        }

        public Boolean getOpen() {
            return open;
        }

        public Boolean getPowered() {
            return powered;
        }
    }

    /**
     * A container offset whose type loadContainer restricts to CHEST or BARREL.
     */
    public static class StructureContainer {
        private final int x;
        private final int y;
        private final int z;
        private final Material type; // CHEST or BARREL

        public StructureContainer(int x, int y, int z, Material type) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.type = type;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getZ() {
            return z;
        }

        public Material getType() {
            return type;
        }
    }

    /**
     * The parsed form of one structure; loadStructure guarantees rotation is one of 0, 90, 180,
     * 270 or RANDOM before building it.
     */
    public static class StructureDefinition {
        private final String name;
        private final boolean enabled;
        private final StructureType type;
        private final String schematicFile;
        private final String rotation; // 0, 90, 180, 270, RANDOM
        private final List<StructureBlock> blocks;
        private final StructureContainer container;

        public StructureDefinition(String name, boolean enabled, StructureType type, String schematicFile, String rotation, List<StructureBlock> blocks, StructureContainer container) {
            this.name = name;
            this.enabled = enabled;
            this.type = type;
            this.schematicFile = schematicFile;
            this.rotation = rotation;
            this.blocks = blocks;
            this.container = container;
        }

        public String getName() {
            return name;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public StructureType getType() {
            return type;
        }

        public String getSchematicFile() {
            return schematicFile;
        }

        public String getRotation() {
            return rotation;
        }

        public List<StructureBlock> getBlocks() {
            return Collections.unmodifiableList(blocks);
        }

        public StructureContainer getContainer() {
            return container;
        }
    }

    /**
     * Record of one placement, kept so removeStructure can undo it; Location objects are cloned on
     * the way in and out because Location is mutable.
     */
    public static class PlacedStructure {
        private final String structureName;
        private final Location origin;
        private final List<Location> placedBlocks;
        /**
         * States captured at each target location before any block was written; used for
         * restoration when no recovery plan exists.
         */
        private final Map<Location, BlockState> originalBlocks;
        private final Location containerLocation;
        /**
         * The resolved rotation in degrees (0, 90, 180 or 270), set through the chained
         * rotation(int) call after construction.
         */
        private int rotation;
        /**
         * Null when terrain recovery is unavailable; removeStructure clears it once replay
         * succeeds.
         */
        private RecoveryPlan recoveryPlan;
        /**
         * Set once removal succeeds, so later removeStructure calls on the same record do nothing.
         */
        private boolean removed;

        public int getRotation() {
            return rotation;
        }

        /**
         * Returns this so the call chains directly on the constructor.
         */
        public PlacedStructure rotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        RecoveryPlan recoveryPlan() {
            return recoveryPlan;
        }

        void recoveryPlan(RecoveryPlan plan) {
            recoveryPlan = plan;
        }

        public PlacedStructure(String structureName, Location origin, List<Location> placedBlocks, Map<Location, BlockState> originalBlocks, Location containerLocation) {
            this.structureName = structureName;
            this.origin = origin.clone();
            this.placedBlocks = new ArrayList<>(placedBlocks);
            this.originalBlocks = new HashMap<>(originalBlocks);
            this.containerLocation = containerLocation == null ? null : containerLocation.clone();
        }

        public String getStructureName() {
            return structureName;
        }

        public Location getOrigin() {
            return origin.clone();
        }

        public List<Location> getPlacedBlocks() {
            return Collections.unmodifiableList(placedBlocks);
        }

        public Location getContainerLocation() {
            return containerLocation == null ? null : containerLocation.clone();
        }

        public Map<Location, BlockState> getOriginalBlocks() {
            return Collections.unmodifiableMap(originalBlocks);
        }
    }

    /**
     * Returns null and logs a warning on every failure. The type is parsed before the enabled
     * check, so an invalid type is reported even for a disabled structure.
     */
    @SuppressWarnings("deprecation")
    public StructureDefinition loadStructure(String structureName) {
        if (structureName == null || structureName.isBlank()) {
            plugin.getLogger().warning("Cannot load structure because no structure name was provided.");
            return null;
        }

        ConfigurationSection root = plugin.getConfig().getConfigurationSection("structures." + structureName);
        // The landmark fallback applies only when the plugin is an AirdropPlugin with a landmark
        // registry and the config has no such section.
        if (root == null && plugin instanceof AirdropPlugin airdrop && airdrop.getLandmarks() != null) root = airdrop.getLandmarks().definition(structureName);

        if (root == null) {
            plugin.getLogger().warning("Structure '" + structureName + "' does not exist in config.yml.");
            return null;
        }

        boolean enabled = root.getBoolean("enabled", true);
        String typeName = root.getString("type", "BUILT_IN");

        StructureType type;
        try {
            // Trimmed and case-insensitive, so " schematic " resolves to SCHEMATIC.
            type = StructureType.valueOf(typeName.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warning("Invalid structure type '" + typeName + "' for structure '" + structureName + "'. Use BUILT_IN or SCHEMATIC.");
            return null;
        }

        if (!enabled) {
            plugin.getLogger().warning("Structure '" + structureName + "' is disabled in config.yml.");
            return null;
        }

        // Blocks are parsed for both types; invalid entries are skipped one by one with a warning
        // instead of failing the whole structure.
        List<StructureBlock> blocks = loadBlocks(root, structureName);
        String schematicFile = root.getString("file");
        // Normalized to upper case, so "random" becomes RANDOM; any other value, for example "45",
        // is logged and replaced by "0".
        String rotation = root.getString("rotation", "0").trim().toUpperCase();
        if (!(rotation.equals("0") || rotation.equals("90") || rotation.equals("180") || rotation.equals("270") || rotation.equals("RANDOM"))) {
            plugin.getLogger().warning("Invalid rotation '" + rotation + "' for structure '" + structureName + "'. Using 0 instead.");
            rotation = "0";
        }
        StructureContainer container = loadContainer(root, structureName);

        // A built-in structure needs at least one valid block or a container, and may consist of
        // the container alone. A schematic only needs a file name here; whether the file exists is
        // checked by isStructureAvailable and the provider.
        if (type == StructureType.BUILT_IN) {
            if (blocks.isEmpty() && container == null) {
                plugin.getLogger().warning("Structure '" + structureName + "' contains no blocks or container.");
                return null;
            }
        } else if (type == StructureType.SCHEMATIC) {
            if (schematicFile == null || schematicFile.isBlank()) {
                plugin.getLogger().warning("Schematic structure '" + structureName + "' does not define a schematic file.");
                return null;
            }
        }

        return new StructureDefinition(
                structureName,
                enabled,
                type,
                schematicFile,
                rotation,
                blocks,
                container
        );
    }

    /**
     * Enumerates only keys directly under structures in the plugin config, so landmark-only
     * definitions are not listed. Disabled or invalid entries are dropped after logging their own
     * warnings.
     */
    public List<StructureDefinition> loadAllStructures() {
        ConfigurationSection structureSection = plugin.getConfig().getConfigurationSection("structures");
        if (structureSection == null) {
            plugin.getLogger().warning("No 'structures' section was found in config.yml.");
            return Collections.emptyList();
        }

        List<StructureDefinition> loadedStructures = new ArrayList<>();
        for (String structureName : structureSection.getKeys(false)) {
            StructureDefinition definition = loadStructure(structureName);
            if (definition != null) {
                loadedStructures.add(definition);
            }
        }

        plugin.getLogger().info("Loaded " + loadedStructures.size() + " structure definition(s).");
        return loadedStructures;
    }

    /**
     * Returns the placement record, or null when the origin, definition, site, protection or
     * placement step fails.
     */
    public PlacedStructure placeStructure(Location origin, String structureName) {
        if (origin == null || origin.getWorld() == null) {
            plugin.getLogger().warning("Cannot place structure '" + structureName + "' because the origin or world is null.");
            return null;
        }

        StructureDefinition definition = loadStructure(structureName);
        if (definition == null) return null;

        // When the name is also a landmark, siteProblem returns a reason string or null; any
        // reason rejects the site before a single block is touched.
        if (plugin instanceof AirdropPlugin airdrop && airdrop.getLandmarks() != null) {
            ConfigurationSection landmark = airdrop.getLandmarks().definition(structureName);
            if (landmark != null) {
                String reason = airdrop.getLandmarks().siteProblem(origin, landmark);
                if (reason != null) {
                    plugin.getLogger().info("Landmark '" + structureName + "' rejected: " + reason);
                    return null;
                }
            }
        }

        return switch (definition.getType()) {
            case BUILT_IN -> placeBuiltInStructure(origin, definition);
            case SCHEMATIC -> placeSchematicStructure(origin, definition);
            default -> {
                plugin.getLogger().warning("Unsupported structure type for '" + structureName + "'.");
                yield null;
            }
        };
    }

    /**
     * RANDOM picks 0, 90, 180 or 270 with equal chance; any other value is parsed as an integer.
     * The caller must pass a value already validated by loadStructure, because other strings make
     * parseInt throw.
     */
    static int resolveRotation(String configured) {
        return configured.equals("RANDOM")
                ? ThreadLocalRandom.current().nextInt(4) * 90
                : Integer.parseInt(configured);
    }

    /**
     * Turns the horizontal offset around the origin while y stays unchanged. For offset (2, 0, 1):
     * 90 gives (-1, 0, 2), 180 gives (-2, 0, -1) and 270 gives (1, 0, -2). Any other value,
     * including 0, adds the offset unrotated. With x pointing east and z south, 90 turns east to
     * south, which is clockwise seen from above.
     */
    static Location rotatedLocation(Location origin, int x, int y, int z, int rotation) {
        return switch (rotation) {
            case 90 -> origin.clone().add(-z, y, x);
            case 180 -> origin.clone().add(-x, y, -z);
            case 270 -> origin.clone().add(z, y, -x);
            default -> origin.clone().add(x, y, z);
        };
    }

    /**
     * Resolves the rotation once, so every block and the container share the same turn even when
     * the setting is RANDOM.
     */
    private PlacedStructure placeBuiltInStructure(Location origin, StructureDefinition definition) {
        int rotation = resolveRotation(definition.getRotation());
        // Maps degrees to the same clockwise turn that rotatedLocation applies to positions, so
        // facings and axes turn together with the blocks; 270 is the same turn as counterclockwise
        // 90.
        StructureRotation rotationTransform = switch (rotation) {
            case 90 -> StructureRotation.CLOCKWISE_90;
            case 180 -> StructureRotation.CLOCKWISE_180;
            case 270 -> StructureRotation.COUNTERCLOCKWISE_90;
            default -> StructureRotation.NONE;
        };

        // Insertion order keeps the config order for writes. If two entries land on one location,
        // the later one replaces the earlier, and the container overwrites any block at its spot.
        Map<Location, BlockData> transformedStates = new LinkedHashMap<>();
        for (StructureBlock block : definition.getBlocks()) {
            BlockData data = createBlockData(block, definition.getName());
            if (data == null) return null;
            data.rotate(rotationTransform);
            transformedStates.put(rotatedLocation(origin, block.getX(), block.getY(), block.getZ(), rotation), data);
        }
        Location chestLocation = null;
        if (definition.getContainer() != null) {
            StructureContainer container = definition.getContainer();
            chestLocation = rotatedLocation(origin, container.getX(), container.getY(), container.getZ(), rotation);
            // The container gets its type's default block data, which is not rotated with the
            // structure.
            transformedStates.put(chestLocation, container.getType().createBlockData());
        }
        // Protection is checked against every target location before the world is changed; a
        // refusal returns null without a log line here.
        if (plugin instanceof AirdropPlugin airdrop && airdrop.getPlacementProtection() != null && !airdrop.getPlacementProtection().allows(transformedStates.keySet())) return null;

        Map<Location, BlockState> originalBlocks = new LinkedHashMap<>();
        // A single location refused by StructureSafety aborts the whole placement. Snapshots are
        // taken before any write, so they hold the pre-placement blocks.
        for (Location location : transformedStates.keySet()) {
            if (!StructureSafety.canReplace(location)) return null;
            originalBlocks.put(location, location.getBlock().getState());
        }

        RecoveryPlan recoveryPlan = null;
        // The recovery plan is built and begun before any block is written; an IOException at this
        // stage aborts the placement with the world still unchanged.
        if (plugin instanceof AirdropPlugin airdrop && airdrop.getTerrainRecovery() != null) {
            try {
                recoveryPlan = TerrainRecoveryCapture.plan(originalBlocks, transformedStates);
                airdrop.getTerrainRecovery().begin(recoveryPlan);
            } catch (IOException ex) {
                plugin.getLogger().warning("Structure recovery preparation failed: " + ex.getMessage());
                return null;
            }
        }
        try {
            // setBlockData with false skips physics updates, so neighbouring blocks are not
            // updated while the structure is half built.
            for (Map.Entry<Location, BlockData> change : transformedStates.entrySet()) change.getKey().getBlock().setBlockData(change.getValue(), false);
            PlacedStructure placed = new PlacedStructure(definition.getName(), origin, new ArrayList<>(transformedStates.keySet()), originalBlocks, chestLocation).rotation(rotation);
            placed.recoveryPlan(recoveryPlan);
            return placed;
        } catch (RuntimeException error) {
            // Undoes a partial write: replays the recovery plan when one was begun, otherwise
            // force-restores every snapshot without physics. A failed replay is logged as severe,
            // and some placed blocks may then remain.
            if (recoveryPlan != null && plugin instanceof AirdropPlugin airdrop && airdrop.getTerrainRecovery() != null) try {
                airdrop.getTerrainRecovery().recover(recoveryPlan, saved -> TerrainRecoveryReplay.restoreWithTickets(saved, airdrop));
            } catch (IOException | RuntimeException recoveryError) {
                plugin.getLogger().severe("Built-in placement recovery retained: " + recoveryError.getMessage());
            } else originalBlocks.values().forEach(state -> state.update(true, false));
            plugin.getLogger().warning("Built-in structure placement failed: " + error.getMessage());
            return null;
        }
    }

    /**
     * Schematic pastes depend on the WorldEdit provider, so a missing provider is reported here
     * rather than when the definition is loaded.
     */
    private PlacedStructure placeSchematicStructure(Location origin, StructureDefinition definition) {
        if (worldEditStructureProvider == null) {
            plugin.getLogger().warning("Cannot place schematic structure '" + definition.getName() + "' because WorldEdit is not installed.");
            return null;
        }
        int rotation = resolveRotation(definition.getRotation());
        // Only the container spot is checked for replaceability and protection in advance; the
        // rest of the paste area is left to the provider.
        if (definition.getContainer() != null) {
            StructureContainer container = definition.getContainer();
            Location chestLocation = rotatedLocation(origin, container.getX(), container.getY(), container.getZ(), rotation);
            if (!StructureSafety.canReplace(chestLocation)) return null;
            if (plugin instanceof AirdropPlugin airdrop && airdrop.getPlacementProtection() != null && airdrop.getPlacementProtection().reason(chestLocation, chestLocation) != null) return null;
        }
        File structureFolder = ContentFiles.file(plugin, "structures");
        if (!structureFolder.exists() && !structureFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create structures folder.");
            return null;
        }
        File schematicFile = new File(structureFolder, definition.getSchematicFile());
        try {
            // The canonical path must stay inside the structures folder, so a name such as
            // "../config.yml" resolves outside it and returns null; a path that cannot be resolved
            // also returns null.
            if (!schematicFile.getCanonicalFile().toPath().startsWith(structureFolder.getCanonicalFile().toPath())) return null;
        } catch (IOException ex) {
            return null;
        }
        Map<Location, BlockData> containerOverride = new LinkedHashMap<>();
        Location chestLocation = null;
        if (definition.getContainer() != null) {
            StructureContainer definitionContainer = definition.getContainer();
            Location rawLocation = rotatedLocation(origin, definitionContainer.getX(), definitionContainer.getY(), definitionContainer.getZ(), rotation);
            // Rebuilt from whole block coordinates, which drops fractional parts and the origin's
            // yaw and pitch.
            chestLocation = new Location(origin.getWorld(), rawLocation.getBlockX(), rawLocation.getBlockY(), rawLocation.getBlockZ());
            // The provider receives the container block as an override keyed by its location.
            containerOverride.put(chestLocation, plugin.getServer().createBlockData(definitionContainer.getType()));
        }

        WorldEditStructureProvider.PasteResult result = worldEditStructureProvider.placeSchematic(schematicFile, origin, rotation, containerOverride);
        if (!result.isSuccessful()) return null;
        // The provider's block list and original states are copied into the record together with
        // its recovery plan.
        PlacedStructure placed = new PlacedStructure(definition.getName(), origin, new ArrayList<>(result.getPlacedBlocks()), new LinkedHashMap<>(result.getOriginalBlocks()), chestLocation).rotation(rotation);
        placed.recoveryPlan(result.recoveryPlan());
        return placed;
    }

    /**
     * Does nothing for null or an already removed record. The recovery path is tried first and
     * falls through to snapshot restoration only when there is no plan or no terrain recovery.
     */
    public void removeStructure(PlacedStructure placedStructure) {
        if (placedStructure == null || placedStructure.removed) return;
        // A failed replay is rethrown as IllegalStateException, leaving removed false and the plan
        // in place, so a later call can try again.
        if (placedStructure.recoveryPlan != null && plugin instanceof AirdropPlugin airdrop && airdrop.getTerrainRecovery() != null) {
            try {
                airdrop.getTerrainRecovery().recover(placedStructure.recoveryPlan, saved -> TerrainRecoveryReplay.restoreWithTickets(saved, airdrop));
                placedStructure.recoveryPlan = null;
                placedStructure.removed = true;
                plugin.getLogger().info("Removed recovered structure " + placedStructure.getStructureName());
                return;
            } catch (IOException error) {
                throw new IllegalStateException("Structure recovery cleanup retained: " + error.getMessage(), error);
            }
        }
        // The set drops duplicate locations while keeping their order, so each spot is restored
        // once; null locations and those without a world are skipped.
        for (Location location : new LinkedHashSet<>(placedStructure.getPlacedBlocks())) {
            if (location == null || location.getWorld() == null) continue;
            Block block = location.getBlock();
            // Empties any container now standing there before the block is restored or cleared.
            if (block.getState() instanceof Container container) container.getInventory().clear();
            BlockState originalState = placedStructure.getOriginalBlocks().get(location);
            // Snapshots are reapplied with force true, so the block type changes back, and without
            // physics; locations with no snapshot become air.
            if (originalState != null) {
                originalState.update(true, false);
            } else {
                block.setType(Material.AIR, false);
            }
        }
        placedStructure.removed = true;
        plugin.getLogger().info("Removed structure '" + placedStructure.getStructureName() + "'.");
    }

    /**
     * Reads the list of maps under blocks. Each entry needs x, y, z and a material that is a
     * block, or it is skipped with a warning.
     */
    private List<StructureBlock> loadBlocks(ConfigurationSection root, String structureName) {
        List<StructureBlock> blocks = new ArrayList<>();
        for (Map<?, ?> rawBlock : root.getMapList("blocks")) {
            Integer x = getInteger(rawBlock.get("x"));
            Integer y = getInteger(rawBlock.get("y"));
            Integer z = getInteger(rawBlock.get("z"));
            String materialName = getString(rawBlock.get("material"));

            if (x == null || y == null || z == null || materialName == null) {
                plugin.getLogger().warning("Invalid block definition in structure '" + structureName + "'. Skipping block.");
                continue;
            }

            // Material.matchMaterial ignores case and a minecraft: prefix; isBlock rejects
            // item-only materials.
            Material material = Material.matchMaterial(materialName);
            if (material == null || !material.isBlock()) {
                plugin.getLogger().warning("Invalid block material '" + materialName + "' in structure '" + structureName + "'.");
                continue;
            }

            String facing = getString(rawBlock.get("facing"));
            String half = getString(rawBlock.get("half"));
            String shape = getString(rawBlock.get("shape"));
            String axis = getString(rawBlock.get("axis"));
            String rotation = getString(rawBlock.get("rotation"));
            Boolean hanging = getBoolean(rawBlock.get("hanging"));
            Boolean waterlogged = getBoolean(rawBlock.get("waterlogged"));
            Boolean open = getBoolean(rawBlock.get("open"));
            Boolean powered = getBoolean(rawBlock.get("powered"));

            blocks.add(new StructureBlock(
                    x,
                    y,
                    z,
                    material,
                    facing,
                    half,
                    shape,
                    axis,
                    rotation,
                    hanging,
                    waterlogged,
                    open,
                    powered
            ));
        }
        return blocks;
    }

    /**
     * Starts from the material's default block data and overlays the configured states.
     */
    private BlockData createBlockData(StructureBlock structureBlock, String structureName) {
        BlockData blockData = plugin.getServer().createBlockData(structureBlock.getMaterial());
        applyBlockStates(blockData, structureBlock, structureName);
        return blockData;
    }

    /**
     * Each state is applied only when it is set and the block data supports it. Unsupported
     * properties are ignored silently; invalid values are logged and the default stays in place.
     */
    private void applyBlockStates(BlockData blockData, StructureBlock structureBlock, String structureName) {
        if (structureBlock.getFacing() != null && blockData instanceof org.bukkit.block.data.Directional directional) {
            BlockFace face = parseBlockFace(structureBlock.getFacing());
            // The face must be one the block accepts, so a value that parses but is not allowed
            // for this block is logged and ignored.
            if (face != null && directional.getFaces().contains(face)) {
                directional.setFacing(face);
            } else {
                plugin.getLogger().warning("Invalid facing '" + structureBlock.getFacing() + "' for material '" + structureBlock.getMaterial() + "' in structure '" + structureName + "'.");
            }
        }

        if (structureBlock.getHalf() != null && blockData instanceof org.bukkit.block.data.Bisected bisected) {
            try {
                org.bukkit.block.data.Bisected.Half half = org.bukkit.block.data.Bisected.Half.valueOf(structureBlock.getHalf().toUpperCase());
                bisected.setHalf(half);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid half '" + structureBlock.getHalf() + "' in structure '" + structureName + "'.");
            }
        }

        if (structureBlock.getShape() != null && blockData instanceof org.bukkit.block.data.type.Stairs stairs) {
            try {
                org.bukkit.block.data.type.Stairs.Shape shape = org.bukkit.block.data.type.Stairs.Shape.valueOf(structureBlock.getShape().toUpperCase());
                stairs.setShape(shape);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid stair shape '" + structureBlock.getShape() + "' in structure '" + structureName + "'.");
            }
        }

        if (structureBlock.getAxis() != null && blockData instanceof Orientable orientable) {
            try {
                Axis axis = Axis.valueOf(structureBlock.getAxis().toUpperCase());
                // An axis that parses but is not allowed for this block is skipped without a
                // warning.
                if (orientable.getAxes().contains(axis)) {
                    orientable.setAxis(axis);
                }
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid axis '" + structureBlock.getAxis() + "' in structure '" + structureName + "'.");
            }
        }

        if (structureBlock.getRotation() != null && blockData instanceof Rotatable rotatable) {
            BlockFace face = parseBlockFace(structureBlock.getRotation());
            // Only horizontal faces are rotations; UP, DOWN and SELF are refused like unknown names.
            if (face != null && face.getModY() == 0 && face != BlockFace.SELF) {
                rotatable.setRotation(face);
            } else {
                plugin.getLogger().warning("Invalid rotation '" + structureBlock.getRotation() + "' in structure '" + structureName + "'.");
            }
        }

        if (structureBlock.getHanging() != null && blockData instanceof Lantern lantern) {
            lantern.setHanging(structureBlock.getHanging());
        }

        // Only block data that implements Waterlogged changes; any exception from setting it is
        // logged instead of aborting the structure.
        if (structureBlock.getWaterlogged() != null && blockData.getMaterial().isBlock()) {
            try {
                if (blockData instanceof org.bukkit.block.data.Waterlogged waterlogged) waterlogged.setWaterlogged(structureBlock.getWaterlogged());
            } catch (Exception e) {
                plugin.getLogger().warning("Could not apply waterlogged state to '" + structureBlock.getMaterial() + "' in structure '" + structureName + "'.");
            }
        }

        if (structureBlock.getOpen() != null && blockData instanceof Openable openable) {
            openable.setOpen(structureBlock.getOpen());
        }

        if (structureBlock.getPowered() != null && blockData instanceof Powerable powerable) {
            powerable.setPowered(structureBlock.getPowered());
        }
    }

    /**
     * Accepts loose spellings: "north-east" and "north east" both normalize to NORTH_EAST. Unknown
     * names return null.
     */
    private BlockFace parseBlockFace(String value) {
        if (value == null) return null;
        String normalized = value.trim().toUpperCase().replace('-', '_').replace(' ', '_');
        try {
            return BlockFace.valueOf(normalized);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns null when there is no container section or it sets enabled to false. The structure
     * is still loaded without a container when the type is invalid.
     */
    private StructureContainer loadContainer(ConfigurationSection root, String structureName) {
        ConfigurationSection containerSection = root.getConfigurationSection("container");
        if (containerSection == null) return null;

        if (!containerSection.getBoolean("enabled", true)) return null;

        // Support both container.offset.x/y/z and flat container.x/y/z.
        int x;
        int y;
        int z;

        // An offset subsection takes precedence over flat x, y and z; missing coordinates read as
        // 0.
        ConfigurationSection offsetSection = containerSection.getConfigurationSection("offset");
        if (offsetSection != null) {
            x = offsetSection.getInt("x");
            y = offsetSection.getInt("y");
            z = offsetSection.getInt("z");
        } else {
            x = containerSection.getInt("x");
            y = containerSection.getInt("y");
            z = containerSection.getInt("z");
        }

        // Defaults to CHEST; any type other than CHEST or BARREL is refused.
        String typeName = containerSection.getString("type", "CHEST");
        Material type = Material.matchMaterial(typeName);
        if (type == null || (type != Material.CHEST && type != Material.BARREL)) {
            plugin.getLogger().warning("Invalid container type '" + typeName + "' in structure '" + structureName + "'. Use CHEST or BARREL.");
            return null;
        }

        return new StructureContainer(x, y, z, type);
    }

    /**
     * Numbers are truncated, so 2.7 becomes 2, while strings are parsed strictly, so "2.7" returns
     * null and the block entry is skipped.
     */
    private Integer getInteger(Object value) {
        if (value instanceof Number number) return number.intValue();
        if (value instanceof String string) {
            try {
                return Integer.parseInt(string);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Accepts only real Booleans or the strings true and false in any case; anything else is null
     * and leaves the state unset.
     */
    private Boolean getBoolean(Object value) {
        if (value instanceof Boolean bool) return bool;
        if (value instanceof String string) {
            if (string.equalsIgnoreCase("true")) return true;
            if (string.equalsIgnoreCase("false")) return false;
        }
        return null;
    }

    /**
     * Any value is turned into a string and trimmed, so numbers become strings too; blank or
     * missing values return null.
     */
    private String getString(Object value) {
        if (value == null) return null;
        String string = String.valueOf(value).trim();
        return string.isEmpty() ? null : string;
    }

    /**
     * A built-in structure is available once its definition loads. A schematic also needs a usable
     * WorldEdit provider and an existing regular file. Placement still applies site, protection,
     * replaceability and path checks that are not made here.
     */
    public boolean isStructureAvailable(String structureName) {
        if (structureName == null || structureName.isBlank()) return false;

        StructureDefinition definition = loadStructure(structureName);
        if (definition == null) return false;

        if (definition.getType() == StructureType.SCHEMATIC) {
            if (worldEditStructureProvider == null) return false;
            if (!worldEditStructureProvider.isAvailable()) return false;

            String schematicFile = definition.getSchematicFile();
            if (schematicFile == null || schematicFile.isBlank()) return false;

            File file = new File(ContentFiles.file(plugin, "structures"), schematicFile);
            return file.isFile();
        }

        return true;
    }
}
