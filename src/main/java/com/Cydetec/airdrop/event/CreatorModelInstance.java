/*
 * Tracks the animation state of one model bound to a host entity: which animation is playing, the
 * tick it started, and whether the instance has been removed.
 */
package com.Cydetec.airdrop.event;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.LivingEntity;

public final class CreatorModelInstance {
    private final UUID hostUuid;
    private final CreatorModelDefinition definition;
    /**
     * Starts as "idle" even when the definition has no such animation.
     */
    private String currentAnimation = "idle";
    private long animationStartedTick = 0L;
    private boolean removed;

    /**
     * host must be non-null, because its UUID is read here.
     */
    CreatorModelInstance(LivingEntity host, CreatorModelDefinition definition, long animationStartedTick) {
        this.hostUuid = host.getUniqueId();
        this.definition = definition;
        this.animationStartedTick = animationStartedTick;
    }

    public UUID getHostUuid() {
        return hostUuid;
    }

    public CreatorModelDefinition getDefinition() {
        return definition;
    }

    public String getCurrentAnimation() {
        return currentAnimation;
    }

    public long getAnimationStartedTick() {
        return animationStartedTick;
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * Blank ids, and ids the definition lacks, are ignored, leaving both the animation and its
     * start tick as they were. Replaying the current id restarts its tick.
     */
    void play(String animationId, long currentTick) {
        final String normalized = animationId == null ? "" : animationId.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank() || !definition.hasAnimation(normalized)) {
            return;
        }
        currentAnimation = normalized;
        animationStartedTick = currentTick;
    }

    /**
     * One-way: nothing here clears the flag.
     */
    void markRemoved() {
        this.removed = true;
    }
}
