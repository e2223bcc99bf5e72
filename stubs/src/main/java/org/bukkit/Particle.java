// Stand-in of the Bukkit API for the stand-in server: particle kinds (the stand-in world only records them).
package org.bukkit;

public enum Particle {
    BLOCK, BLOCK_CRUMBLE, DUST, END_ROD, FALLING_DUST, FLAME, SOUL_FIRE_FLAME, LARGE_SMOKE, SMOKE, LAVA, PORTAL, REVERSE_PORTAL,
    WITCH, ENCHANT, HAPPY_VILLAGER, ANGRY_VILLAGER, CRIT, ENCHANTED_HIT, EXPLOSION, EXPLOSION_EMITTER, FIREWORK, CLOUD, POOF,
    TOTEM_OF_UNDYING, DRAGON_BREATH, SCULK_SOUL, SOUL, ASH, WHITE_ASH, ELECTRIC_SPARK, GLOW, SONIC_BOOM, HEART, NOTE, DRIPPING_LAVA,
    CAMPFIRE_COSY_SMOKE, TRIAL_SPAWNER_DETECTION, DUST_PLUME, SQUID_INK, INSTANT_EFFECT, EFFECT;

    public static class DustOptions {
        private final Color color;
        private final float size;
        public DustOptions(Color color, float size) { this.color = color; this.size = size; }
        public Color getColor() { return color; }
        public float getSize() { return size; }
    }
}
