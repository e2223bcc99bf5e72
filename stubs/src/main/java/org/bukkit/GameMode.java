// Stand-in of the Bukkit API for the stand-in server: player game modes.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
