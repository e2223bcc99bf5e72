// Stand-in of the Bukkit API for the stand-in server: a player changes the held hotbar slot.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerItemHeldEvent extends PlayerEvent {
    private final int previous, current;
    public PlayerItemHeldEvent(Player who, int previous, int current) { super(who); this.previous = previous; this.current = current; }
    public int getPreviousSlot() { return previous; }
    public int getNewSlot() { return current; }
}
