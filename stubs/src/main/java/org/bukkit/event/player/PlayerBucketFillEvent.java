// Stand-in of the Bukkit API for the stand-in server: a player fills a bucket.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class PlayerBucketFillEvent extends PlayerEvent {
    private final Block clicked;
    public PlayerBucketFillEvent(Player who, Block clicked) { super(who); this.clicked = clicked; }
    public Block getBlockClicked() { return clicked; }
}
