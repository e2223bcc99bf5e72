// Stand-in of the Bukkit API for the stand-in server: boss bar flags.
package org.bukkit.boss;

public enum BarFlag { DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG }
