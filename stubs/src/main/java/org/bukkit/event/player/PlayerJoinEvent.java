// Stand-in of the Bukkit API for the stand-in server: a player joins.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    private String message;
    public PlayerJoinEvent(Player who, String message) { super(who); this.message = message; }
    public String getJoinMessage() { return message; }
}
