// Stand-in of the Bukkit API for the stand-in server: what a player's click hit.
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR }
