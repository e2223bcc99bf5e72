/*
 * Tags encounter mobs with a random session id, stops tagged zombies and skeletons from burning in
 * daylight, and removes tagged mobs that come from another session or are no longer claimed by the
 * event or boss managers. Removal is checked as chunks load entities and on a full scan through
 * scanLoaded.
 */
package com.Cydetec.airdrop;

import java.util.List;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.AbstractSkeleton;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.persistence.PersistentDataType;

public final class EncounterMobCleanup implements Listener {
    private final AirdropPlugin plugin;
    /**
     * A new id per instance, so tags written by any earlier instance never match.
     */
    private final String session = UUID.randomUUID().toString();
    private final NamespacedKey key = new NamespacedKey("airdrops", "encounter_session");

    public EncounterMobCleanup(AirdropPlugin plugin) { this.plugin = plugin; }

    public void tag(Entity entity) {
        if (entity instanceof Zombie zombie) zombie.setShouldBurnInDay(false);
        if (entity instanceof AbstractSkeleton skeleton) skeleton.setShouldBurnInDay(false);
        // Tags any entity, but only zombies and skeletons are daylight-proofed.
        entity.getPersistentDataContainer().set(key, PersistentDataType.STRING, session);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void sunlight(EntityCombustEvent event) {
        // Requires the exact base event class, so by-entity and by-block combust subclasses still
        // burn tagged mobs.
        if (event.getClass() != EntityCombustEvent.class || !(event.getEntity() instanceof Zombie
                || event.getEntity() instanceof AbstractSkeleton)) return;
        if (!session.equals(event.getEntity().getPersistentDataContainer().get(key, PersistentDataType.STRING))) return;
        event.setCancelled(true);
    }

    /** Removes tagged mobs from another session, or ones no longer tracked by an encounter or boss. */
    void check(Entity entity) {
        String marker = entity.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        if (marker == null) return;
        boolean ownsEncounter = plugin.getEventManager() != null
                && plugin.getEventManager().tracksMob(entity.getUniqueId());
        // The boss lookup is only made when no encounter tracks the mob.
        boolean ownsBossChase = !ownsEncounter && plugin.getBossManager() != null
                && plugin.getBossManager().isAirdropsBoss(entity.getUniqueId());
        if (!session.equals(marker) || (!ownsEncounter && !ownsBossChase)) entity.remove();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void loaded(EntitiesLoadEvent event) {
        // Runs at MONITOR after other plugins have handled the load.
        for (Entity entity : event.getEntities()) check(entity);
    }

    public void scanLoaded() {
        for (World world : plugin.getServer().getWorlds()) {
            for (Entity entity : world.getEntities()) check(entity);
        }
    }
}
