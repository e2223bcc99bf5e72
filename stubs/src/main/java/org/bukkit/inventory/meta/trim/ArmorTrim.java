// Stand-in of the Bukkit API for the stand-in server: an armour trim.
package org.bukkit.inventory.meta.trim;

public record ArmorTrim(TrimMaterial material, TrimPattern pattern) {
}
