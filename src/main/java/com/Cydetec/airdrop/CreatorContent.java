/*
 * Loads creator item routes from YAML files in the creator-content folder and uses them to add
 * those items to loot chests, reward packs, an Eclipse shop and mob drops. Each enabled file
 * becomes an Entry, and its item is built once during preparation to prove it exists.
 * prepareReload builds the map without touching the live one, and applyReload swaps it in. Items
 * come from the CreatorRuntime plugin through reflection. As a listener it tags naturally spawned
 * monsters and gives those wild mobs a chance of one creator drop on death.
 */
package com.Cydetec.airdrop;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class CreatorContent implements Listener {
    private final AirdropPlugin plugin;
    /**
     * One route: chest and packs map a tier or pack name to a weight, mobs lists drop contexts,
     * chance is a 0..1 probability per death, and an eclipsePrice of 0 keeps it out of the shop.
     */
    public record Entry(String id,int amount,Map<String,Integer> chest,Map<String,Integer> packs,Set<String> mobs,double chance,int eclipsePrice){}
    /**
     * Replaced whole on apply and never mutated, so readers see either the old routes or the new
     * ones.
     */
    private Map<String,Entry> entries=Map.of();
    private static final Set<String> TIERS=Set.of("common","rare","epic","legendary");
    private static final NamespacedKey WILD=new NamespacedKey("airdrops","creator_wild");
    /**
     * True only for the WILD key on an entity that carries the byte value 1 set by spawn.
     */
    public static boolean isWildTrackingMarker(LivingEntity entity,NamespacedKey key){
        return WILD.equals(key) && Byte.valueOf((byte) 1).equals(entity.getPersistentDataContainer().get(WILD,PersistentDataType.BYTE));
    }
    /**
     * A failed initial load is logged, and the routes stay empty.
     */
    public CreatorContent(AirdropPlugin plugin){this.plugin=plugin; try{reload();}catch(Exception e){plugin.getLogger().warning(e.getMessage());}}
    public void reload(){applyReload(prepareReload());}
    public Map<String,Entry> prepareReload(){
        Map<String,Entry> loaded=new LinkedHashMap<>();
        Path directory=ContentFiles.path(plugin,"creator-content");
        try{
            ReloadInputs.directory(directory.toFile());
            // The folder is created only when ReloadInputs does not report a prepare in progress;
            // a missing folder then yields no routes.
            if(!ReloadInputs.preparing()) Files.createDirectories(directory);
            if(!Files.exists(directory)) return Map.of();
            // Files are sorted by path, so route order and duplicate detection do not depend on
            // listing order.
            try(Stream<Path> paths=Files.list(directory)){for(Path file:paths.filter(p->p.toString().endsWith(".yml")).sorted().toList()){
                YamlConfiguration config=ReloadInputs.read(file.toFile());
                // Disabled files are skipped before any validation, so their ids may repeat.
                if(!config.getBoolean("enabled",true)) continue;
                String id=config.getString("creator-item","");
                int amount=config.getInt("amount",1);
                int price=config.getInt("eclipse-price",0);
                double chance=config.getDouble("mob-chance",0);
                // Any failure rejects the whole reload: the id must be 1..40 characters of a-z,
                // 0-9 or _ and unique across files; amount must be 1..64; price 0..100000; chance
                // finite and 0..1.
                if(!id.matches("[a-z0-9_]{1,40}") || loaded.containsKey(id) || amount<1 || amount>64 || price<0 || price>100000 || !Double.isFinite(chance) || chance<0 || chance>1) throw new IllegalArgumentException("Invalid Creator route: "+file.getFileName());
                // An empty context list is allowed, and such a route never drops from mobs.
                Set<String> contexts=new HashSet<>(config.getStringList("mob-contexts"));
                if(!Set.of("wild","encounter","eclipse").containsAll(contexts)) throw new IllegalArgumentException("Invalid mob context");
                // Builds the item only to check that it exists and fits a stack; this throws if
                // CreatorRuntime is missing.
                create(id,amount);
                loaded.put(id,new Entry(id,amount,weights(config,"chest"),weights(config,"packs"),Set.copyOf(contexts),chance,price));
                // Checked after insertion, so the 1001st route is the one that fails.
                if(loaded.size()>1000) throw new IllegalArgumentException("At most 1000 Creator routes are supported");
            }}
            return Collections.unmodifiableMap(loaded);
        } catch(Exception e){
            // Every failure, I/O included, is wrapped; nothing has been applied, so the caller
            // keeps its current entries.
            throw new IllegalStateException("Creator content reload rejected; previous routes retained: "+e.getMessage(),e);
        }
    }
    public void applyReload(Map<String,Entry> prepared){entries=prepared;}
    /**
     * Detached instance holding prepared routes, built with the private constructor, which skips
     * the loading the public one performs.
     */
    CreatorContent preparedCopy(Map<String,Entry> prepared){
        CreatorContent copy=new CreatorContent(plugin,false);
        copy.entries=prepared;
        return copy;
    }
    private CreatorContent(AirdropPlugin plugin,boolean prepared){this.plugin=plugin;}
    /**
     * Keys must be tier names and values 1..100000; getInt yields 0 for non-numeric values, so
     * those fail too. The returned map is immutable, and its iteration order is unspecified.
     */
    private static Map<String,Integer> weights(YamlConfiguration config,String path){Map<String,Integer> result=new LinkedHashMap<>(); ConfigurationSection section=config.getConfigurationSection(path); if(section!=null)for(String key:section.getKeys(false)){int value=section.getInt(key); if(!TIERS.contains(key)||value<1||value>100000) throw new IllegalArgumentException("Invalid "+path+" weight"); result.put(key,value);} return Map.copyOf(result);}
    public ItemStack create(String id,int amount){
        Plugin creator=plugin.getServer().getPluginManager().getPlugin("CreatorRuntime");
        if(creator==null || !creator.isEnabled()) throw new IllegalStateException("CreatorRuntime is unavailable; reward retained");
        try{
            // CreatorRuntime is an optional dependency, so its factory is called reflectively
            Object result=creator.getClass().getMethod("createItem",String.class,int.class).invoke(creator,id,amount);
            // Rejects results that are not an ItemStack, any air type, and an amount above the
            // stack limit, for example 32 of an item whose limit is 16.
            if(!(result instanceof ItemStack stack) || stack.getType()==Material.AIR || stack.getType()==Material.CAVE_AIR || stack.getType()==Material.VOID_AIR || amount>stack.getMaxStackSize()) throw new IllegalArgumentException("Missing item or amount exceeds stack size: "+id);
            return stack;
        }catch(ReflectiveOperationException e){throw new IllegalStateException("Cannot create Creator item "+id,e);}
    }
    /**
     * Keys encode id and amount: route gem with amount 3 and packs {starter: 4} gives
     * "creator:gem:3" with weight 4 for pack starter. With verify set, each item is built first,
     * and the call throws if any cannot be made.
     */
    public Map<String,Integer> packWeights(String pack,boolean verify){Map<String,Integer> result=new LinkedHashMap<>();for(Entry entry:entries.values())if(entry.packs().containsKey(pack)){if(verify)create(entry.id(),entry.amount());result.put("creator:"+entry.id()+":"+entry.amount(),entry.packs().get(pack));}return result;}
    public List<Entry> shop(){return entries.values().stream().filter(entry->entry.eclipsePrice()>0).toList();}
    public Entry get(String id){return entries.get(id);}
    /**
     * For each route and tier, writes an entry at <tier>.studio_<id>: gem with chest {rare: 5}
     * sets rare.studio_gem with weight 5. An existing path throws rather than being overwritten,
     * and each item is built so its material can be recorded.
     */
    public void addChest(ConfigurationSection destination){for(Entry entry:entries.values())for(Map.Entry<String,Integer> tierEntry:entry.chest().entrySet()){ItemStack stack=create(entry.id(),entry.amount());String path=tierEntry.getKey()+".studio_"+entry.id(); if(destination.contains(path))throw new IllegalStateException("Creator route collides with existing loot: "+path); destination.set(path+".material",stack.getType().name()); destination.set(path+".creator-item",entry.id()); destination.set(path+".amount",entry.amount()); destination.set(path+".weight",tierEntry.getValue());}}
    /**
     * Only kills by a player in survival or adventure count. Routes are shuffled, then each route
     * with a matching context rolls its own chance. The first success adds one item and stops, so
     * a death yields at most one creator drop; a route whose item fails to build is logged, and
     * the next route is tried.
     */
    public void drops(EntityDeathEvent event,String context){Player killer=event.getEntity().getKiller();if(event.isCancelled()||killer==null||(killer.getGameMode()!=GameMode.SURVIVAL&&killer.getGameMode()!=GameMode.ADVENTURE))return;List<Entry> candidates=new ArrayList<>(entries.values());Collections.shuffle(candidates);for(Entry entry:candidates)if(entry.mobs().contains(context)&&ThreadLocalRandom.current().nextDouble()<entry.chance()){try{event.getDrops().add(create(entry.id(),entry.amount()));}catch(Exception e){plugin.getLogger().warning(e.getMessage());continue;}break;}}
    /**
     * MONITOR with ignoreCancelled tags only spawns that went through, and only NATURAL spawns of
     * monsters.
     */
    @EventHandler(ignoreCancelled=true,priority=EventPriority.MONITOR)public void spawn(CreatureSpawnEvent event){if(event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.NATURAL&&event.getEntity()instanceof Monster)event.getEntity().getPersistentDataContainer().set(WILD,PersistentDataType.BYTE,(byte)1);}
    /**
     * Only unnamed, tagged mobs that carry no eclipse_mob tag and are not tracked by the event
     * manager count as wild.
     */
    @EventHandler(ignoreCancelled=true,priority=EventPriority.LOWEST)public void wildDeath(EntityDeathEvent event){LivingEntity mob=event.getEntity();if(mob.getCustomName()==null&&mob.getPersistentDataContainer().has(WILD,PersistentDataType.BYTE)&&!mob.getPersistentDataContainer().has(new NamespacedKey("airdrops","eclipse_mob"),PersistentDataType.STRING)&&!plugin.getEventManager().tracksMob(mob.getUniqueId()))drops(event,"wild");}
}
