// Stand-in of the Bukkit API for the stand-in server: the saved entities of a chunk load.
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntitiesLoadEvent extends Event {
    private final Chunk chunk;
    private final List<Entity> entities;
    public EntitiesLoadEvent(Chunk chunk, List<Entity> entities) { this.chunk = chunk; this.entities = entities; }
    public List<Entity> getEntities() { return entities; }
    public org.bukkit.World getWorld() { return chunk.getWorld(); }
}
