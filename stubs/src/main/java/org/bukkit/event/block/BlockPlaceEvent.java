// Stand-in of the Bukkit API for the stand-in server: a player places a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent {
    private final ItemStack item;
    private final Player player;
    private boolean build = true;
    public BlockPlaceEvent(Block placed, ItemStack item, Player player, boolean canBuild) {
        super(placed); this.item = item; this.player = player; this.build = canBuild;
    }
    public Player getPlayer() { return player; }
    public Block getBlockPlaced() { return block; }
    public ItemStack getItemInHand() { return item; }
    public boolean canBuild() { return build; }
}
