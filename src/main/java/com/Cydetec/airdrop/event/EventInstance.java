/*
 * Holds the changing runtime state of one running event: its lifecycle state, current stage,
 * active boss, the mobs spawned for the stage, participants and per-player damage. It also keeps
 * per-stage progress: activated objectives, hold seconds and fired boss health triggers. Setting
 * the stage index resets that per-stage progress, while stage mobs, participants and damage stay
 * until their clear methods are called. The start time is fixed at construction and the end time
 * is stamped on the first finished state; both drive running time and the timeout check.
 */
package com.Cydetec.airdrop.event;

import com.Cydetec.airdrop.Airdrop;
import com.Cydetec.airdrop.boss.BossInstance;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;

public class EventInstance {

    private final UUID instanceId;
    private final EventDefinition definition;
    private final Airdrop airdrop;
    private final Location eventLocation;
    private EventState state;
    private BossInstance activeBoss;
    /**
     * Stays -1 until setCurrentStageIndex is first called.
     */
    private int currentStageIndex = -1;
    private final Set<UUID> activeStageMobs = new HashSet<>();
    private final Set<String> activatedObjectives = new HashSet<>();
    private final Set<Integer> firedBossHealthTriggers = new HashSet<>();
    private int holdSeconds;
    /**
     * UUIDs of dead entities already handled for exchange loot, so a death seen twice is processed
     * once.
     */
    private final Set<UUID> exchangeHandled = new HashSet<>();
    private int exchangeDrops;

    /**
     * Returns true only the first time a UUID is marked, so the caller can skip duplicates.
     */
    public boolean markExchangeDeath(UUID uuid) {
        return exchangeHandled.add(uuid);
    }

    public int exchangeDrops() {
        return exchangeDrops;
    }

    public void addExchangeDrop() {
        exchangeDrops++;
    }

    /**
     * Returns the live set, not a copy, so callers add activated objectives to it directly; it is
     * emptied on each stage change.
     */
    public Set<String> objectives() {
        return activatedObjectives;
    }

    /**
     * Pre-increments: after a stage change the first call returns 1 and the third returns 3.
     */
    public int holdTick() {
        return ++holdSeconds;
    }

    public int holdSeconds() {
        return holdSeconds;
    }
    private final Set<UUID> participants = new LinkedHashSet<>();
    private final Map<UUID, Double> damageContributions = new LinkedHashMap<>();
    private final long startedAt;
    private long completedAt;

    public EventInstance(EventDefinition definition, Airdrop airdrop, Location eventLocation) {
        this.instanceId = UUID.randomUUID();
        this.definition = definition;
        this.airdrop = airdrop;
        // Stored as a clone and returned as a clone, so changes to an outside Location cannot move
        // the event.
        this.eventLocation = eventLocation.clone();
        this.state = EventState.PREPARING;
        this.startedAt = System.currentTimeMillis();
        this.completedAt = 0L;
    }

    public UUID getInstanceId() { return instanceId; }
    public EventDefinition getDefinition() { return definition; }
    public Airdrop getAirdrop() { return airdrop; }
    public Location getEventLocation() { return eventLocation.clone(); }
    public EventState getState() { return state; }

    /**
     * Null is ignored. The completion time is stamped only on the first switch to COMPLETED or
     * FAILED; later finished states keep that time, so running time stays fixed.
     */
    public void setState(EventState state) {
        if (state == null) return;
        this.state = state;
        if ((state == EventState.COMPLETED || state == EventState.FAILED) && completedAt == 0L) {
            this.completedAt = System.currentTimeMillis();
        }
    }

    public boolean isPreparing() { return state == EventState.PREPARING; }
    public boolean isActive() { return state == EventState.ACTIVE; }
    public boolean isCompleted() { return state == EventState.COMPLETED; }
    public boolean isFailed() { return state == EventState.FAILED; }
    public boolean isFinished() { return state == EventState.COMPLETED || state == EventState.FAILED; }

