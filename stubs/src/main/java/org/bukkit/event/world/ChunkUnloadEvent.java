// Stand-in of the Bukkit API for the stand-in server: a chunk unloads.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;

public class ChunkUnloadEvent extends Event {
    private final Chunk chunk;
    public ChunkUnloadEvent(Chunk chunk) { this.chunk = chunk; }
    public Chunk getChunk() { return chunk; }
}
