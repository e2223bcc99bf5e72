/*
 * Draws the Infernal Golem resource-pack visual by spawning a rigid multi-part model at a living
 * host, hiding the host and adding an Interaction entity as a larger hitbox. A repeating task
 * moves the hitbox and model with the host every tick and removes them once the host dies or
 * becomes invalid. Damage dealt to a hitbox is cancelled and passed to its host through
 * hitboxToHost. Model reloading is split in two steps: prepareModel, which can throw, and
 * applyModel, which swaps the model in.
 */
package com.Cydetec.airdrop.event;

import com.Cydetec.airdrop.AirdropPlugin;
import com.Cydetec.airdrop.ContentFiles;
import com.Cydetec.airdrop.ContentInstall;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class JavaResourcePackVisualRenderer implements Listener {
    private final AirdropPlugin plugin;
    /**
     * Maps each hitbox entity UUID to its host UUID; entries are removed when the follow task ends
     * or when a hit finds the host gone.
     */
    private final Map<UUID, UUID> hitboxToHost = new HashMap<>();
    private final CreatorModelRuntime modelRuntime;
    private CreatorModelDefinition infernalGolemModel;
    private final CreatorModelProvider modelProvider;

    public JavaResourcePackVisualRenderer(AirdropPlugin plugin) {
        this.plugin = plugin;
        this.modelRuntime = new CreatorModelRuntime(plugin);
        this.modelProvider = new CreatorRigidModelProvider(plugin);
        // A failed load at construction falls back to a minimal model with a single root part and
        // one looping idle animation.
        CreatorModelDefinition loaded = new CreatorModelLoader(plugin).load("infernal_golem");
        this.infernalGolemModel = loaded != null ? loaded :
            new CreatorModelDefinition("infernal_golem", List.of("root"),
                List.of(new CreatorAnimationDefinition("idle", true, 40)));
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public CreatorModelDefinition prepareModel() {
        // Loads without changing state. Null is accepted only when ContentInstall.core(plugin) is
        // true and the model file is absent; otherwise a failed load throws, and the current model
        // stays because only applyModel replaces it.
        CreatorModelDefinition loaded = new CreatorModelLoader(plugin).load("infernal_golem");
        if (loaded == null && ContentInstall.core(plugin)
            && !ContentFiles.file(plugin, "creator-models/infernal_golem.yml").exists()) {
            // No authored model file exists yet: keep the current model.
            return infernalGolemModel;
        }
        if (loaded == null) {
            throw new IllegalArgumentException("Invalid authored Infernal Golem model");
        }
        return loaded;
    }

    public void applyModel(CreatorModelDefinition prepared) {
        this.infernalGolemModel = prepared;
    }

    public boolean supports(VisualDefinition visual) {
        return visual != null
                && visual.getRenderer() != null
                && visual.getRenderer().equalsIgnoreCase("RESOURCE_PACK")
                && visual.hasJavaResourcePackBinding();
    }

    public boolean render(LivingEntity host, VisualDefinition visual) {
        if (host == null || !supports(visual)) {
            return false;
        }

        // Only the visual with id infernal_golem, in any case, is drawn; other visuals return
        // false.
        if (!"infernal_golem".equalsIgnoreCase(visual.getId())) {
            return false;
        }

        // The Java item must resolve to a material that is an item, or nothing is spawned.
        Material item = parseMaterial(visual.getJavaItem());
        if (item == null || !item.isItem()) {
            return false;
        }

        CreatorRenderedModel rigid = modelProvider.spawn(host, infernalGolemModel, item);
        // The host has not been hidden yet at this point, so a failed spawn leaves it visible.
        if (rigid == null) {
            plugin.getLogger().warning("[CreatorRuntime] Rigid Infernal Golem could not spawn.");
            return false;
        }
        modelRuntime.attach(host, infernalGolemModel);

        host.setInvisible(true);
        // Hitbox size and flags are set in the spawn callback before the entity enters the world;
        // being non-persistent, it is not saved with the chunk.
        Interaction hitbox = host.getWorld().spawn(host.getLocation(), Interaction.class, marker -> {
            marker.setInteractionWidth(3.6F);
            marker.setInteractionHeight(4.6F);
            marker.setResponsive(true);
            marker.setPersistent(false);
            marker.addScoreboardTag("airdrop_boss_hitbox");
        });
        hitboxToHost.put(hitbox.getUniqueId(), host.getUniqueId());

        plugin.getLogger().info("[CreatorRuntime] RIGID BOSS provider active with "
            + rigid.size() + " rigid render part(s). Root yaw follows host directly; animation disabled.");

        // Keeps the hitbox and rendered parts on the host; cleans up once the host is gone.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Cleanup order: the hitbox and its mapping, then the model parts, then the
                // runtime attachment, then this task stops.
                if (!host.isValid() || host.isDead()) {
                    if (hitbox.isValid()) hitbox.remove();
                    hitboxToHost.remove(hitbox.getUniqueId());
                    modelProvider.remove(rigid);
                    modelRuntime.detach(host.getUniqueId());
                    cancel();
                    return;
                }
                if (hitbox.isValid()) {
                    // Keeps the hitbox 0.05 blocks above the host on each tick.
                    hitbox.teleport(host.getLocation().clone().add(0, 0.05, 0));
                }
                modelProvider.update(rigid, host.getLocation());
            }
        }.runTaskTimer(plugin, 0L, 1L);

        plugin.getLogger().info("Attached rigid Infernal Golem provider to " + host.getUniqueId() + ".");
        return true;
    }

    /**
     * Cancels damage to a tracked hitbox and deals the same amount to its host instead.
     */
    @EventHandler(ignoreCancelled = true)
    public void onHitboxDamage(EntityDamageByEntityEvent event) {
        UUID hostId = hitboxToHost.get(event.getEntity().getUniqueId());
        if (hostId == null) {
            return;
        }

        event.setCancelled(true);
        // A hitbox whose host is missing, dead or invalid is unmapped and removed.
        if (!(Bukkit.getEntity(hostId) instanceof LivingEntity host) || !host.isValid() || host.isDead()) {
            hitboxToHost.remove(event.getEntity().getUniqueId());
            if (event.getEntity().isValid()) {
                event.getEntity().remove();
            }
            return;
        }

        Entity damager = event.getDamager();
        // Projectile hits are credited to their shooter, so the host sees the shooter as the
        // damager.
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            damager = shooter;
        }

        host.damage(event.getDamage(), damager);
    }

    /**
     * Trims, upper-cases and strips a minecraft: prefix, e.g. " minecraft:stick " becomes STICK;
     * an unknown name gives null.
     */
    private Material parseMaterial(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        return Material.matchMaterial(key);
    }
}
