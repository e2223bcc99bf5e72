// Stand-in of the Bukkit API for the stand-in server: a generated flat world with blocks, tile states, chunks and entities.
package org.bukkit;

import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.*;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import standin.EntityImpl;
import standin.Tile;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final Map<Long, BlockData> blocks = new HashMap<>();
    private final Map<Long, Tile> tiles = new HashMap<>();
    private final Map<Long, Chunk> chunks = new LinkedHashMap<>();
    private final Map<Long, Set<Plugin>> tickets = new HashMap<>();
    private final Map<UUID, EntityImpl> entities = new LinkedHashMap<>();
    private final Map<Long, List<EntityImpl>> unloadedEntities = new HashMap<>();
    private final WorldBorder border = new WorldBorder();
    private long fullTime;

    public World(String name, Environment environment) {
        this.name = name; this.environment = environment;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return environment; }
    public int getMinHeight() { return environment == Environment.NORMAL ? -64 : 0; }
    public int getMaxHeight() { return environment == Environment.NORMAL ? 320 : 256; }
    public WorldBorder getWorldBorder() { return border; }
    public long getTime() { return fullTime % 24000; }
    /**
     * Unlike the server, which only moves time forward to the next matching time of day, this
     * keeps the current day and can go back: with fullTime 30000, setTime(1000) gives 25000 here,
     * not 49000.
     */
    public void setTime(long time) { fullTime = fullTime - getTime() + Math.floorMod(time, 24000); }
    public long getFullTime() { return fullTime; }
    public void setFullTime(long time) { fullTime = time; }
    /**
     * Always the column at x 0, z 0, one above its highest block; there is no stored spawn that
     * can be set, unlike a server world.
     */
    public Location getSpawnLocation() { return new Location(this, 0.5, getHighestBlockYAt(0, 0) + 1, 0.5); }

    /** Generated ground: bedrock floor, stone, dirt and grass up to y=63 (netherrack in the nether, with a bedrock roof). */
    public Material generated(int x, int y, int z) {
        if (y == getMinHeight()) return Material.BEDROCK;
        if (environment == Environment.NETHER) return y >= 127 ? (y == 127 ? Material.BEDROCK : Material.AIR) : y <= 40 ? Material.NETHERRACK : Material.AIR;
        return y < 59 ? Material.STONE : y < 63 ? Material.DIRT : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }
    private static long key(int x, int y, int z) { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF); }
    public static long chunkKey(int cx, int cz) { return (long) cx << 32 | (cz & 0xFFFFFFFFL); }

    public BlockData blockData(int x, int y, int z) {
        BlockData data = blocks.get(key(x, y, z));
        return data != null ? data : generated(x, y, z).createBlockData();
    }
    public void setBlockData(int x, int y, int z, BlockData data) {
        long k = key(x, y, z);
        Material old = blockData(x, y, z).getMaterial();
        if (data.getMaterial() == generated(x, y, z) && data.getAsString().equals(generated(x, y, z).createBlockData().getAsString())) blocks.remove(k);
        else blocks.put(k, data.clone());
        if (old != data.getMaterial() || !Tile.isTile(data.getMaterial())) tiles.remove(k);
        if (Tile.isTile(data.getMaterial())) tiles.computeIfAbsent(k, ignored -> new Tile(getBlockAt(x, y, z)));
        getChunkAt(x >> 4, z >> 4);
    }
    public Tile tile(int x, int y, int z) { return tiles.get(key(x, y, z)); }
    /** Stand-in hook: writes the blocks that differ from the generated ground, one "x y z data" line each (tile contents are not kept). */
    public void save(java.nio.file.Path file) throws java.io.IOException {
        List<String> lines = new ArrayList<>();
        blocks.forEach((k, data) -> lines.add((int) (k >> 38) + " " + ((int) (k & 0xFFF) << 20 >> 20) + " " + ((int) (k >> 12) << 6 >> 6) + " " + data.getAsString()));
        java.nio.file.Files.createDirectories(file.getParent());
        java.nio.file.Files.write(file, lines);
        // Persistent entities, loaded or not, go beside the blocks.
        List<Map<String, Object>> saved = new ArrayList<>();
        for (EntityImpl entity : entities.values()) if (entity.isValid() && entity.isPersistent() && !(entity instanceof Player)) saved.add(entity.save());
        for (List<EntityImpl> kept : unloadedEntities.values()) for (EntityImpl entity : kept) saved.add(entity.save());
        org.bukkit.configuration.file.YamlConfiguration entityFile = new org.bukkit.configuration.file.YamlConfiguration();
        entityFile.set("entities", saved);
        java.nio.file.Files.writeString(file.resolveSibling("entities.yml"), entityFile.saveToString());
    }
    /** Stand-in hook: reads back what save wrote. */
    public void load(java.nio.file.Path file) throws java.io.IOException {
        if (!java.nio.file.Files.exists(file)) return;
        for (String line : java.nio.file.Files.readAllLines(file)) {
            String[] p = line.split(" ", 4);
            int x = Integer.parseInt(p[0]), y = Integer.parseInt(p[1]), z = Integer.parseInt(p[2]);
            blocks.put(key(x, y, z), standin.Blocks.parse(p[3]));
            if (Tile.isTile(blocks.get(key(x, y, z)).getMaterial())) tiles.put(key(x, y, z), new Tile(getBlockAt(x, y, z)));
        }
        // Saved entities wait with their chunk and come back when it loads.
        for (Map<?, ?> map : org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file.resolveSibling("entities.yml").toFile()).getMapList("entities")) {
            EntityImpl entity = EntityImpl.load(this, map);
            unloadedEntities.computeIfAbsent(chunkKey(entity.getLocation().getBlockX() >> 4, entity.getLocation().getBlockZ() >> 4), k -> new ArrayList<>()).add(entity);
        }
    }
    /** Stand-in hook: each loaded hopper pulls one item from the container above it, as hoppers do every 8 ticks. */
    public void tickHoppers() {
        for (Tile tile : tiles()) {
            Block hopper = tile.block();
            if (hopper.getType() != Material.HOPPER || !isChunkLoaded(hopper.getX() >> 4, hopper.getZ() >> 4)
                    || !(hopper.getRelative(0, 1, 0).getState() instanceof org.bukkit.block.Container above) || !(hopper.getState() instanceof org.bukkit.block.Container own)) continue;
            for (ItemStack item : above.getInventory().getContents()) {
                if (item == null) continue;
                ItemStack one = item.clone(); one.setAmount(1);
                org.bukkit.event.inventory.InventoryMoveItemEvent event = new org.bukkit.event.inventory.InventoryMoveItemEvent(above.getInventory());
                Bukkit.getServer().getPluginManager().callEvent(event);
                if (!event.isCancelled() && own.getInventory().addItem(one).isEmpty()) above.getInventory().removeItem(one);
                break;
            }
        }
    }
    public Collection<Tile> tiles() { return new ArrayList<>(tiles.values()); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) if (!blockData(x, y, z).getMaterial().isAir()) return y;
        return getMinHeight();
    }
    public int getHighestBlockYAt(Location location) { return getHighestBlockYAt(location.getBlockX(), location.getBlockZ()); }

    // Chunks
    public Chunk getChunkAt(int cx, int cz) {
        Chunk chunk = chunks.get(chunkKey(cx, cz));
        if (chunk == null) { loadChunk(cx, cz, true); chunk = chunks.get(chunkKey(cx, cz)); }
        return chunk;
    }
    public Chunk getChunkAt(Location location) { return getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4); }
    public boolean isChunkLoaded(int cx, int cz) { return chunks.containsKey(chunkKey(cx, cz)); }
    /**
     * Always true, since the flat ground exists everywhere here; the server answers false for
     * chunks never generated.
     */
    public boolean isChunkGenerated(int cx, int cz) { return true; }
    public Chunk[] getLoadedChunks() { return chunks.values().toArray(new Chunk[0]); }
    public boolean loadChunk(int cx, int cz, boolean generate) {
        long k = chunkKey(cx, cz);
        if (chunks.containsKey(k)) return true;
        Chunk chunk = new Chunk(this, cx, cz);
        chunks.put(k, chunk);
        List<EntityImpl> restored = unloadedEntities.remove(k);
        if (restored != null) for (EntityImpl entity : restored) entities.put(entity.getUniqueId(), entity);
        Bukkit.getServer().getPluginManager().callEvent(new org.bukkit.event.world.ChunkLoadEvent(chunk));
        if (restored != null) {
            Bukkit.getServer().getPluginManager().callEvent(new org.bukkit.event.world.EntitiesLoadEvent(chunk, new ArrayList<>(restored)));
        }
        return true;
    }
    public boolean unloadChunk(int cx, int cz) {
        Chunk chunk = chunks.get(chunkKey(cx, cz));
        if (chunk == null) return true;
        Bukkit.getServer().getPluginManager().callEvent(new org.bukkit.event.world.ChunkUnloadEvent(chunk));
        List<EntityImpl> kept = new ArrayList<>();
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof Player) continue;
            EntityImpl impl = (EntityImpl) entity;
            entities.remove(impl.getUniqueId());
            if (impl.isPersistent()) kept.add(impl); else impl.markRemoved();
        }
        if (!kept.isEmpty()) unloadedEntities.put(chunkKey(cx, cz), kept);
        chunks.remove(chunkKey(cx, cz));
        return true;
    }
    /**
     * The generate and urgent flags are ignored, and the chunk is fetched on the main thread on
     * the next scheduler tick rather than loaded off the main thread.
     */
    public CompletableFuture<Chunk> getChunkAtAsync(int cx, int cz, boolean generate, boolean urgent, Consumer<? super Chunk> callback) {
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        Bukkit.getServer().getScheduler().runNextTick(() -> { Chunk chunk = getChunkAt(cx, cz); if (callback != null) callback.accept(chunk); future.complete(chunk); });
        return future;
    }
    public boolean addPluginChunkTicket(int cx, int cz, Plugin plugin) {
        getChunkAt(cx, cz);
        return tickets.computeIfAbsent(chunkKey(cx, cz), k -> new HashSet<>()).add(plugin);
    }
    public boolean removePluginChunkTicket(int cx, int cz, Plugin plugin) {
        Set<Plugin> set = tickets.get(chunkKey(cx, cz));
        boolean removed = set != null && set.remove(plugin);
        if (set != null && set.isEmpty()) tickets.remove(chunkKey(cx, cz));
        return removed;
    }
    public void removePluginChunkTickets(Plugin plugin) { tickets.values().forEach(set -> set.remove(plugin)); tickets.values().removeIf(Set::isEmpty); }
    public boolean hasTicket(long chunkKey) { return tickets.containsKey(chunkKey); }
    /**
     * Only reports whether the chunk is loaded; nothing is resent to players, as the server does.
     */
    public boolean refreshChunk(int cx, int cz) { return isChunkLoaded(cx, cz); }

    // Entities
    public List<Entity> getEntities() { return new ArrayList<>(entities.values().stream().filter(EntityImpl::isValid).toList()); }
    public List<LivingEntity> getLivingEntities() {
        return new ArrayList<>(getEntities().stream().filter(LivingEntity.class::isInstance).map(LivingEntity.class::cast).toList());
    }
    public List<Player> getPlayers() { return new ArrayList<>(getEntities().stream().filter(Player.class::isInstance).map(Player.class::cast).toList()); }
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) { return getEntities().stream().filter(type::isInstance).map(type::cast).toList(); }
    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz) { return getNearbyEntities(at, dx, dy, dz, null); }
    /**
     * An entity matches only when its location point lies inside the box; the server tests the
     * entity's bounding box, so large entities near the edge can be missed here.
     */
    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location l = entity.getLocation();
            if (Math.abs(l.getX() - at.getX()) <= dx && Math.abs(l.getY() - at.getY()) <= dy && Math.abs(l.getZ() - at.getZ()) <= dz
                    && (filter == null || filter.test(entity))) found.add(entity);
        }
        return found;
    }
    public void addEntity(EntityImpl entity) { entities.put(entity.getUniqueId(), entity); }
    public void removeEntity(EntityImpl entity) { entities.remove(entity.getUniqueId()); }
    public EntityImpl entity(UUID id) { return entities.get(id); }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> before) {
        return standin.Entities.spawn(location, type, before, SpawnReason.CUSTOM);
    }
    public Entity spawnEntity(Location location, EntityType type) {
        return standin.Entities.spawn(location, type, SpawnReason.CUSTOM);
    }
    public Item dropItem(Location location, ItemStack item) { return spawn(location, Item.class, drop -> drop.setItemStack(item)); }
    /**
     * Drops at the block centre every time, where the server adds a small random offset.
     */
    public Item dropItemNaturally(Location location, ItemStack item) { return dropItem(location.clone().add(0.5, 0.5, 0.5), item); }

    // Effects only show on the console log of the stand-in server when asked for; they change nothing.
    public void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra) {}
    public <T> void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra, T data) {}
    public void playSound(Location location, Sound sound, float volume, float pitch) {}
    public void playSound(Location location, String sound, float volume, float pitch) {}

    @Override public String toString() { return "World{name=" + name + "}"; }
}
