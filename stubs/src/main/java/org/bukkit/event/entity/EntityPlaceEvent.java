// Stand-in of the Bukkit API for the stand-in server: a player places an entity.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class EntityPlaceEvent extends EntityEvent {
    private final Player player;
    private final Block block;
    private final BlockFace face;
    private final EquipmentSlot hand;
    public EntityPlaceEvent(Entity entity, Player player, Block block, BlockFace face, EquipmentSlot hand) { super(entity); this.player = player; this.block = block; this.face = face; this.hand = hand; }
    public Player getPlayer() { return player; }
    public Block getBlock() { return block; }
    public BlockFace getBlockFace() { return face; }
    public EquipmentSlot getHand() { return hand; }
}
