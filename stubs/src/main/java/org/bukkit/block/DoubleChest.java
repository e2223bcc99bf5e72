// Stand-in of the Bukkit API for the stand-in server: two joined chests (the stand-in world never joins chests).
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {
    private final InventoryHolder left, right;
    public DoubleChest(InventoryHolder left, InventoryHolder right) { this.left = left; this.right = right; }
    public InventoryHolder getLeftSide() { return left; }
    public InventoryHolder getRightSide() { return right; }
    @Override public Inventory getInventory() { return left.getInventory(); }
}
