// Stand-in of the Bukkit API for the stand-in server: a hopper picks up a dropped item.
package org.bukkit.event.inventory;

import org.bukkit.entity.Item;
import org.bukkit.event.CancellableEvent;

public class InventoryPickupItemEvent extends CancellableEvent {
    private final Item item;
    public InventoryPickupItemEvent(Item item) { this.item = item; }
    public Item getItem() { return item; }
}
