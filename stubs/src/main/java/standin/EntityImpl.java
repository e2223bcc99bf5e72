// Stand-in server: the entities of the stand-in world (position, tags, names, passengers, plug-in data, removal).
package standin;

import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class EntityImpl implements Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final int id = IDS.incrementAndGet();
    private UUID uuid;
    private final EntityType type;
    protected Location location;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final Set<String> tags = new LinkedHashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private String customName;
    private boolean persistent = true, removed, dead, gravity = true, invulnerable, silent, glowing, nameVisible, visibleByDefault = true;
    private Vector velocity = new Vector();
    private float fallDistance;
    private int fireTicks;
    protected long ticksLived;
    CreatureSpawnEvent.SpawnReason spawnReason = CreatureSpawnEvent.SpawnReason.DEFAULT;

    public EntityImpl(EntityType type, Location location) { this(type, location, UUID.randomUUID()); }
    public EntityImpl(EntityType type, Location location, UUID uuid) { this.type = type; this.location = location.clone(); this.uuid = uuid; }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    /**
     * Bukkit refuses to teleport an entity that carries passengers and dismounts one that is
     * riding. Here the passengers move along and the vehicle link is kept.
     */
    public boolean teleport(Location target) {
        if (removed || target.getWorld() == null) return false;
        World from = getWorld();
        location = target.clone();
        if (from != target.getWorld()) { from.removeEntity(this); target.getWorld().addEntity(this); }
        target.getWorld().getChunkAt(target);
        for (Entity passenger : passengers) ((EntityImpl) passenger).location = target.clone();
        return true;
    }
    public boolean isValid() { return !removed && !dead && getWorld().entity(uuid) == this; }
    public boolean isDead() { return dead || removed; }
    public void remove() {
        if (removed) return;
        removed = true;
        getWorld().removeEntity(this);
        if (vehicle != null) vehicle.removePassenger(this);
        new ArrayList<>(passengers).forEach(this::removePassenger);
    }
    public void markRemoved() { removed = true; }
    void markDead() { dead = true; getWorld().removeEntity(this); }
    void undie() { dead = false; removed = false; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public Set<String> getScoreboardTags() { return tags; }
    /**
     * The game refuses a new tag once an entity has 1024. Here there is no limit.
     */
    public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { nameVisible = visible; }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    public void setFallDistance(float distance) { fallDistance = distance; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { fireTicks = ticks; }
    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }
    /**
     * A passenger already riding another entity is not taken off it first, as the game does, and
     * no mount event is fired.
     */
    public boolean addPassenger(Entity passenger) {
        if (passenger == this || passengers.contains(passenger)) return false;
        passengers.add(passenger); ((EntityImpl) passenger).vehicle = this; ((EntityImpl) passenger).location = getLocation();
        return true;
    }
    public boolean removePassenger(Entity passenger) { if (!passengers.remove(passenger)) return false; ((EntityImpl) passenger).vehicle = null; return true; }
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> list = new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z)); list.remove(this); return list;
    }
    public boolean isVisibleByDefault() { return visibleByDefault; }
    public void setVisibleByDefault(boolean visible) { visibleByDefault = visible; }
    public double getHeight() { return Entities.size(type)[0]; }
    public double getWidth() { return Entities.size(type)[1]; }
    public CreatureSpawnEvent.SpawnReason getEntitySpawnReason() { return spawnReason; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public void sendMessage(String message) {}
    public void sendMessage(Component message) {}
    public String getName() { return customName != null ? customName : type.getName(); }
    public boolean hasPermission(String permission) { return false; }

    /** Stand-in hook: what a world save keeps of this entity; load reads it back. */
    public Map<String, Object> save() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("uuid", uuid.toString());
        map.put("at", List.of(location.getX(), location.getY(), location.getZ(), (double) location.getYaw(), (double) location.getPitch()));
        if (customName != null) map.put("name", customName);
        map.put("tags", new ArrayList<>(tags));
        map.put("flags", List.of(gravity, invulnerable, silent, glowing, nameVisible));
        map.put("data", data.serialize());
        return map;
    }
    public static EntityImpl load(World world, Map<?, ?> map) {
        List<?> at = (List<?>) map.get("at");
        EntityImpl entity = Entities.create(new Location(world, (Double) at.get(0), (Double) at.get(1), (Double) at.get(2),
                ((Double) at.get(3)).floatValue(), ((Double) at.get(4)).floatValue()), EntityType.valueOf((String) map.get("type")));
        entity.uuid = UUID.fromString((String) map.get("uuid"));
        entity.restore(map);
        return entity;
    }
    void restore(Map<?, ?> map) {
        customName = (String) map.get("name");
        for (Object tag : (List<?>) map.get("tags")) tags.add((String) tag);
        List<?> flags = (List<?>) map.get("flags");
        gravity = (Boolean) flags.get(0); invulnerable = (Boolean) flags.get(1); silent = (Boolean) flags.get(2); glowing = (Boolean) flags.get(3); nameVisible = (Boolean) flags.get(4);
        data.deserialize((Map<?, ?>) map.get("data"));
    }

    /** One game tick of this entity; the server calls it for every loaded entity. */
    public void tick() {
        ticksLived++;
        // Burning only counts down here; in the game a burning entity also takes damage.
        if (fireTicks > 0) fireTicks--;
    }
    @Override public String toString() { return type + "#" + id + (customName == null ? "" : "(" + customName + ")"); }
}
