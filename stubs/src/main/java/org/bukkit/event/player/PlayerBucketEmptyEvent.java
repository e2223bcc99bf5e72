// Stand-in of the Bukkit API for the stand-in server: a player empties a bucket.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

public class PlayerBucketEmptyEvent extends PlayerEvent {
    private final Block clicked;
    private final BlockFace face;
    private final Material bucket;
    public PlayerBucketEmptyEvent(Player who, Block clicked, BlockFace face, Material bucket) { super(who); this.clicked = clicked; this.face = face; this.bucket = bucket; }
    public Block getBlockClicked() { return clicked; }
    public BlockFace getBlockFace() { return face; }
    public Block getBlock() { return clicked.getRelative(face); }
    public Material getBucket() { return bucket; }
}
