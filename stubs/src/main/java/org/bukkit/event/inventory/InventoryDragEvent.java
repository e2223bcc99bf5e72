// Stand-in of the Bukkit API for the stand-in server: a player drags items over slots.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryEvent {
    public InventoryDragEvent(InventoryView view) { super(view); }
}
