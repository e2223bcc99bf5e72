/*
 * Holds the settings for one trigger at a given health percent: which entity type to spawn, how
 * many, within what radius, the messages to send, a spawn animation and an optional visual id. The
 * constructor clamps or replaces out-of-range and null inputs, so every getter returns a usable
 * value except the entity type and visual id.
 */
package com.Cydetec.airdrop.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BossHealthTriggerDefinition {
    private final double healthPercent;
    private final String entityType;
    private final int amount;
    private final double radius;
    private final List<String> messages;
    private final SpawnAnimationDefinition spawnAnimation;
    private final String visualId;

    /**
     * Uses the instant spawn animation and no visual id.
     */
    public BossHealthTriggerDefinition(double healthPercent, String entityType, int amount, double radius, List<String> messages) {
        this(healthPercent, entityType, amount, radius, messages, SpawnAnimationDefinition.instant(), null);
    }

    public BossHealthTriggerDefinition(double healthPercent, String entityType, int amount, double radius, List<String> messages, SpawnAnimationDefinition spawnAnimation) {
        this(healthPercent, entityType, amount, radius, messages, spawnAnimation, null);
    }

    public BossHealthTriggerDefinition(double healthPercent, String entityType, int amount, double radius, List<String> messages, SpawnAnimationDefinition spawnAnimation, String visualId) {
        // Clamps to 0..100, so 150 becomes 100 and -5 becomes 0.
        this.healthPercent = Math.max(0.0D, Math.min(100.0D, healthPercent));
        this.entityType = entityType;
        // Zero or negative amounts become 1, so a trigger always spawns at least one entity.
        this.amount = Math.max(1, amount);
        this.radius = Math.max(0.0D, radius);
        // Copies the caller's list, so later edits to it do not show here; null becomes an empty
        // list.
        this.messages = messages == null ? new ArrayList<String>() : new ArrayList<String>(messages);
        // A null animation falls back to instant, so getSpawnAnimation never returns null.
        this.spawnAnimation = spawnAnimation == null ? SpawnAnimationDefinition.instant() : spawnAnimation;
        this.visualId = visualId;
    }

    public double getHealthPercent() {
        return healthPercent;
    }

    public String getEntityType() {
        return entityType;
    }

    public int getAmount() {
        return amount;
    }

    public double getRadius() {
        return radius;
    }

    public List<String> getMessages() {
        // Read-only view, so callers cannot change the stored messages.
        return Collections.unmodifiableList(messages);
    }

    public SpawnAnimationDefinition getSpawnAnimation() {
        return spawnAnimation;
    }

    public String getVisualId() {
        return visualId;
    }
}
