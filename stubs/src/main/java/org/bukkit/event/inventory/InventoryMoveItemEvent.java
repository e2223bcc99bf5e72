// Stand-in of the Bukkit API for the stand-in server: a hopper or dropper moves an item.
package org.bukkit.event.inventory;

import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends CancellableEvent {
    private final Inventory source, destination, initiator;
    private ItemStack item;
    public InventoryMoveItemEvent(Inventory source, ItemStack item, Inventory destination, boolean didSourceInitiate) {
        this.source = source; this.item = item; this.destination = destination; this.initiator = didSourceInitiate ? source : destination;
    }
    public Inventory getSource() { return source; }
    public Inventory getDestination() { return destination; }
    public Inventory getInitiator() { return initiator; }
    public ItemStack getItem() { return item; }
}
