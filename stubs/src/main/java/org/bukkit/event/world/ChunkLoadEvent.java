// Stand-in of the Bukkit API for the stand-in server: a chunk loads.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;

public class ChunkLoadEvent extends Event {
    private final Chunk chunk;
    public ChunkLoadEvent(Chunk chunk) { this.chunk = chunk; }
    public Chunk getChunk() { return chunk; }
}
