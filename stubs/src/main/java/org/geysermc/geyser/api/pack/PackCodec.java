// Stand-in of the Geyser API for the stand-in server: a resource pack's file.
package org.geysermc.geyser.api.pack;

public interface PackCodec {
    /** The SHA-256 of the pack file. */
    byte[] sha256();
}
