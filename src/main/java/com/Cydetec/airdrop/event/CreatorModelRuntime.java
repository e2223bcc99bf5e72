/*
 * Keeps one CreatorModelInstance per living entity, keyed by UUID, and advances a shared tick
 * counter from a scheduler task that runs every server tick. attach replaces any earlier instance
 * for the entity and starts idle when the definition declares it; playAnimation, get and detach
 * look instances up by UUID. Each tick drops instances whose entity is gone, not living, invalid
 * or dead, marking them removed first. shutdown cancels the task and marks every remaining
 * instance removed, and nothing in the class restarts the task afterwards.
 */
package com.Cydetec.airdrop.event;

import com.Cydetec.airdrop.AirdropPlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.bukkit.scheduler.BukkitTask;

public final class CreatorModelRuntime {
    private final AirdropPlugin plugin;
    /**
     * Insertion-ordered so getInstances lists instances in attach order; a re-attach moves the
     * entity to the end because its entry is removed first.
     */
    private final Map<UUID, CreatorModelInstance> instances = new LinkedHashMap<>();
    private final BukkitTask task;
    /**
     * Time base handed to instances when they start playing; it starts at 0 and rises by one on
     * each run of tick().
     */
    private long tick;

    public CreatorModelRuntime(AirdropPlugin plugin) {
        this.plugin = plugin;
        // Starts after a one-tick delay and repeats every tick; the task is kept so shutdown can
        // cancel it.
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    public CreatorModelInstance attach(LivingEntity entity, CreatorModelDefinition definition) {
        if (entity == null || definition == null || definition.getId().isBlank()) {
            return null;
        }
        // Marking the replaced instance removed lets anything still holding it see it as dead
        // instead of driving a stale model.
        CreatorModelInstance previous = instances.remove(entity.getUniqueId());
        if (previous != null) {
            previous.markRemoved();
        }
        CreatorModelInstance instance = new CreatorModelInstance(entity, definition, tick);
        instances.put(entity.getUniqueId(), instance);
        if (definition.hasAnimation("idle")) {
            instance.play("idle", tick);
        }
        plugin.getLogger().info("[CreatorRuntime] Attached model '" + definition.getId()
                + "' to " + entity.getUniqueId() + " with " + definition.getBones().size()
                + " bone contract(s) and " + definition.getAnimations().size() + " animation contract(s).");
        return instance;
    }

    public boolean playAnimation(LivingEntity entity, String animationId) {
        return entity != null && playAnimation(entity.getUniqueId(), animationId);
    }

    public boolean playAnimation(UUID entityId, String animationId) {
        CreatorModelInstance instance = instances.get(entityId);
        // Fails without changing state when nothing is attached, the instance was marked removed,
        // or its definition lacks the animation.
        if (instance == null || instance.isRemoved() || !instance.getDefinition().hasAnimation(animationId)) {
            return false;
        }
        instance.play(animationId, tick);
        return true;
    }

    public CreatorModelInstance get(UUID entityId) {
        return instances.get(entityId);
    }

    public void detach(UUID entityId) {
        CreatorModelInstance instance = instances.remove(entityId);
        if (instance != null) {
            instance.markRemoved();
        }
    }

    public Collection<CreatorModelInstance> getInstances() {
        // Read-only view backed by the map, so it reflects later attach, detach and tick cleanup.
        return Collections.unmodifiableCollection(instances.values());
    }

    private void tick() {
        tick++;
        instances.entrySet().removeIf(entry -> {
            // The pattern match also fails for a null lookup, so an unloaded or despawned entity
            // is dropped along with invalid or dead ones.
            boolean remove = !(Bukkit.getEntity(entry.getKey()) instanceof LivingEntity living)
                    || !living.isValid() || living.isDead();
            if (remove) {
                entry.getValue().markRemoved();
            }
            return remove;
        });
    }

    public void shutdown() {
        task.cancel();
        for (CreatorModelInstance instance : instances.values()) {
            instance.markRemoved();
        }
        instances.clear();
    }
}
