// Stand-in of the Bukkit API for the stand-in server: particle kinds (the stand-in world only records them).
package org.bukkit;

public enum Particle {
    BLOCK, BLOCK_CRUMBLE, DUST, END_ROD, FALLING_DUST, FLAME, LARGE_SMOKE, LAVA, SCULK_SOUL;

    public static class DustOptions {
        public DustOptions(Color color, float size) {}
    }
}
