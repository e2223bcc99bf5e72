// Stand-in of the WorldGuard API for the stand-in server: the flags the callers read.
package com.sk89q.worldguard.protection.flags;

public final class Flags {
    public static final Flag BUILD = new Flag("build");
}
