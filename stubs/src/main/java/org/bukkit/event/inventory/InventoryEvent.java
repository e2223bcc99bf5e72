// Stand-in of the Bukkit API for the stand-in server: an event about an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends CancellableEvent {
    protected final InventoryView view;
    protected InventoryEvent(InventoryView view) { this.view = view; }
    public InventoryView getView() { return view; }
    public Inventory getInventory() { return view.getTopInventory(); }
}
