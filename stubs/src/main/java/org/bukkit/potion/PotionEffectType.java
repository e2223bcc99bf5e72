// Stand-in of the Bukkit API for the stand-in server: potion effect kinds.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.NamespacedKey;

public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED"), SLOWNESS = new PotionEffectType("SLOWNESS"),
            HASTE = new PotionEffectType("HASTE"), STRENGTH = new PotionEffectType("STRENGTH"), JUMP_BOOST = new PotionEffectType("JUMP_BOOST"),
            REGENERATION = new PotionEffectType("REGENERATION"), RESISTANCE = new PotionEffectType("RESISTANCE"),
            FIRE_RESISTANCE = new PotionEffectType("FIRE_RESISTANCE"), WATER_BREATHING = new PotionEffectType("WATER_BREATHING"),
            INVISIBILITY = new PotionEffectType("INVISIBILITY"), NIGHT_VISION = new PotionEffectType("NIGHT_VISION"),
            WEAKNESS = new PotionEffectType("WEAKNESS"), ABSORPTION = new PotionEffectType("ABSORPTION"), LUCK = new PotionEffectType("LUCK"),
            GLOWING = new PotionEffectType("GLOWING"), DOLPHINS_GRACE = new PotionEffectType("DOLPHINS_GRACE"), SLOW_FALLING = new PotionEffectType("SLOW_FALLING");
    private final String name;

    private PotionEffectType(String name) { this.name = name; BY_NAME.put(name, this); }
    public String getName() { return name; }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)); }
    public static PotionEffectType getByName(String name) { return name == null ? null : BY_NAME.get(name.toUpperCase(Locale.ROOT)); }
    @Override public String toString() { return name; }
}
