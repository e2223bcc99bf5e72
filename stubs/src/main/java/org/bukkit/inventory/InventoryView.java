// Stand-in of the Bukkit API for the stand-in server: what a player has open.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final Inventory top;
    private final HumanEntity player;
    private final String title;

    public InventoryView(Inventory top, HumanEntity player, String title) { this.top = top; this.player = player; this.title = title; }
    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return player.getInventory(); }
    public HumanEntity getPlayer() { return player; }
    public String getTitle() { return title; }
    /**
     * Never throws; Bukkit rejects slots past its count and negatives but -1 and -999.
     */
    public Inventory getInventory(int rawSlot) { return rawSlot < 0 ? null : rawSlot < top.getSize() ? top : getBottomInventory(); }
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int slot = rawSlot - top.getSize();
        return slot >= 27 ? slot - 27 : slot + 9;
    }
}
