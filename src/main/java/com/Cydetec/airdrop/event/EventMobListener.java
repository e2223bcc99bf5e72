/*
 * Passes entity deaths to the event manager in two steps: exchange loot first, then at MONITOR the
 * kill is recorded with its killer, which Bukkit gives as null when no player killed the entity,
 * and the dead entity is checked as a possible event mob.
 */
package com.Cydetec.airdrop.event;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

public class EventMobListener implements Listener {

    private final EventManager eventManager;

    public EventMobListener(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    // Exchange drops are handled at HIGHEST, before the MONITOR death handler below.
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void exchangeDrops(EntityDeathEvent event) {
        eventManager.dropExchangeLoot(event);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        eventManager.recordWaveKill(event.getEntity().getUniqueId(),
            event.getEntity().getKiller());
        eventManager.handleEventMobDeath(event.getEntity().getUniqueId());
    }
}
