// Stand-in of the Bukkit API for the stand-in server: something that owns an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
