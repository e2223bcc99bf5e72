// Stand-in of the Bukkit API for the stand-in server: a player changes the held hotbar slot.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerItemHeldEvent extends PlayerEvent {
    public PlayerItemHeldEvent(Player who) { super(who); }
}
