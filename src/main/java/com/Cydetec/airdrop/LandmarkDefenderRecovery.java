/*
 * Counts, per defender, consecutive checks that find it wedged, and on the third such check moves
 * it to a fallback spot that is safe and has room. A check that finds the mob invalid, dead, a
 * host, in unloaded chunks or free resets its count.
 */
package com.Cydetec.airdrop;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public final class LandmarkDefenderRecovery {
    private final Map<UUID,Integer> blocked=new HashMap<>();
    /**
     * A count of 3 means three consecutive blocked checks. If the fallback is null, unsafe or
     * cramped, or the teleport fails, the count stays at 3 or more, so the next blocked check
     * retries at once. Velocity and fall distance are cleared after the move.
     */
    public boolean check(LivingEntity mob,boolean host,Supplier<Location> fallback){UUID id=mob.getUniqueId();if(!mob.isValid()||mob.isDead()||host||!loaded(mob,mob.getLocation())){blocked.remove(id);return false;} if(hasRoom(mob,mob.getLocation())){blocked.remove(id);return false;} if(blocked.merge(id,1,Integer::sum)<3)return false;Location place=fallback.get();if(place==null||!LandmarkContext.safe(place)||!hasRoom(mob,place))return false;if(!mob.teleport(place))return false;mob.setVelocity(new Vector());mob.setFallDistance(0F);blocked.remove(id);return true;}
    /**
     * retain drops counts for mobs that are no longer defenders.
     */
    public void retain(Set<UUID> defenders){blocked.keySet().retainAll(defenders);} public void forget(UUID id){blocked.remove(id);} public void clear(){blocked.clear();}
    /**
     * The box is at least 0.6 wide and 1.8 tall and starts 0.02 above the feet, so the floor the
     * mob stands on does not count; a 0.6-wide mob at x 10.5 spans 10.2 to 10.8.
     */
    private static BoundingBox box(LivingEntity mob,Location at){double half=Math.max(.6,mob.getWidth())/2;return new BoundingBox(at.getX()-half,at.getY()+.02,at.getZ()-half,at.getX()+half,at.getY()+Math.max(1.8,mob.getHeight()),at.getZ()+half);}
    /**
     * False for another world or any unloaded chunk under the box, so hasRoom tests collisions
     * only where every covered chunk is loaded.
     */
    private static boolean loaded(LivingEntity mob,Location at){if(at.getWorld()==null||!at.getWorld().equals(mob.getWorld()))return false;BoundingBox box=box(mob,at);for(int x=((int)Math.floor(box.getMinX()))>>4;x<=((int)Math.floor(box.getMaxX()))>>4;x++)for(int z=((int)Math.floor(box.getMinZ()))>>4;z<=((int)Math.floor(box.getMaxZ()))>>4;z++)if(!at.getWorld().isChunkLoaded(x,z))return false;return true;}
    public static boolean hasRoom(LivingEntity mob,Location at){return loaded(mob,at)&&!mob.wouldCollideUsing(box(mob,at));}
}
