// Stand-in of the Bukkit API for the stand-in server: a player right-clicks an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEntityEvent extends PlayerEvent {
    protected final Entity clicked;
    private final EquipmentSlot hand;
    public PlayerInteractEntityEvent(Player who, Entity clicked, EquipmentSlot hand) { super(who); this.clicked = clicked; this.hand = hand; }
    public Entity getRightClicked() { return clicked; }
    public EquipmentSlot getHand() { return hand; }
}
