// Stand-in of the Bukkit API for the stand-in server: an event about a player.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public abstract class PlayerEvent extends CancellableEvent {
    protected final Player player;
    protected PlayerEvent(Player player) { this.player = player; }
    public final Player getPlayer() { return player; }
}
