// Stand-in of the Bukkit API for the stand-in server: a player clicks a slot of an open view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryEvent {
    private final int rawSlot;
    private final ClickType click;
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) { super(view); this.rawSlot = rawSlot; this.click = click; }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
}