    public BossInstance getActiveBoss() { return activeBoss; }

    public void setActiveBoss(BossInstance activeBoss) {
        this.activeBoss = activeBoss;
    }

    public boolean hasActiveBoss() {
        // A boss counts as active only while it is set, alive and not defeated; a set but dead
        // boss returns false until clearActiveBoss.
        return activeBoss != null && activeBoss.isAlive() && !activeBoss.isDefeated();
    }

    public int getCurrentStageIndex() {
        return currentStageIndex;
    }

    /**
     * Resets objectives, hold seconds and fired boss triggers even when the same index is set
     * again; stage mobs are not cleared here.
     */
    public void setCurrentStageIndex(int currentStageIndex) {
        this.currentStageIndex = currentStageIndex;
        // a new stage starts with fresh scoped progression tracking
        activatedObjectives.clear();
        holdSeconds = 0;
        firedBossHealthTriggers.clear();
    }

    /**
     * Returns true only on the first call for a trigger index within a stage, so each health
     * trigger fires once per stage.
     */
    public boolean markBossHealthTriggerFired(int triggerIndex) {
        return firedBossHealthTriggers.add(triggerIndex);
    }

    public boolean hasBossHealthTriggerFired(int triggerIndex) {
        return firedBossHealthTriggers.contains(triggerIndex);
    }

    public void clearActiveBoss() {
        this.activeBoss = null;
    }

    public void addActiveStageMob(UUID entityId) {
        if (entityId == null) return;
        activeStageMobs.add(entityId);
    }

    public boolean removeActiveStageMob(UUID entityId) {
        if (entityId == null) return false;
        return activeStageMobs.remove(entityId);
    }

    public Set<UUID> getActiveStageMobs() {
        return Collections.unmodifiableSet(activeStageMobs);
    }

    public int getActiveStageMobCount() {
        return activeStageMobs.size();
    }

    public void clearActiveStageMobs() {
        activeStageMobs.clear();
    }

    public void addParticipant(UUID uuid) {
        if (uuid == null) return;
        participants.add(uuid);
    }

    public boolean isParticipant(UUID uuid) {
        if (uuid == null) return false;
        return participants.contains(uuid);
    }

    public Set<UUID> getParticipants() {
        return Collections.unmodifiableSet(participants);
    }

    public int getParticipantCount() {
        return participants.size();
    }

    public void clearParticipants() {
        participants.clear();
    }

    /**
     * Zero or negative damage is ignored; otherwise the player also becomes a participant and
     * amounts add up, e.g. 4.0 then 2.5 gives 6.5.
     */
    public void addDamageContribution(UUID uuid, double damage) {
        if (uuid == null || damage <= 0.0D) return;
        participants.add(uuid);
        damageContributions.merge(uuid, damage, Double::sum);
    }

    public double getDamageContribution(UUID uuid) {
        if (uuid == null) return 0.0D;
        return damageContributions.getOrDefault(uuid, 0.0D);
    }

    public Map<UUID, Double> getDamageContributions() {
        return Collections.unmodifiableMap(damageContributions);
    }

    public void clearDamageContributions() {
        damageContributions.clear();
    }

    public long getStartedAt() { return startedAt; }
    public long getCompletedAt() { return completedAt; }

    /**
     * Before completion this grows with the wall clock; afterwards it is frozen at completedAt
     * minus startedAt.
     */
    public long getRunningTimeMillis() {
        if (completedAt > 0L) {
            return completedAt - startedAt;
        }
        return System.currentTimeMillis() - startedAt;
    }

    /**
     * Finished events never time out. Example: 120 timeout seconds gives 120000 ms, so an event
     * that has run 120000 ms or longer has timed out.
     */
    public boolean hasTimedOut() {
        if (!definition.isTimeoutEnabled()) return false;
        if (isFinished()) return false;

        long timeoutMillis = definition.getTimeoutSeconds() * 1000L;
        return getRunningTimeMillis() >= timeoutMillis;
    }
}
