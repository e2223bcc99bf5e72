// Stand-in of the Bukkit API for the stand-in server: enchantments, their level caps and the items they fit.
package org.bukkit.enchantments;

import java.util.*;
import java.util.function.Predicate;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

/**
 * Only five enchantments exist here, and fit is judged from the material name; getByKey gives null
 * for others such as minecraft:mending, which Bukkit knows.
 */
public final class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();
    private static final Predicate<String> ARMOR = n -> n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS");
    private static final Predicate<String> SWORD = n -> n.endsWith("_SWORD"), AXE = n -> n.endsWith("_AXE");
    private static final Predicate<String> TOOL = n -> n.endsWith("_PICKAXE") || AXE.test(n) || n.endsWith("_SHOVEL") || n.endsWith("_HOE") || n.equals("SHEARS");
    private static final Predicate<String> DURABLE = ARMOR.or(SWORD).or(TOOL).or(n -> n.equals("BOW") || n.equals("CROSSBOW") || n.equals("TRIDENT")
            || n.equals("SHIELD") || n.equals("ELYTRA") || n.equals("FISHING_ROD") || n.equals("MACE") || n.equals("FLINT_AND_STEEL"));

    public static final Enchantment PROTECTION = new Enchantment("protection", 4, ARMOR);
    public static final Enchantment FEATHER_FALLING = new Enchantment("feather_falling", 4, n -> n.endsWith("_BOOTS"));
    public static final Enchantment SHARPNESS = new Enchantment("sharpness", 5, SWORD.or(AXE));
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency", 5, TOOL);
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3, DURABLE);

    private final NamespacedKey key;
    private final int maxLevel;
    private final Predicate<String> fits;

    private Enchantment(String key, int maxLevel, Predicate<String> fits) {
        this.key = NamespacedKey.minecraft(key); this.maxLevel = maxLevel; this.fits = fits;
        BY_KEY.put(this.key, this);
    }
    public static Enchantment getByKey(NamespacedKey key) { return key == null ? null : BY_KEY.get(key); }
    public NamespacedKey getKey() { return key; }
    public int getMaxLevel() { return maxLevel; }
    public int getStartLevel() { return 1; }
    public boolean canEnchantItem(ItemStack item) { return item != null && (item.getType() == Material.BOOK || item.getType() == Material.ENCHANTED_BOOK || fits.test(item.getType().name())); }
    @Override public String toString() { return "Enchantment[" + key + "]"; }
}
