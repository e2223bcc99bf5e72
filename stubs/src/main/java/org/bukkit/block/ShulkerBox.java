// Stand-in of the Bukkit API for the stand-in server: a shulker box block.
package org.bukkit.block;

public interface ShulkerBox extends Container {}
