/*
 * Plays a timed entrance for a living entity. GROUND_RISE lifts it out of the ground to its final
 * spot, and SUMMON keeps it invisible there while particles play. Before either starts,
 * prepareEntity saves the entity's AI, invulnerability, gravity and invisibility flags and its
 * target coordinates into its persistent data, then freezes it and schedules a watchdog.
 * restoreEntity alone puts the flags back, teleports to the target and drops the UUID from all
 * three tracking maps. It is reached from the animation's last tick, the watchdog, close and chunk
 * loading.
 */
package com.Cydetec.airdrop.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Executes declarative spawn animations for any LivingEntity.
 *
 * Entity state is also written to the entity PDC while an animation is in
 * progress. If the chunk/world unloads before the task finishes, Bukkit
 * re-creates the Java entity object later and EntitiesLoadEvent can restore
 * AI/invulnerability/gravity instead of leaving the mob immobile forever.
 */
public class SpawnAnimationPlayer implements Listener {

    private final JavaPlugin plugin;
    /**
     * Stored on the entity itself so the data survives an unload. The state is a bitmask: 1 AI, 2
     * invulnerable, 4 gravity, 8 invisible.
     */
    private final NamespacedKey stateKey = new NamespacedKey("airdrops", "spawn_animation_state");
    private final NamespacedKey targetKey = new NamespacedKey("airdrops", "spawn_animation_target");
    /**
     * Entities currently mid-animation, and the fallback restore task and the animation task for
     * each, all keyed by UUID.
     */
    private final Map<UUID, LivingEntity> pending = new HashMap<>();
    private final Map<UUID, BukkitTask> watchdogs = new HashMap<>();
    private final Map<UUID, BukkitTask> animations = new HashMap<>();

