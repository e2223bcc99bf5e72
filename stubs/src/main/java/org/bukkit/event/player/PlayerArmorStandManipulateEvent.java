// Stand-in of the Bukkit API for the stand-in server: a player takes or swaps an armour stand's item.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {
    private final ItemStack playerItem, standItem;
    private final EquipmentSlot slot;
    public PlayerArmorStandManipulateEvent(Player who, ArmorStand stand, ItemStack playerItem, ItemStack standItem, EquipmentSlot slot, EquipmentSlot hand) {
        super(who, stand, hand); this.playerItem = playerItem; this.standItem = standItem; this.slot = slot;
    }
    @Override public ArmorStand getRightClicked() { return (ArmorStand) clicked; }
    public ItemStack getPlayerItem() { return playerItem; }
    public ItemStack getArmorStandItem() { return standItem; }
    public EquipmentSlot getSlot() { return slot; }
}
