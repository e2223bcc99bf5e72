// Stand-in of the Bukkit API for the stand-in server: a player places a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent {
    private final BlockState replaced;
    private final Block against;
    private final ItemStack item;
    private final Player player;
    private final EquipmentSlot hand;
    private boolean build = true;
    public BlockPlaceEvent(Block placed, BlockState replaced, Block against, ItemStack item, Player player, boolean canBuild, EquipmentSlot hand) {
        super(placed); this.replaced = replaced; this.against = against; this.item = item; this.player = player; this.build = canBuild; this.hand = hand;
    }
    public Player getPlayer() { return player; }
    public Block getBlockPlaced() { return block; }
    public BlockState getBlockReplacedState() { return replaced; }
    public Block getBlockAgainst() { return against; }
    public ItemStack getItemInHand() { return item; }
    public EquipmentSlot getHand() { return hand; }
    public boolean canBuild() { return build; }
    public void setBuild(boolean build) { this.build = build; }
}
