/*
 * Describes one named model animation: its id, whether it loops, and its length in ticks.
 */
package com.Cydetec.airdrop.event;

import java.util.Locale;

public final class CreatorAnimationDefinition {
    private final String id;
    private final boolean loop;
    private final int durationTicks;

    public CreatorAnimationDefinition(String id, boolean loop, int durationTicks) {
        this.id = normalize(id);
        this.loop = loop;
        // Negative durations become 0.
        this.durationTicks = Math.max(0, durationTicks);
    }

    public String getId() {
        return id;
    }

    public boolean isLoop() {
        return loop;
    }

    public int getDurationTicks() {
        return durationTicks;
    }

    /**
     * Trims and lowercases with the root locale, and turns null into an empty string, matching how
     * CreatorModelDefinition normalizes ids in hasAnimation.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
