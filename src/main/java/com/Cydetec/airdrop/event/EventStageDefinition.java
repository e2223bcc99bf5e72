/*
 * Describes one configured stage of an event: its type, messages, the mob type and count with a
 * spawn radius, the boss provider and id with a spawn offset, boss health triggers, a spawn
 * animation and an optional visual id. The constructors normalize input and copy lists. layout
 * then lays optional settings from a parsed config map over the defaults and returns the same
 * object, so it can be chained after construction. Only the fields set by layout can change after
 * construction.
 */
package com.Cydetec.airdrop.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EventStageDefinition {

    public enum Type {
        WAVE,
        BOSS,
        HOLD,
        ACTIVATE
    }

    private final String id;
    private final Type type;
    private final List<String> messages;
    private final String entityType;
    private final int amount;
    private final double radius;
    private final String bossProvider;
    private final String bossId;
    private final double offsetX;
    private final double offsetY;
    private final double offsetZ;
    private final List<BossHealthTriggerDefinition> healthTriggers;
    private final SpawnAnimationDefinition spawnAnimation;
    private final String visualId;

    /**
     * Defaults used when layout is never called or the map lacks a key: guards and reinforcements
     * on, no zones or objectives, 30 seconds.
     */
    private boolean spawnGuards = true;
    private boolean reinforcementsEnabled = true;

    public boolean shouldSpawnGuards() { return spawnGuards; }
    public boolean areReinforcementsEnabled() { return reinforcementsEnabled; }
    private List<String> zones = List.of();
    private List<String> objectives = List.of();
    private int durationSeconds = 30;

    public List<String> getZones() { return zones; }
    public List<String> getObjectives() { return objectives; }
    public int getDurationSeconds() { return durationSeconds; }

    /**
     * Only values of the expected type are applied; a missing key or a wrong type, such as the
     * string "true" for spawn-guards, keeps the current value. List entries are turned into
     * strings with toString, and the resulting lists cannot be modified.
     */
    public EventStageDefinition layout(Map<?, ?> map) {
        if (map.get("spawn-guards") instanceof Boolean b) spawnGuards = b;
        if (map.get("reinforcements-enabled") instanceof Boolean b) reinforcementsEnabled = b;
        if (map.get("zones") instanceof List<?> z) zones = z.stream().map(Object::toString).toList();
        if (map.get("objectives") instanceof List<?> o) objectives = o.stream().map(Object::toString).toList();
        // Clamped to 5..300: 600 becomes 300, 2 becomes 5, and 12.9 is cut to 12.
        if (map.get("duration-seconds") instanceof Number d) durationSeconds = Math.max(5, Math.min(300, d.intValue()));
        return this;
    }

    public EventStageDefinition(String id,
                                Type type,
                                List<String> messages,
                                String entityType,
                                int amount,
                                double radius,
                                String bossProvider,
                                String bossId,
                                double offsetX,
                                double offsetY,
                                double offsetZ,
                                List<BossHealthTriggerDefinition> healthTriggers) {
        // Delegates with an instant spawn animation and no visual id.
        this(id, type, messages, entityType, amount, radius, bossProvider, bossId,
            offsetX, offsetY, offsetZ, healthTriggers, SpawnAnimationDefinition.instant(), null);
    }

    public EventStageDefinition(String id,
                                Type type,
                                List<String> messages,
                                String entityType,
                                int amount,
                                double radius,
                                String bossProvider,
                                String bossId,
                                double offsetX,
                                double offsetY,
                                double offsetZ,
                                List<BossHealthTriggerDefinition> healthTriggers,
                           SpawnAnimationDefinition spawnAnimation) {
        // Delegates with no visual id.
        this(id, type, messages, entityType, amount, radius, bossProvider, bossId, offsetX, offsetY, offsetZ, healthTriggers, spawnAnimation, null);
    }

    /** Full constructor with an optional visual id. */
    public EventStageDefinition(String id,
                                Type type,
                                List<String> messages,
                                String entityType,
                                int amount,
                                double radius,
                                String bossProvider,
                                String bossId,
                                double offsetX,
                                double offsetY,
                                double offsetZ,
                                List<BossHealthTriggerDefinition> healthTriggers,
                                SpawnAnimationDefinition spawnAnimation,
                                String visualId) {
        this.id = id;
        this.type = type;
        // Lists are copied, so later changes to the caller's list do not reach the stage; null
        // becomes an empty list.
        this.messages = messages == null ? new ArrayList<>() : new ArrayList<>(messages);
        this.entityType = entityType;
        // Amount is at least 1 (0 or -3 become 1) and radius at least 0.
        this.amount = Math.max(1, amount);
        this.radius = Math.max(0.0D, radius);
        this.bossProvider = bossProvider;
        this.bossId = bossId;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.healthTriggers = healthTriggers == null ? new ArrayList<>() : new ArrayList<>(healthTriggers);
        // A null animation falls back to an instant one, so getSpawnAnimation never returns null.
        this.spawnAnimation = spawnAnimation == null ? SpawnAnimationDefinition.instant() : spawnAnimation;
        this.visualId = visualId;
    }

    public String getId() { return id; }
    public Type getType() { return type; }
    /**
     * List getters wrap the internal copies in read-only views.
     */
    public List<String> getMessages() { return Collections.unmodifiableList(messages); }
    public String getEntityType() { return entityType; }
    public int getAmount() { return amount; }
    public double getRadius() { return radius; }
    public String getBossProvider() { return bossProvider; }
    public String getBossId() { return bossId; }
    public double getOffsetX() { return offsetX; }
    public double getOffsetY() { return offsetY; }
    public double getOffsetZ() { return offsetZ; }
    public List<BossHealthTriggerDefinition> getHealthTriggers() { return Collections.unmodifiableList(healthTriggers); }
    public SpawnAnimationDefinition getSpawnAnimation() { return spawnAnimation; }
    public String getVisualId() { return visualId; }
}
