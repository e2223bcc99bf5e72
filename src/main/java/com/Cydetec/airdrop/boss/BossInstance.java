/*
 * Pairs a spawned living entity with its boss definition and an optional boss bar, and tracks the
 * defeated and removed flags that callers set. The entity's UUID is read once at construction. The
 * bar's fill follows the entity's current health divided by its maximum health.
 */
package com.Cydetec.airdrop.boss;

import java.util.UUID;

import org.bukkit.boss.BossBar;
import org.bukkit.entity.LivingEntity;

public class BossInstance {

    private final BossDefinition definition;
    private final LivingEntity entity;
    /**
     * May be null; hasBossBar, updateBossBarProgress and removeBossBar each check for this.
     */
    private final BossBar bossBar;
    private final UUID entityUuid;
    private boolean defeated;
    private boolean removed;

    public BossInstance(BossDefinition definition, LivingEntity entity, BossBar bossBar) {
        this.definition = definition;
        this.entity = entity;
        this.bossBar = bossBar;
        this.entityUuid = entity.getUniqueId();
        this.defeated = false;
        this.removed = false;
    }

    public BossDefinition getDefinition() {
        return definition;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public UUID getEntityUuid() {
        return entityUuid;
    }

    public BossBar getBossBar() {
        return bossBar;
    }

    public boolean hasBossBar() {
        return bossBar != null;
    }

    public boolean isDefeated() {
        return defeated;
    }

    public void setDefeated(boolean defeated) {
        this.defeated = defeated;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public boolean isAlive() {
        // Checks validity and death separately, so an entity that is removed or unloaded counts as
        // not alive even if it was never killed.
        return entity != null && entity.isValid() && !entity.isDead();
    }

    public void updateBossBarProgress() {
        if (bossBar == null || entity == null) return;

        double max = entity.getMaxHealth();
        // A non-positive maximum would make the division infinite or NaN, so the bar is simply
        // emptied.
        if (max <= 0) {
            bossBar.setProgress(0.0);
            return;
        }

        double progress = entity.getHealth() / max;
        // The ratio is clamped because the bar accepts only values from 0 to 1; for example, 150
        // health against a maximum of 100 shows as 1.0.
        progress = Math.max(0.0, Math.min(1.0, progress));
        bossBar.setProgress(progress);
    }

    public void removeBossBar() {
        if (bossBar == null) return;

        // Detaches every viewer, then hides the bar; the bar object itself stays referenced.
        bossBar.removeAll();
        bossBar.setVisible(false);
    }
}
