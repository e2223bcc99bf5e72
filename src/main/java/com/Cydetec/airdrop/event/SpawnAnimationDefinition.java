/*
 * Holds an immutable description of an entrance: a type, a length in ticks, and optional particle
 * and sound names with a particle spread and count. The constructor normalizes input: a null type
 * becomes INSTANT, and negative durations, radii and counts become zero.
 */
package com.Cydetec.airdrop.event;

/**
 * Describes how an entity makes its entrance after it has been spawned.
 */
public class SpawnAnimationDefinition {

    public enum Type {
        INSTANT,
        GROUND_RISE,
        SUMMON
    }

    private final Type type;
    private final int durationTicks;
    /**
     * Plain names rather than enum values; SpawnAnimationPlayer trims and upper-cases them, and
     * skips any it cannot resolve.
     */
    private final String particle;
    private final String sound;
    private final double particleRadius;
    private final int particleCount;

    public SpawnAnimationDefinition(Type type,
                                    int durationTicks,
                                    String particle,
                                    String sound,
                                    double particleRadius,
                                    int particleCount) {
        this.type = type == null ? Type.INSTANT : type;
        this.durationTicks = Math.max(0, durationTicks);
        this.particle = particle;
        this.sound = sound;
        this.particleRadius = Math.max(0.0, particleRadius);
        this.particleCount = Math.max(0, particleCount);
    }

    /**
     * SpawnAnimationPlayer.play uses this when it is given a null animation.
     */
    public static SpawnAnimationDefinition instant() {
        return new SpawnAnimationDefinition(Type.INSTANT, 0, null, null, 0.0, 0);
    }

    public Type getType() {
        return type;
    }

    public int getDurationTicks() {
        return durationTicks;
    }

    public String getParticle() {
        return particle;
    }

    public String getSound() {
        return sound;
    }

    public double getParticleRadius() {
        return particleRadius;
    }

    public int getParticleCount() {
        return particleCount;
    }

    public boolean isInstant() {
        return type == Type.INSTANT;
    }
}
