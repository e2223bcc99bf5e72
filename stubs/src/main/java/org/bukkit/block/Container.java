// Stand-in of the Bukkit API for the stand-in server: a block with an inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends TileState, InventoryHolder {
    Inventory getInventory();
    String getCustomName();
}
