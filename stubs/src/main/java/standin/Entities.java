// Stand-in server: creating entities of each kind, their sizes, base stats and drops, and the kinds' own behaviour.
package standin;

import java.util.*;
import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.*;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Entities {
    /** Spawns an entity: the callback runs before it joins the world, then living entities go through the spawn event. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> before, SpawnReason reason) {
        EntityImpl entity = create(location, type);
        entity.spawnReason = reason;
        if (before != null) before.accept((T) entity);
        location.getWorld().addEntity(entity);
        location.getWorld().getChunkAt(location);
        if (entity instanceof LivingEntity living && !(entity instanceof Player)) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(living, reason);
            Bukkit.getServer().getPluginManager().callEvent(event);
            if (event.isCancelled()) entity.remove();
        }
        return (T) entity;
    }

    static EntityImpl create(Location at, Class<? extends Entity> type) {
        if (type == Zombie.class) return new ZombieImpl(EntityType.ZOMBIE, at);
        if (type == AbstractSkeleton.class) return new SkeletonImpl(EntityType.SKELETON, at);
        if (type == ArmorStand.class) return new ArmorStandImpl(at);
        if (type == Item.class) return new ItemImpl(at);
        if (type == ItemDisplay.class) return new ItemDisplayImpl(at);
        if (type == BlockDisplay.class) return new BlockDisplayImpl(at);
        if (type == Interaction.class) return new InteractionImpl(at);
        for (EntityType kind : EntityType.values()) if (kind.getEntityClass() == type && kind != EntityType.PLAYER) return create(at, kind);
        throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
    }
    static EntityImpl create(Location at, EntityType kind) {
        Class<? extends Entity> type = kind.getEntityClass();
        if (type == Zombie.class) return new ZombieImpl(kind, at);
        if (type == AbstractSkeleton.class) return new SkeletonImpl(kind, at);
        if (type == Illager.class) return new IllagerImpl(kind, at);
        if (type == PiglinAbstract.class) return new PiglinImpl(kind, at);
        if (type == Monster.class) return new MonsterImpl(kind, at);
        if (type == Mob.class) return new MobImpl(kind, at);
        if (type == Projectile.class) return new ProjectileImpl(kind, at);
        return create(at, type);
    }
    /** Spawns by kind, as the world's spawnEntity and the console's natural spawns do. */
    public static Entity spawn(Location at, EntityType kind, SpawnReason reason) {
        if (kind.getEntityClass() == null || kind == EntityType.PLAYER) throw new IllegalArgumentException("Cannot spawn " + kind);
        EntityImpl entity = create(at, kind);
        entity.spawnReason = reason;
        at.getWorld().addEntity(entity);
        if (entity instanceof LivingEntity living) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(living, reason);
            Bukkit.getServer().getPluginManager().callEvent(event);
            if (event.isCancelled()) entity.remove();
        }
        return entity;
    }

    /** Height and width. */
    static double[] size(EntityType type) {
        return switch (type) {
            case PLAYER -> new double[] {1.8, 0.6};
            case ARMOR_STAND -> new double[] {1.975, 0.5};
            case ITEM -> new double[] {0.25, 0.25};
            case ITEM_DISPLAY, BLOCK_DISPLAY, TEXT_DISPLAY -> new double[] {0, 0};
            case INTERACTION -> new double[] {1, 1};
            case SPIDER -> new double[] {0.9, 1.4};
            case CAVE_SPIDER -> new double[] {0.5, 0.7};
            case WARDEN -> new double[] {2.9, 0.9};
            case IRON_GOLEM -> new double[] {2.7, 1.4};
            case RAVAGER -> new double[] {2.2, 1.95};
            case WITHER_SKELETON -> new double[] {2.4, 0.7};
            case CREEPER -> new double[] {1.7, 0.6};
            case ENDERMAN -> new double[] {2.9, 0.6};
            case ARROW, SNOWBALL, FIREBALL -> new double[] {0.5, 0.5};
            // Every kind not listed gets 1.95 by 0.6 here, while the game gives each kind its own
            // box: a cow, for one, is 1.4 high and 0.9 wide, and a snowball is 0.25 on each side
            // rather than 0.5.
            default -> new double[] {1.95, 0.6};
        };
    }
    /** Max health, movement speed, attack damage. */
    static double[] stats(EntityType type) {
        return switch (type) {
            case WARDEN -> new double[] {500, 0.3, 30};
            case IRON_GOLEM, RAVAGER -> new double[] {100, 0.25, 15};
            case PIGLIN_BRUTE -> new double[] {50, 0.35, 7};
            case PILLAGER, VINDICATOR, EVOKER -> new double[] {24, 0.35, 5};
            case WITCH -> new double[] {26, 0.25, 2};
            case SPIDER -> new double[] {16, 0.3, 2};
            case CAVE_SPIDER -> new double[] {12, 0.3, 2};
            case ENDERMAN -> new double[] {40, 0.3, 7};
            case SILVERFISH -> new double[] {8, 0.25, 1};
            // Every unlisted kind gets 20 health, 0.25 speed and 3 damage here, whereas in the
            // game a cow has 10 health and a zombie moves at 0.23.
            default -> new double[] {20, 0.25, 3};
        };
    }
    /**
     * Drops here are fixed single stacks with no chance, count or looting. In the game a wither
     * skeleton drops coal only some of the time, along with bones, and a cow drops leather and
     * beef, where here it drops nothing.
     */
    static List<ItemStack> drops(EntityType type) {
        return switch (type) {
            case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER -> List.of(new ItemStack(Material.ROTTEN_FLESH));
            case SKELETON, STRAY -> List.of(new ItemStack(Material.BONE), new ItemStack(Material.ARROW));
            case WITHER_SKELETON -> List.of(new ItemStack(Material.COAL));
            case SPIDER, CAVE_SPIDER -> List.of(new ItemStack(Material.STRING));
            case CREEPER -> List.of(new ItemStack(Material.GUNPOWDER));
            case BLAZE -> List.of(new ItemStack(Material.BLAZE_ROD));
            default -> List.of();
        };
    }
    /** Undead without a helmet start burning in daylight unless a plug-in cancels the combustion. */
    static void daylight(LivingImpl living) {
        boolean burns = living instanceof ZombieImpl z && z.burn && living.getType() != EntityType.HUSK && living.getType() != EntityType.ZOMBIFIED_PIGLIN
                || living instanceof SkeletonImpl s && s.burn && living.getType() != EntityType.WITHER_SKELETON;
        long time = living.getWorld().getTime();
        ItemStack helmet = living.getEquipment().getHelmet();
        // The game also keeps undead from burning in rain or water, and it wears down the helmet
        // that shields them. Neither is checked here, and only an open column above the head
        // counts as sunlight.
        if (!burns || time >= 12000 || living.getWorld().getEnvironment() != org.bukkit.World.Environment.NORMAL || (helmet != null && !helmet.getType().isAir())) return;
        if (living.getWorld().getHighestBlockYAt(living.getLocation()) >= living.getLocation().getBlockY() + 1) return;
        EntityCombustEvent event = new EntityCombustEvent(living, 8);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (!event.isCancelled()) living.setFireTicks((int) (event.getDuration() * 20));
    }

    public static class MobImpl extends LivingImpl implements Mob {
        private LivingEntity target;
        MobImpl(EntityType type, Location at) { super(type, at); }
        public LivingEntity getTarget() { return target; }
        public void setTarget(LivingEntity target) { this.target = target; }
    }
    public static class MonsterImpl extends MobImpl implements Monster { MonsterImpl(EntityType t, Location at) { super(t, at); } }
    public static class IllagerImpl extends MonsterImpl implements Illager { IllagerImpl(EntityType t, Location at) { super(t, at); } }
    public static class ZombieImpl extends MonsterImpl implements Zombie {
        boolean burn = true;
        ZombieImpl(EntityType t, Location at) { super(t, at); }
        public void setShouldBurnInDay(boolean burn) { this.burn = burn; }
    }
    public static class SkeletonImpl extends MonsterImpl implements AbstractSkeleton {
        boolean burn = true;
        SkeletonImpl(EntityType t, Location at) { super(t, at); }
        public void setShouldBurnInDay(boolean burn) { this.burn = burn; }
    }
    public static class PiglinImpl extends MonsterImpl implements PiglinAbstract {
        PiglinImpl(EntityType t, Location at) { super(t, at); }
    }
    public static class ArmorStandImpl extends LivingImpl implements ArmorStand {
        private boolean visible = true, marker, small, basePlate = true, arms;
        private final Set<String> locks = new HashSet<>();
        ArmorStandImpl(Location at) { super(EntityType.ARMOR_STAND, at); }
        public void setVisible(boolean visible) { this.visible = visible; }
        public void setMarker(boolean marker) { this.marker = marker; }
        /**
         * Small and marker stands keep the full 1.975 by 0.5 size from Entities.size here, while
         * the game halves a small stand and gives a marker no size.
         */
        public void setSmall(boolean small) { this.small = small; }
        public void setBasePlate(boolean basePlate) { this.basePlate = basePlate; }
        public void setArms(boolean arms) { this.arms = arms; }
        @Override public Map<String, Object> save() { Map<String, Object> map = super.save(); map.put("stand", List.of(visible, marker, small, basePlate, arms)); map.put("locks", new ArrayList<>(locks)); return map; }
        @Override void restore(Map<?, ?> map) {
            super.restore(map);
            List<?> f = (List<?>) map.get("stand");
            visible = (Boolean) f.get(0); marker = (Boolean) f.get(1); small = (Boolean) f.get(2); basePlate = (Boolean) f.get(3); arms = (Boolean) f.get(4);
            for (Object lock : (List<?>) map.get("locks")) locks.add((String) lock);
        }
        public void addEquipmentLock(EquipmentSlot slot, LockType type) { locks.add(slot + ":" + type); }
    }
    public static class ProjectileImpl extends EntityImpl implements Projectile {
        private Object shooter;
        ProjectileImpl(EntityType t, Location at) { super(t, at); }
        /**
         * Nothing here sets the shooter, so it stays null even where the game would report who
         * launched the projectile.
         */
        public Object getShooter() { return shooter; }
    }
    public static class InteractionImpl extends EntityImpl implements Interaction {
        private float width = 1, height = 1;
        private boolean responsive;
        InteractionImpl(Location at) { super(EntityType.INTERACTION, at); }
        public void setInteractionWidth(float width) { this.width = width; }
        public void setInteractionHeight(float height) { this.height = height; }
        public void setResponsive(boolean responsive) { this.responsive = responsive; }
        @Override public double getHeight() { return height; }
        @Override public double getWidth() { return width; }
    }
    public static class DisplayImpl extends EntityImpl implements Display {
        private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
        private int interpolation, teleport;
        DisplayImpl(EntityType t, Location at) { super(t, at); }
        public void setTransformation(Transformation transformation) { this.transformation = transformation; }
        public void setInterpolationDuration(int ticks) { interpolation = ticks; }
        public void setTeleportDuration(int ticks) { teleport = ticks; }
    }
    public static class ItemDisplayImpl extends DisplayImpl implements ItemDisplay {
        private ItemStack item;
        private ItemDisplayTransform transform = ItemDisplayTransform.FIXED;
        ItemDisplayImpl(Location at) { super(EntityType.ITEM_DISPLAY, at); }
        public ItemStack getItemStack() { return item == null ? new ItemStack(Material.AIR) : item.clone(); }
        public void setItemStack(ItemStack stack) { item = stack == null ? null : stack.clone(); }
        public void setItemDisplayTransform(ItemDisplayTransform transform) { this.transform = transform; }
    }
    public static class BlockDisplayImpl extends DisplayImpl implements BlockDisplay {
        private BlockData block = Material.AIR.createBlockData();
        BlockDisplayImpl(Location at) { super(EntityType.BLOCK_DISPLAY, at); }
        public void setBlock(BlockData block) { this.block = block.clone(); }
    }
}
