/*
 * Picks an encounter for a tier by weighted random choice, optionally skipping the event last
 * started for that tier. Callers select and then report the chosen event through recordStarted;
 * remembered ids are keyed by lowercased tier.
 */
package com.Cydetec.airdrop.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class EncounterSelector {
    private final Map<String, String> lastByTier = new HashMap<>();

    public TierEventEntry select(String tier, List<TierEventEntry> entries, boolean avoidRepeat, Random random) {
        List<TierEventEntry> eligible = new ArrayList<>();
        for (TierEventEntry entry : entries) {
            // Null entries, blank ids and zero or negative weights are dropped before rolling.
            if (entry != null && entry.getEventId() != null && !entry.getEventId().isBlank() && entry.getWeight() > 0) eligible.add(entry);
        }
        String lastId = lastByTier.get(tier.toLowerCase(Locale.ROOT));
        // The last id is removed only when another eligible id remains, so a tier with one event
        // can still pick it.
        if (avoidRepeat && lastId != null && eligible.stream().anyMatch(entry -> !entry.getEventId().equalsIgnoreCase(lastId))) {
            eligible.removeIf(entry -> entry.getEventId().equalsIgnoreCase(lastId));
        }
        long total = eligible.stream().mapToLong(TierEventEntry::getWeight).sum();
        if (total == 0L) return null;
        // Weighted pick: weights 3 and 1 give total 4, so rolls 0 to 2 choose the first entry and
        // roll 3 the second.
        long roll = random.nextLong(total);
        for (TierEventEntry entry : eligible) {
            roll -= entry.getWeight();
            if (roll < 0L) return entry;
        }
        throw new IllegalStateException("Invalid encounter weights");
    }

    public void recordStarted(String tier, String eventId) {
        lastByTier.put(tier.toLowerCase(Locale.ROOT), eventId);
    }
}
