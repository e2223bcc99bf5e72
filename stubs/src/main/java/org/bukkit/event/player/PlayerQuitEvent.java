// Stand-in of the Bukkit API for the stand-in server: a player leaves.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    private String message;
    public PlayerQuitEvent(Player who, String message) { super(who); this.message = message; }
    public String getQuitMessage() { return message; }
}
