// Stand-in of the Bukkit API for the stand-in server: a player empties a bucket.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

public class PlayerBucketEmptyEvent extends PlayerEvent {
    private final Block clicked;
    private final BlockFace face;
    public PlayerBucketEmptyEvent(Player who, Block clicked, BlockFace face) { super(who); this.clicked = clicked; this.face = face; }
    public Block getBlockClicked() { return clicked; }
    public BlockFace getBlockFace() { return face; }
}
