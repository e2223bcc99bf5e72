// Stand-in of the Bukkit API for the stand-in server: armour trim patterns.
package org.bukkit.inventory.meta.trim;

public enum TrimPattern { COAST, EYE }