    public SpawnAnimationPlayer(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Does nothing for null input, a location with no world, an instant type or a non-positive
     * duration, and a null animation counts as instant. finalLocation is cloned, so later changes
     * by the caller do not move the target.
     */
    public void play(LivingEntity entity, Location finalLocation, SpawnAnimationDefinition animation) {
        if (entity == null || finalLocation == null || finalLocation.getWorld() == null) {
            return;
        }

        SpawnAnimationDefinition safeAnimation = animation != null
                ? animation
                : SpawnAnimationDefinition.instant();

        if (safeAnimation.isInstant() || safeAnimation.getDurationTicks() <= 0) {
            return;
        }

        switch (safeAnimation.getType()) {
            case GROUND_RISE -> playGroundRise(entity, finalLocation.clone(), safeAnimation);
            case SUMMON -> playSummon(entity, finalLocation.clone(), safeAnimation);
            default -> {
            }
        }
    }

    private void playGroundRise(LivingEntity entity,
                                Location finalLocation,
                                SpawnAnimationDefinition animation) {
        // Duration is clamped to 1..1200 ticks and the sink depth to 1..2 blocks. For example, a
        // 2-block-tall mob sinks 1.3 blocks, and a 1-block one sinks the minimum of 1.0.
        int duration = Math.min(1200, Math.max(1, animation.getDurationTicks()));
        double depth = Math.min(2.0, Math.max(1.0, entity.getHeight() * 0.65));
        Location start = finalLocation.clone().subtract(0, depth, 0);
        // prepareEntity first ends any earlier animation, whose restore teleports to the old
        // target; if the teleport to start came first, that restore would undo the sinking.
        prepareEntity(entity, finalLocation, duration);

        entity.teleport(start);
        playSound(finalLocation, animation);

        // Registered under the UUID so restoreEntity can cancel it. If the entity dies or is
        // removed, the task just stops, and the watchdog or a later chunk load handles the saved
        // state.
        animations.put(entity.getUniqueId(), new BukkitRunnable() {
            private int tick = 0;

            @Override
            public void run() {
                if (!entity.isValid() || entity.isDead()) {
                    cancel();
                    return;
                }

                double progress = Math.min(1.0, tick / (double) duration);
                // Ease-out, fast at first and slow at the end: at half time, progress 0.5 gives
                // eased 0.75, so the entity has risen three quarters of depth.
                double eased = 1.0 - Math.pow(1.0 - progress, 2.0);
                Location current = start.clone().add(0, depth * eased, 0);
                entity.teleport(current);

                if (tick % 3 == 0) {
                    spawnParticles(finalLocation, animation);
                }

                // Tick 0 runs at once, so the final step comes at tick == duration, after duration
                // + 1 runs; the last teleport snaps to the exact target.
                if (tick >= duration) {
                    entity.teleport(finalLocation);
                    restoreEntity(entity);
                    spawnParticles(finalLocation, animation);
                    cancel();
                    return;
                }
                tick++;
            }
        }.runTaskTimer(plugin, 0L, 1L));
    }

    private void playSummon(LivingEntity entity,
                            Location finalLocation,
                            SpawnAnimationDefinition animation) {
        int duration = Math.min(1200, Math.max(1, animation.getDurationTicks()));
        prepareEntity(entity, finalLocation, duration);
        // Invisibility is set after prepareEntity, so the saved flag holds the entity's own
        // earlier visibility, which restoreEntity puts back.
        entity.setInvisible(true);
        entity.teleport(finalLocation);

        playSound(finalLocation, animation);

        animations.put(entity.getUniqueId(), new BukkitRunnable() {
            private int tick = 0;

            @Override
            public void run() {
                if (!entity.isValid() || entity.isDead()) {
                    cancel();
                    return;
                }

                if (tick % 3 == 0) {
                    spawnParticles(finalLocation, animation);
                }

                if (tick >= duration) {
                    entity.setInvisible(false);
                    restoreEntity(entity);
                    spawnParticles(finalLocation, animation);
                    cancel();
                    return;
                }
                tick++;
            }
        }.runTaskTimer(plugin, 0L, 1L));
    }

    private void prepareEntity(LivingEntity entity, Location finalLocation, int duration) {
        // Ends any animation already running on this entity first, so the flags saved next are its
        // normal ones rather than the frozen state of the earlier run.
        restoreEntity(entity);

        int stateBitmask = 0;
        if (entity.hasAI()) {
            stateBitmask |= 1;
        }
        if (entity.isInvulnerable()) {
            stateBitmask |= 2;
        }
        if (entity.hasGravity()) {
            stateBitmask |= 4;
        }
        if (entity.isInvisible()) {
            stateBitmask |= 8;
        }

        // The coordinates are stored as raw double bits so they round-trip exactly. The world is
        // not stored; restoreEntity uses whatever world the entity is in at that point.
        entity.getPersistentDataContainer().set(stateKey, PersistentDataType.INTEGER, stateBitmask);
        long[] coordinates = new long[]{
                Double.doubleToLongBits(finalLocation.getX()),
                Double.doubleToLongBits(finalLocation.getY()),
                Double.doubleToLongBits(finalLocation.getZ())
        };
        entity.getPersistentDataContainer().set(
                targetKey,
                PersistentDataType.LONG_ARRAY,
                coordinates
        );

        pending.put(entity.getUniqueId(), entity);
        entity.setAI(false);
        entity.setInvulnerable(true);
        entity.setGravity(false);

        try {
            // Fires 20 ticks after the animation should have ended. If the entity is no longer
            // valid, only the tracking is dropped, and the saved data stays on the entity for a
            // later chunk load to restore.
            long watchdogTicks = Math.min(1200L, duration) + 20L;
            watchdogs.put(entity.getUniqueId(), plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (entity.isValid()) {
                    restoreEntity(entity);
                } else {
                    pending.remove(entity.getUniqueId());
                    watchdogs.remove(entity.getUniqueId());
                    animations.remove(entity.getUniqueId());
                }
            }, watchdogTicks));
        } catch (RuntimeException schedulingFailure) {
            // If scheduling fails, the freeze is undone at once before rethrowing, so the entity
            // is not left frozen with no watchdog.
            restoreEntity(entity);
            throw schedulingFailure;
        }
    }

    /**
     * Does nothing when no state is saved, so repeat calls and unrelated entities are left alone.
     * The finally block clears the saved state and the tracking even if a setter or the teleport
     * throws, so the same state is never applied twice, and stops the animation task, so an
     * earlier animation cannot move the entity during a new one.
     */
    private void restoreEntity(LivingEntity entity) {
        Integer state = entity.getPersistentDataContainer().get(stateKey, PersistentDataType.INTEGER);
        if (state == null) {
            return;
        }
        long[] targetCoordinates = entity.getPersistentDataContainer().get(
                targetKey,
                PersistentDataType.LONG_ARRAY
        );

        try {
            entity.setAI((state & 1) != 0);
            entity.setInvulnerable((state & 2) != 0);
            entity.setGravity((state & 4) != 0);
            entity.setInvisible((state & 8) != 0);
            // Dead entities are not moved, and a missing or malformed target still lets the flags
            // be restored.
            if (!entity.isDead()
                    && targetCoordinates != null
                    && targetCoordinates.length == 3) {
                entity.teleport(new Location(
                        entity.getWorld(),
                        Double.longBitsToDouble(targetCoordinates[0]),
                        Double.longBitsToDouble(targetCoordinates[1]),
                        Double.longBitsToDouble(targetCoordinates[2])
                ));
            }
        } finally {
            entity.getPersistentDataContainer().remove(stateKey);
            entity.getPersistentDataContainer().remove(targetKey);
            pending.remove(entity.getUniqueId());
            BukkitTask watchdog = watchdogs.remove(entity.getUniqueId());
            if (watchdog != null) {
                watchdog.cancel();
            }
            BukkitTask animation = animations.remove(entity.getUniqueId());
            if (animation != null) {
                animation.cancel();
            }
        }
    }

    /**
     * True from prepareEntity until restoreEntity for this entity.
     */
    public boolean isPlaying(LivingEntity entity) {
        return pending.containsKey(entity.getUniqueId());
    }

    public void close() {
        // Restores every pending entity, which also cancels its watchdog and animation. The loop
        // runs over a copy because restoreEntity removes entries from pending.
        for (LivingEntity entity : new ArrayList<>(pending.values())) {
            restoreEntity(entity);
        }
        pending.clear();
        for (BukkitTask task : watchdogs.values()) {
            task.cancel();
        }
        watchdogs.clear();
    }

    @EventHandler
    public void loaded(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            if (entity instanceof LivingEntity living) {
                restoreEntity(living);
            }
        }
    }

    private void spawnParticles(Location location, SpawnAnimationDefinition animation) {
        World world = location.getWorld();
        if (world == null
                || animation.getParticle() == null
                || animation.getParticleCount() <= 0) {
            return;
        }

        Particle particle;
        try {
            particle = Particle.valueOf(animation.getParticle().trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return;
        }

        double radius = animation.getParticleRadius();
        int count = animation.getParticleCount();

        try {
            // These block-based particles take BlockData, so they get dirt and sit lower and
            // flatter, 0.25 up with a 0.35 vertical spread.
            if (particle == Particle.BLOCK
                    || particle == Particle.BLOCK_CRUMBLE
                    || particle == Particle.FALLING_DUST) {
                BlockData data = Material.DIRT.createBlockData();
                world.spawnParticle(
                        particle,
                        location.clone().add(0, 0.25, 0),
                        count,
                        radius,
                        0.35,
                        radius,
                        0.05,
                        data
                );
            } else {
                world.spawnParticle(
                        particle,
                        location.clone().add(0, 0.75, 0),
                        count,
                        radius,
                        0.75,
                        radius,
                        0.02
                );
            }
        } catch (RuntimeException ignored) {
            // The particle may require data this call does not supply.
        }
    }

    /**
     * Plays at a fixed volume and pitch of 1.0; the name is trimmed and upper-cased before the
     * lookup.
     */
    private void playSound(Location location, SpawnAnimationDefinition animation) {
        if (animation.getSound() == null || location.getWorld() == null) {
            return;
        }

        try {
            Sound sound = Sound.valueOf(animation.getSound().trim().toUpperCase(Locale.ROOT));
            location.getWorld().playSound(location, sound, 1.0f, 1.0f);
        } catch (RuntimeException ignored) {
            // Unknown sounds should not prevent the entity from spawning.
        }
    }
}
