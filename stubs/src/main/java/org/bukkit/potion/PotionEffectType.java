// Stand-in of the Bukkit API for the stand-in server: potion effect kinds.
package org.bukkit.potion;

import java.util.Locale;
import org.bukkit.NamespacedKey;

public final class PotionEffectType {
    /**
     * Only these twelve types exist in this stub; Bukkit has many more, such as POISON and
     * REGENERATION.
     */
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED"), SLOWNESS = new PotionEffectType("SLOWNESS"),
            HASTE = new PotionEffectType("HASTE"), JUMP_BOOST = new PotionEffectType("JUMP_BOOST"),
            RESISTANCE = new PotionEffectType("RESISTANCE"),
            FIRE_RESISTANCE = new PotionEffectType("FIRE_RESISTANCE"), WATER_BREATHING = new PotionEffectType("WATER_BREATHING"),
            NIGHT_VISION = new PotionEffectType("NIGHT_VISION"),
            WEAKNESS = new PotionEffectType("WEAKNESS"), ABSORPTION = new PotionEffectType("ABSORPTION"), LUCK = new PotionEffectType("LUCK"),
            DOLPHINS_GRACE = new PotionEffectType("DOLPHINS_GRACE");
    private final String name;

    private PotionEffectType(String name) { this.name = name; }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)); }
    @Override public String toString() { return name; }
}
