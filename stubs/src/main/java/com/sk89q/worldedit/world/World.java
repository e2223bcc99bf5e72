// Stand-in of the WorldEdit API for the stand-in server: a world, wrapping the stand-in server's world.
package com.sk89q.worldedit.world;

public record World(org.bukkit.World bukkit) {}
