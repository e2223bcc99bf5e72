// Stand-in of the Bukkit API for the stand-in server: an active potion effect.
package org.bukkit.potion;

public class PotionEffect {
    public static final int INFINITE_DURATION = -1;
    private final PotionEffectType type;
    private final int duration, amplifier;
    private final boolean ambient, particles, icon;

    /**
     * A null type is accepted here, unlike Bukkit, which rejects it with an
     * IllegalArgumentException.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this.type = type; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.particles = particles; this.icon = icon;
    }
    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isInfinite() { return duration == INFINITE_DURATION; }
    public PotionEffect withDuration(int ticks) { return new PotionEffect(type, ticks, amplifier, ambient, particles, icon); }
}
