// Stand-in of the Bukkit API for the stand-in server: a player right-clicks a point on an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
    public PlayerInteractAtEntityEvent(Player who, Entity clicked, EquipmentSlot hand) { super(who, clicked, hand); }
}
