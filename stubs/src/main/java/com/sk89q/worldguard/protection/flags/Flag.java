// Stand-in of the WorldGuard API for the stand-in server: a region flag, named as its key in a region's entry of regions.yml.
package com.sk89q.worldguard.protection.flags;

public record Flag(String name) {}
