/*
 * Gets the chunks within 40 blocks of a landing spot ready one at a time and keeps each loaded
 * with a plugin chunk ticket. It then calls back with the location, or with null on timeout,
 * plugin disable, failure or closeAll. Tickets are counted per plugin and chunk in the static
 * TICKETS map, so overlapping loaders share them. finish releases a chunk only when its count
 * drops to zero, and removes only tickets this code itself added. ACTIVE holds unfinished loaders
 * so closeAll can end them. The closed flag makes the callback run at most once.
 */
package com.Cydetec.airdrop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

final class LandingAreaLoader {
    private record Key(World world, int x, int z) {}
    private static final class Ticket {
        /**
         * users counts loaders holding this chunk; created records whether addPluginChunkTicket
         * added a new ticket, so a ticket that already existed is left in place.
         */
        int users = 1; final boolean created;
        Ticket(boolean created) {this.created = created;}
    }
    private static final Map<Plugin, Map<Key, Ticket>> TICKETS = new IdentityHashMap<>();
    private static final Set<LandingAreaLoader> ACTIVE = Collections.newSetFromMap(new IdentityHashMap<>());
    private final World world; private final Location location; private final Plugin owner;
    private final Consumer<Location> callback; private final List<Key> keys = new ArrayList<>();
    private final List<Key> retained = new ArrayList<>(); private BukkitTask timeout;
    private boolean closed;
    private LandingAreaLoader(World world, Location location, Plugin owner, Consumer<Location> callback) {
        this.world = world; this.location = location; this.owner = owner; this.callback = callback;
        // Chunks covering 40 blocks around the landing spot
        int xStart = location.getBlockX() - 40 >> 4; int xEnd = location.getBlockX() + 40 >> 4;
        int zStart = location.getBlockZ() - 40 >> 4; int zEnd = location.getBlockZ() + 40 >> 4;
        // With blockX 100 the x range is 60>>4 = 3 to 140>>4 = 8, six columns; the shift applies
        // after the addition and floors negative coordinates.
        for (int x = xStart; x <= xEnd; x++) for (int z = zStart; z <= zEnd; z++) keys.add(new Key(world, x, z));
    }
    static void load(World world, Location location, Plugin owner, Consumer<Location> callback) {
        var loader = new LandingAreaLoader(world, location, owner, callback); ACTIVE.add(loader);
        try {
            // If loading is not done within 900 ticks, finish(null) ends the loader; a later
            // finish cancels this task.
            loader.timeout = Bukkit.getScheduler().runTaskLater(owner, () -> loader.finish(null), 900L);
            // An exception while scheduling or starting the chain goes to fail, which still calls
            // back with null.
            loader.next(0);
        } catch (RuntimeException x) {loader.fail(x);}
    }
    private void next(int index) {
        if (closed) return;
        if (!owner.isEnabled()) {finish(null); return;}
        // Reaching the end means every chunk in keys is retained, so the callback gets the
        // location.
        if (index == keys.size()) {finish(location); return;}
        Key key = keys.get(index);
        try {
            // Chunks already loaded are retained at once and the chain recurses synchronously to
            // the next key.
            if (world.isChunkLoaded(key.x(), key.z())) {retain(key); next(index + 1); return;}
            // The async load may generate the chunk, and its callback continues the chain at the
            // next index.
            world.getChunkAtAsync(key.x(), key.z(), true, false, chunk -> {
                // A loader already closed by timeout, failure or closeAll ignores chunks that
                // arrive late.
                if (closed) return;
                try {
                    if (!owner.isEnabled() || chunk == null) {finish(null); return;}
                    retain(key); next(index + 1);
                } catch (RuntimeException x) {fail(x);}
            });
        } catch (RuntimeException x) {fail(x);}
    }
    private void retain(Key key) {
        var chunks = TICKETS.computeIfAbsent(owner, plugin -> new HashMap<>());
        var ticket = chunks.get(key);
        if (ticket == null) {
            // A new ticket is only added for a chunk no loader of this plugin is holding yet.
            boolean created = world.addPluginChunkTicket(key.x(), key.z(), owner);
            chunks.put(key, new Ticket(created));
        } else ticket.users++;
        retained.add(key);
    }
    private void fail(RuntimeException x) {owner.getLogger().warning("Landing chunk preparation failed: " + x.getMessage()); finish(null);}
    private void finish(Location result) {
        // The closed check makes repeated calls from timeout, callbacks or closeAll do nothing.
        if (closed) return; closed = true;
        if (timeout != null) timeout.cancel();
        // The finally block releases tickets and leaves ACTIVE even if the callback throws.
        try {callback.accept(result);}
        finally {
            var chunks = TICKETS.get(owner);
            if (chunks != null) {
                for (Key key : retained) {
                    // A chunk still used by another loader keeps its ticket; only the last user
                    // removes it.
                    var ticket = chunks.get(key); if (ticket == null || --ticket.users != 0) continue;
                    chunks.remove(key); if (ticket.created) key.world().removePluginChunkTicket(key.x(), key.z(), owner);
                }
                // Dropping the empty inner map keeps TICKETS from keeping entries for plugins with
                // no held chunks.
                if (chunks.isEmpty()) TICKETS.remove(owner);
            }
            retained.clear(); ACTIVE.remove(this);
        }
    }
    /**
     * The copy is iterated because finish removes each loader from ACTIVE.
     */
    static void closeAll(Plugin owner) {for (var loader : new ArrayList<>(ACTIVE)) if (loader.owner == owner) loader.finish(null);}
}
