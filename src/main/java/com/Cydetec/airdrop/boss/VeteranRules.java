/*
 * Computes a veteran health multiplier of one plus escapes times perEscape, capped at cap;
 * negative or non-finite bonuses throw, negative escapes count as zero.
 */
package com.Cydetec.airdrop.boss;

public final class VeteranRules {
    private VeteranRules() {}
    public static double healthMultiplier(int escapes, double perEscape, double cap) {
        if (!Double.isFinite(perEscape) || !Double.isFinite(cap) || perEscape < 0 || cap < 0) {
            throw new IllegalArgumentException("Veteran bonuses must be finite and non-negative");
        }
        return 1.0 + Math.min(cap, Math.max(0, escapes) * perEscape);
    }
}
