// Stand-in of the Bukkit API for the stand-in server: a player places an entity.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class EntityPlaceEvent extends EntityEvent {
    public EntityPlaceEvent(Entity entity, Player player, Block block, BlockFace face, EquipmentSlot hand) { super(entity); }
}
