// Stand-in of the Bukkit API for the stand-in server: a hopper or dropper moves an item.
package org.bukkit.event.inventory;

import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;

public class InventoryMoveItemEvent extends CancellableEvent {
    private final Inventory source;
    public InventoryMoveItemEvent(Inventory source) {
        this.source = source;
    }
    public Inventory getSource() { return source; }
}
