/*
 * Puts a custom look on registered beacons and tagged supply shulker boxes by standing an
 * invisible, locked marker armor stand inside each block and giving it a helmet whose item model
 * draws the visual. The displays map links each block position to its stand. start fills the map
 * from every loaded chunk and then runs reconcile every 40 ticks. Chunk, place and break events
 * add, rebuild or drop entries, mostly one tick later so the block has settled. Other handlers
 * keep tagged boxes from being pushed or blown up, keep stands from being hurt or edited, and
 * carry the model onto dropped box items.
 */
package com.Cydetec.airdrop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Beacon;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public final class PlacedItemVisuals implements Listener {
    /**
     * Block position keyed by world UUID and used as the displays map key; record equality makes
     * two sites for the same block match.
     */
    private record Site(UUID world,int x,int y,int z){
        static Site of(Block b){return new Site(b.getWorld().getUID(),b.getX(),b.getY(),b.getZ());}
        /**
         * The arithmetic shift floors block coordinates into chunk coordinates, so x = -1 gives
         * chunk -1 and x = 17 gives chunk 1; y plays no part in the test.
         */
        boolean in(Chunk c){return world.equals(c.getWorld().getUID())&&x>>4==c.getX()&&z>>4==c.getZ();}
    }
    private final AirdropPlugin plugin; private final BedrockDeliveryPacks identity; private final Map<Site,ArmorStand> displays=new HashMap<>();
    /**
     * blockModel is stored on shulker boxes to name their visual; displayTag is stored on each
     * stand and holds the model it shows, which is how scan and the entity handlers recognise
     * stands.
     */
    private final NamespacedKey blockModel=new NamespacedKey("airdrops","placed_visual"),displayTag=new NamespacedKey("airdrops","block_visual");
    private boolean enabled; private BukkitTask task;
    /**
     * Only records the flag; refreshSettings must follow for the timer and existing stands to
     * react.
     */
    public void applyEnabled(boolean value){enabled=value;}
    public void refreshSettings(){if(enabled)start();else stop();}
    /**
     * Maps each supported box key to the one shulker colour that may carry it; model, place and
     * drops all reject a key whose colour does not match.
     */
    private static final Map<String,Material> BOXES=Map.of("loot_epic_epic_shulker",Material.PURPLE_SHULKER_BOX,"loot_legendary_legendary_shulker",Material.BLACK_SHULKER_BOX);

    public PlacedItemVisuals(AirdropPlugin plugin){
        this.plugin=plugin;
        identity=new BedrockDeliveryPacks(plugin,uuid->{});
        YamlConfiguration c=ContentFiles.read(plugin,ContentFiles.file(plugin,"visual-upgrade.yml"));
        // Both keys default to true, so missing entries leave visuals on.
        enabled=c.getBoolean("enabled",true)&&c.getBoolean("placed-visuals",true);
    }

    public void start(){
        // The task check keeps repeated calls from rescanning or starting a second timer.
        if(!enabled||task!=null)return;
        for(World w:plugin.getServer().getWorlds())for(Chunk c:w.getLoadedChunks())scan(c);
        task=plugin.getServer().getScheduler().runTaskTimer(plugin,this::reconcile,40L,40L);
    }

    /**
     * Cancels the timer and despawns every tracked stand; start can run again afterwards.
     */
    public void stop(){ if(task!=null)task.cancel(); task=null; displays.values().forEach(ArmorStand::remove); displays.clear(); }

    /**
     * Returns the visual key or null: "beacon" for a beacon the attractor registry knows,
     * otherwise the box's stored key, accepted only when BOXES pairs it with this box's colour, so
     * loot_epic_epic_shulker on a black box yields null.
     */
    private String model(Block b){
        if(b.getType()==Material.BEACON&&plugin.getBeaconAttractors().isRegistered(b))return "beacon";
        if(!(b.getState()instanceof ShulkerBox box)) return null;
        String value=box.getPersistentDataContainer().get(blockModel,PersistentDataType.STRING);
        if(value==null){
            // Older boxes are recognised by their display name and tagged once.
            String name=ChatColor.stripColor(box.getCustomName());
            if(b.getType()==Material.PURPLE_SHULKER_BOX&&"Epic Supply Cache".equals(name))value="loot_epic_epic_shulker";
            if(b.getType()==Material.BLACK_SHULKER_BOX&&"Legendary Supply Vault".equals(name))value="loot_legendary_legendary_shulker";
            // update(false,false) writes the tag without forcing a type change or physics, so the
            // name lookup runs once per box.
            if(value!=null){box.getPersistentDataContainer().set(blockModel,PersistentDataType.STRING,value);box.update(false,false);}
        }
        return value!=null&&BOXES.get(value)==b.getType()?value:null;
    }

    private void reconcile(){
        // Walks a copy because remove and ensure change the map.
        for(Site s:new ArrayList<>(displays.keySet())){
            // A missing world or unloaded chunk just drops the display, so getBlockAt is only
            // reached for loaded chunks.
            World w=plugin.getServer().getWorld(s.world()); if(w==null||!w.isChunkLoaded(s.x()>>4,s.z()>>4)){remove(s);continue;}
            ensure(w.getBlockAt(s.x(),s.y(),s.z()));
        }
    }
    private void remove(Site s){ArmorStand a=displays.remove(s);if(a!=null)a.remove();}
    /**
     * Drops the stand when visuals are off or the block has no model, keeps a live stand already
     * tagged with the same model, and otherwise replaces it.
     */
    private void ensure(Block b){
        Site s=Site.of(b); if(!enabled){remove(s);return;}
        String model=model(b); ArmorStand old=displays.get(s);
        if(model==null){remove(s);return;}
        if(old!=null&&old.isValid()&&model.equals(old.getPersistentDataContainer().get(displayTag,PersistentDataType.STRING)))return;
        // The helmet shows the airdrops item model named after the key plus _placed, e.g.
        // beacon_placed.
        remove(s); ItemStack h=new ItemStack(Material.IRON_HELMET); ItemMeta im=h.getItemMeta(); im.setItemModel(new NamespacedKey("airdrops",model+"_placed"));
        EquippableComponent e=im.getEquippable(); e.setSlot(EquipmentSlot.HEAD); e.setModel(null); im.setEquippable(e); h.setItemMeta(im);
        // Invisible marker stand wearing the model as a helmet, sunk so the head overlays the block.
        ArmorStand a=b.getWorld().spawn(b.getLocation().add(0.5,-1.25,.5),ArmorStand.class,stand->{
            // Beacon stands start hidden from everyone; refreshBeaconViewer then shows them player
            // by player.
            if(model.equals("beacon"))stand.setVisibleByDefault(false);
            // Marker, no gravity, invulnerable and non-persistent keep the stand fixed, out of
            // collisions and out of saved chunks.
            stand.setVisible(false);stand.setMarker(true);stand.setGravity(false);stand.setInvulnerable(true);stand.setSilent(true);stand.setPersistent(false);stand.setBasePlate(false);stand.setArms(false);
            stand.getPersistentDataContainer().set(displayTag,PersistentDataType.STRING,model);stand.addScoreboardTag("airdrop_block_visual");
            // Locks every slot against adding, changing and removing; a slot the stand rejects
            // throws IllegalArgumentException and is skipped.
            stand.getEquipment().setHelmet(h);for(EquipmentSlot slot:EquipmentSlot.values())try{stand.addEquipmentLock(slot,ArmorStand.LockType.ADDING_OR_CHANGING);stand.addEquipmentLock(slot,ArmorStand.LockType.REMOVING_OR_CHANGING);}catch(IllegalArgumentException ignored){}});
        displays.put(s,a);
        // Applies visibility for players already online; later joiners are handled in joined.
        if(model.equals("beacon"))for(Player player:plugin.getServer().getOnlinePlayers())refreshBeaconViewer(player,a);
    }

    /**
     * Hides the stand from players BedrockDeliveryPacks reports as Bedrock and shows it to all
     * others.
     */
    void refreshBeaconViewer(Player player,ArmorStand stand){
        if(identity.isBedrock(player.getUniqueId()))player.hideEntity(plugin,stand);
        else player.showEntity(plugin,stand);
    }

    @EventHandler public void joined(PlayerJoinEvent event){
        // Deferred one tick; the online check skips a player who left in between.
        plugin.getServer().getScheduler().runTask(plugin,()->{
            Player player=event.getPlayer();
            if(!player.isOnline())return;
            for(ArmorStand stand:displays.values())
                if(stand.isValid()&&"beacon".equals(stand.getPersistentDataContainer().get(displayTag,PersistentDataType.STRING)))refreshBeaconViewer(player,stand);
        });
    }

    /**
     * Rebuilds one chunk from its tile entities, so stands exist only where a beacon or shulker
     * box qualifies.
     */
    private void scan(Chunk c){
        // Clear leftover display stands before rebuilding this chunk's visuals.
        for(Entity e:c.getEntities())if(e.getPersistentDataContainer().has(displayTag,PersistentDataType.STRING))e.remove();
        // These entries' stands were just despawned above, so they are dropped without calling
        // remove.
        displays.entrySet().removeIf(e->e.getKey().in(c));
        for(BlockState state:c.getTileEntities())if(state instanceof Beacon||state instanceof ShulkerBox)ensure(state.getBlock());
    }
    /**
     * Runs a tick later and rechecks enabled and loaded state, since either can change before
     * then.
     */
    @EventHandler public void load(ChunkLoadEvent e){if(enabled)plugin.getServer().getScheduler().runTask(plugin,()->{if(enabled&&e.getChunk().isLoaded())scan(e.getChunk());});}
    /**
     * Walks a copy of the keys because remove edits the map.
     */
    @EventHandler public void unload(ChunkUnloadEvent e){for(Site s:new ArrayList<>(displays.keySet()))if(s.in(e.getChunk()))remove(s);}

    @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true)
    public void place(BlockPlaceEvent e){
        if(!enabled)return;
        // Works on a clone so running refresh on it leaves the player's held stack as it is.
        ItemStack source=e.getItemInHand().clone(); plugin.getVisualUpgrade().refresh(source);
        NamespacedKey sourceModel=source.hasItemMeta()?source.getItemMeta().getItemModel():null;
        String upgraded=sourceModel!=null&&sourceModel.getNamespace().equals("airdrops")?sourceModel.getKey():null;
        // Continues only for a utility beacon or an item whose airdrops model key BOXES pairs with
        // its material, e.g. a purple shulker keyed loot_epic_epic_shulker.
        boolean beacon=plugin.getUtilityItems().is(source,"beacon"); if(!beacon&&(upgraded==null||BOXES.get(upgraded)!=source.getType()))return;
        plugin.getServer().getScheduler().runTask(plugin,()->{
            // Stops if the event ended cancelled or the block no longer matches the placed item's
            // type.
            if(e.isCancelled()||e.getBlock().getType()!=source.getType())return;
            // Copies the item's key onto the placed box so model can find it.
            if(!beacon&&e.getBlock().getState()instanceof ShulkerBox box){box.getPersistentDataContainer().set(blockModel,PersistentDataType.STRING,upgraded);box.update(false,false);}
            ensure(e.getBlock());
        });
    }
    /**
     * Reruns ensure next tick, when the block is gone and model returns null, so the stand is
     * removed.
     */
    @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true)
    public void broken(BlockBreakEvent e){if(enabled&&displays.containsKey(Site.of(e.getBlock())))plugin.getServer().getScheduler().runTask(plugin,()->ensure(e.getBlock()));}

    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)
    public void drops(BlockDropItemEvent event){
        if(!(event.getBlockState()instanceof ShulkerBox box))return;
        String model=box.getPersistentDataContainer().get(blockModel,PersistentDataType.STRING); if(model==null||BOXES.get(model)!=box.getType())return;
        // Sets the box key, without _placed, as the dropped item's model; only drops of the box's
        // own material are changed.
        for(Item entity:event.getItems()){ItemStack stack=entity.getItemStack(); if(stack.getType()!=box.getType())continue; ItemMeta meta=stack.getItemMeta(); meta.setItemModel(new NamespacedKey("airdrops",model)); stack.setItemMeta(meta); entity.setItemStack(stack);} }

    /**
     * Requires a shulker box, so registered beacons are not shielded by the piston and explosion
     * handlers.
     */
    private boolean customBox(Block b){return b.getState() instanceof ShulkerBox&&model(b)!=null;}
    /**
     * Cancels the whole push if any moved block is a tagged box.
     */
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)
    public void piston(BlockPistonExtendEvent e){if(e.getBlocks().stream().anyMatch(this::customBox))e.setCancelled(true);}
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)
    public void retract(BlockPistonRetractEvent e){if(e.getBlocks().stream().anyMatch(this::customBox))e.setCancelled(true);}
    /**
     * Leaves tagged boxes out of the blast list while the rest of the explosion goes ahead.
     */
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)
    public void explosion(EntityExplodeEvent e){e.blockList().removeIf(this::customBox);}
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)
    public void explosion(BlockExplodeEvent e){e.blockList().removeIf(this::customBox);}

    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)
    public void damage(EntityDamageEvent e){if(e.getEntity().getPersistentDataContainer().has(displayTag,PersistentDataType.STRING))e.setCancelled(true);}

    /**
     * Without ignoreCancelled; a dying display stand drops nothing.
     */
    @EventHandler(priority=EventPriority.HIGHEST)
    public void death(EntityDeathEvent e){if(e.getEntity().getPersistentDataContainer().has(displayTag,PersistentDataType.STRING))e.getDrops().clear();}

    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)
    public void manipulate(PlayerArmorStandManipulateEvent e){if(e.getRightClicked().getPersistentDataContainer().has(displayTag,PersistentDataType.STRING))e.setCancelled(true);}
}
