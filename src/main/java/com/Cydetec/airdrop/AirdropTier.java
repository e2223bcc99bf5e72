/*
 * Holds one airdrop tier's settings: display name and color, expiry in minutes, rarity, a single
 * structure name, a pool of structure entries and event settings. The shorter constructors chain
 * into the full one, defaulting to no structure, empty pools, events off and a zero chance. Pool
 * getters return read-only views over private copies.
 */
package com.Cydetec.airdrop;

import com.Cydetec.airdrop.event.TierEventEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;

public class AirdropTier {
    private final String name;
    private final ChatColor color;
    private final int expiryMinutes;
    private final String rarity;
    private final String structure;
    private final List<TierStructureEntry> structurePool;
    private final boolean eventsEnabled;
    private final double eventChance;
    private final List<TierEventEntry> eventPool;

    public AirdropTier(String name, ChatColor color, int expiryMinutes, String rarity, String structure,
                       List<TierStructureEntry> structurePool, boolean eventsEnabled, double eventChance,
                       List<TierEventEntry> eventPool) {
        this.name = name;
        this.color = color;
        this.expiryMinutes = expiryMinutes;
        this.rarity = rarity;
        this.structure = structure;
        // Defensive copies keep the tier's pools independent of the caller's lists.
        this.structurePool = structurePool == null ? new ArrayList<>() : new ArrayList<>(structurePool);
        this.eventsEnabled = eventsEnabled;
        this.eventChance = eventChance;
        this.eventPool = eventPool == null ? new ArrayList<>() : new ArrayList<>(eventPool);
    }

    public AirdropTier(String name, ChatColor color, int expiryMinutes, String rarity, String structure) {
        // For example, new AirdropTier(name, color, 30, rarity) ends up here with structure null,
        // both pools empty, events off and chance 0.0.
        this(name, color, expiryMinutes, rarity, structure, Collections.emptyList(), false, 0.0, Collections.emptyList());
    }

    public AirdropTier(String name, ChatColor color, int expiryMinutes, String rarity) {
        this(name, color, expiryMinutes, rarity, null);
    }

    public String getName() {
        return name;
    }

    public ChatColor getColor() {
        return color;
    }

    public int getExpiryMinutes() {
        return expiryMinutes;
    }

    public String getRarity() {
        return rarity;
    }

    public String getStructure() {
        return structure;
    }

    /**
     * The view rejects writes, and the backing list is a private copy, so callers cannot change
     * the pool.
     */
    public List<TierStructureEntry> getStructurePool() { return Collections.unmodifiableList(structurePool); }
    public boolean hasStructurePool() { return !structurePool.isEmpty(); }
    public boolean areEventsEnabled() { return eventsEnabled; }
    public double getEventChance() { return eventChance; }
    public List<TierEventEntry> getEventPool() { return Collections.unmodifiableList(eventPool); }
    /**
     * Both conditions are needed: with events enabled but an empty pool this returns false.
     * eventChance is not consulted here.
     */
    public boolean hasEvents() { return eventsEnabled && !eventPool.isEmpty(); }
}
