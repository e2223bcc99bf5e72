// Stand-in of the Bukkit API for the stand-in server: a player breaks a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockBreakEvent extends BlockEvent {
    private final Player player;
    private boolean dropItems = true;
    public BlockBreakEvent(Block block, Player player) { super(block); this.player = player; }
    public Player getPlayer() { return player; }
    public boolean isDropItems() { return dropItems; }
    public void setDropItems(boolean drop) { dropItems = drop; }
}
