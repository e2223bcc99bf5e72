// Stand-in of the Bukkit API for the stand-in server: a player takes or swaps an armour stand's item.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {
    public PlayerArmorStandManipulateEvent(Player who, ArmorStand stand, EquipmentSlot hand) {
        super(who, stand, hand);
    }
    @Override public ArmorStand getRightClicked() { return (ArmorStand) clicked; }
}
