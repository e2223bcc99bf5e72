/*
 * Holds a placed landmark's id, origin, rotation and catalog profile, and turns the profile's zone
 * points into world positions to pick spawn spots. spawn first tries exact zone points in random
 * order, then rings around them. Each candidate must pass safe, a spacing rule against occupied
 * spots and an optional extra predicate.
 */
package com.Cydetec.airdrop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;

public record LandmarkContext(String id, Location origin, int rotation, ConfigurationSection profile) {
    /**
     * Origin is cloned on the way in and out, so neither the caller's Location nor a returned one
     * can move the stored origin; a null origin throws here.
     */
    public LandmarkContext { origin=origin.clone(); }
    @Override public Location origin(){return origin.clone();}
    /**
     * Entries under zones.<zone> without numeric x, y and z are skipped. intValue truncates, so
     * 2.9 becomes 2, before the point is rotated about the origin and centred in its block.
     */
    public List<Location> points(String zone){List<Location> out=new ArrayList<>();for(Map<?,?> point:profile.getMapList("zones."+zone)){if(point.get("x") instanceof Number x&&point.get("y") instanceof Number y&&point.get("z") instanceof Number z)out.add(StructureManager.rotatedLocation(origin,x.intValue(),y.intValue(),z.intValue(),rotation).add(.5,0,.5));}return out;}
    public Location spawn(List<String> zones,Random random){return spawn(zones,random,List.of());}
    public Location spawn(List<String> zones,Random random,List<Location> occupied){return spawn(zones,random,occupied,location->true);}
    /**
     * Points from all listed zones are shuffled together. Only when no exact point passes does a
     * second pass try square rings of radius 1 and 2, 8 and then 16 cells, finishing both rings of
     * one point before the next. Returns null when nothing qualifies.
     */
    public Location spawn(List<String> zones,Random random,List<Location> occupied,Predicate<Location> extraSafe){List<Location> preferred=new ArrayList<>();for(String zone:zones)preferred.addAll(points(zone));Collections.shuffle(preferred,random);for(Location location:preferred)if(safe(location)&&separated(location,occupied)&&extraSafe.test(location))return location;for(Location center:preferred)for(int r=1;r<=2;r++)for(int dx=-r;dx<=r;dx++)for(int dz=-r;dz<=r;dz++){if(Math.max(Math.abs(dx),Math.abs(dz))!=r)continue;Location candidate=center.clone().add(dx,0,dz);if(safe(candidate)&&separated(candidate,occupied)&&extraSafe.test(candidate))return candidate;}return null;}
    /**
     * 2.25 is 1.5 squared, so any spot within 1.5 blocks of an occupied one in the same world is
     * rejected.
     */
    private static boolean separated(Location location, List<Location> occupied){for(Location other:occupied)if(location.getWorld().equals(other.getWorld())&&location.distanceSquared(other)<2.25)return false;return true;}
    /**
     * Needs a solid block below and three passable, non-liquid blocks from the feet up, with the
     * feet at least one block above minimum height and y+3 below maximum height.
     */
    public static boolean safe(Location location){return location.getWorld()!=null&&location.getWorld().getWorldBorder().isInside(location)&&!(location.getY()<location.getWorld().getMinHeight()+1)&&!(location.getY()+3>=location.getWorld().getMaxHeight())&&location.clone().subtract(0,1,0).getBlock().getType().isSolid()&&location.clone().add(0,0,0).getBlock().isPassable()&&!location.clone().add(0,0,0).getBlock().isLiquid()&&location.clone().add(0,1,0).getBlock().isPassable()&&!location.clone().add(0,1,0).getBlock().isLiquid()&&location.clone().add(0,2,0).getBlock().isPassable()&&!location.clone().add(0,2,0).getBlock().isLiquid();}
}
