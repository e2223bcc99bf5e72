// Stand-in of the Bukkit API for the stand-in server: armour trim materials.
package org.bukkit.inventory.meta.trim;

public enum TrimMaterial { QUARTZ, REDSTONE }
