// Stand-in of the Bukkit API for the stand-in server: equipment slots.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY }
