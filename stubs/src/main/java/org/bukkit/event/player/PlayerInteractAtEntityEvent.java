// Stand-in of the Bukkit API for the stand-in server: a player right-clicks a point on an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.Vector;

public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
    private final Vector position;
    public PlayerInteractAtEntityEvent(Player who, Entity clicked, Vector position, EquipmentSlot hand) { super(who, clicked, hand); this.position = position; }
    public Vector getClickedPosition() { return position.clone(); }
}
