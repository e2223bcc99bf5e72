/*
 * Holds the settings of one event: boss provider, id and offset, messages for start, completion
 * and failure, timeout, participation rewards and an optional list of stages. The shorter
 * constructor delegates to the full one with no stages. Every list is copied on construction, with
 * null becoming an empty list, and getters return read-only views, so neither the caller's list
 * nor a returned one can change the definition. Participation minimum damage is clamped at zero;
 * the other values are stored as given.
 */
package com.Cydetec.airdrop.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventDefinition {
    private final String id;
    private final boolean enabled;
    private final String displayName;
    private final boolean lockAirdropUntilComplete;
    private final String bossProvider;
    private final String bossId;
    /**
     * Boss offsets are stored as raw doubles with no range check.
     */
    private final double bossOffsetX;
    private final double bossOffsetY;
    private final double bossOffsetZ;
    private final List<String> startMessages;
    private final List<String> completeMessages;
    private final List<String> failedMessages;
    private final boolean timeoutEnabled;
    /**
     * Stored as given, independent of timeoutEnabled, with no check for zero or negative values.
     */
    private final int timeoutSeconds;
    private final boolean participationRewardsEnabled;
    private final List<String> participationRewardItems;
    /**
     * Never below 0.0 once constructed.
     */
    private final double participationMinimumDamage;
    /**
     * Empty when built with the shorter constructor or with null.
     */
    private final List<EventStageDefinition> stages;

    public EventDefinition(
            String id,
            boolean enabled,
            String displayName,
            boolean lockAirdropUntilComplete,
            String bossProvider,
            String bossId,
            double bossOffsetX,
            double bossOffsetY,
            double bossOffsetZ,
            List<String> startMessages,
            List<String> completeMessages,
            List<String> failedMessages,
            boolean timeoutEnabled,
            int timeoutSeconds,
            boolean participationRewardsEnabled,
            List<String> participationRewardItems,
            double participationMinimumDamage
    ) {
        // Passing null stages goes through the same null-to-empty handling as the other lists, so
        // hasStages is false for definitions built here.
        this(id, enabled, displayName, lockAirdropUntilComplete, bossProvider, bossId,
                bossOffsetX, bossOffsetY, bossOffsetZ, startMessages, completeMessages,
                failedMessages, timeoutEnabled, timeoutSeconds, participationRewardsEnabled,
                participationRewardItems, participationMinimumDamage, null);
    }

    public EventDefinition(
            String id,
            boolean enabled,
            String displayName,
            boolean lockAirdropUntilComplete,
            String bossProvider,
            String bossId,
            double bossOffsetX,
            double bossOffsetY,
            double bossOffsetZ,
            List<String> startMessages,
            List<String> completeMessages,
            List<String> failedMessages,
            boolean timeoutEnabled,
            int timeoutSeconds,
            boolean participationRewardsEnabled,
            List<String> participationRewardItems,
            double participationMinimumDamage,
            List<EventStageDefinition> stages
    ) {
        this.id = id;
        this.enabled = enabled;
        this.displayName = displayName;
        this.lockAirdropUntilComplete = lockAirdropUntilComplete;
        this.bossProvider = bossProvider;
        this.bossId = bossId;
        this.bossOffsetX = bossOffsetX;
        this.bossOffsetY = bossOffsetY;
        this.bossOffsetZ = bossOffsetZ;
        // Copying cuts the link to the caller's list, so later changes to the argument do not show
        // up here.
        this.startMessages = startMessages == null ? new ArrayList<>() : new ArrayList<>(startMessages);
        this.completeMessages = completeMessages == null ? new ArrayList<>() : new ArrayList<>(completeMessages);
        this.failedMessages = failedMessages == null ? new ArrayList<>() : new ArrayList<>(failedMessages);
        this.timeoutEnabled = timeoutEnabled;
        this.timeoutSeconds = timeoutSeconds;
        this.participationRewardsEnabled = participationRewardsEnabled;
        this.participationRewardItems = participationRewardItems == null ? new ArrayList<>() : new ArrayList<>(participationRewardItems);
        // Negative thresholds become 0.0, so -5 gives 0.0; Math.max passes NaN through unchanged.
        this.participationMinimumDamage = Math.max(0.0, participationMinimumDamage);
        this.stages = stages == null ? new ArrayList<>() : new ArrayList<>(stages);
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isLockAirdropUntilComplete() {
        return lockAirdropUntilComplete;
    }

    public String getBossProvider() {
        return bossProvider;
    }

    public String getBossId() {
        return bossId;
    }

    public double getBossOffsetX() {
        return bossOffsetX;
    }

    public double getBossOffsetY() {
        return bossOffsetY;
    }

    public double getBossOffsetZ() {
        return bossOffsetZ;
    }

    public List<String> getStartMessages() {
        // A view over the internal copy: callers can read it, but add or set throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(startMessages);
    }

    public List<String> getCompleteMessages() {
        return Collections.unmodifiableList(completeMessages);
    }

    public List<String> getFailedMessages() {
        return Collections.unmodifiableList(failedMessages);
    }

    public boolean isTimeoutEnabled() {
        return timeoutEnabled;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public boolean areParticipationRewardsEnabled() {
        return participationRewardsEnabled;
    }

    public List<String> getParticipationRewardItems() {
        return Collections.unmodifiableList(participationRewardItems);
    }

    public double getParticipationMinimumDamage() {
        return participationMinimumDamage;
    }

    public List<EventStageDefinition> getStages() {
        return Collections.unmodifiableList(stages);
    }

    public boolean hasStages() {
        // True only when at least one stage was supplied.
        return !stages.isEmpty();
    }
}
