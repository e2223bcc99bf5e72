// Stand-in of the Bukkit API for the stand-in server: a player opens a view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryOpenEvent extends InventoryEvent {
    public InventoryOpenEvent(InventoryView view) { super(view); }
    public HumanEntity getPlayer() { return view.getPlayer(); }
}
