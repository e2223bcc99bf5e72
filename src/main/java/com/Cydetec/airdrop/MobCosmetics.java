/*
 * Dresses up wave mobs and bosses with cosmetic visuals and cleans them up again. The constructor
 * reads two flags from a YAML file, registers the class as a listener and calls refreshSettings,
 * which starts a repeating 2-tick timer that drives tick. wave tags a mob by role, then either
 * tracks it for particle auras or fills its empty armor slots with coloured leather and optional
 * model items. Each of these items is marked with a persistent byte, so the death handler can
 * strip them from drops. boss spawns an invisible marker stand wearing a crown model, which tick
 * keeps moving to the entity until one of the two is gone.
 */
package com.Cydetec.airdrop;

import com.google.common.collect.ArrayListMultimap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.AbstractSkeleton;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Illager;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.PiglinAbstract;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public final class MobCosmetics implements Listener {
    private final AirdropPlugin plugin;
    private boolean enabled;
    private boolean models;

    /**
     * Only stores the flags; nothing in the world changes until refreshSettings is called
     * afterwards.
     */
    public void applySettings(boolean enabled, boolean models) {
        this.enabled=enabled; this.models=models;
    }

    /**
     * When disabled, close tears everything down. With models off, existing ornament stands are
     * despawned but auras stay. The timer is started only when none is running, so repeated calls
     * never stack tasks.
     */
    public void refreshSettings() {
        if(!enabled) { close(); return; }
        if(!models) {
            for(Ornament ornament:ornaments.values()) ornament.stand().remove();
            ornaments.clear();
        }
        if(task==null) task=Bukkit.getScheduler().runTaskTimer(plugin,this::tick,2L,2L);
    }

    /**
     * Pairs a boss entity with the marker stand that follows it.
     */
    private record Ornament(LivingEntity entity, ArmorStand stand) {}
    private final Map<UUID,Ornament> ornaments=new HashMap<>();
    /**
     * frame counts timer runs, and tick uses it to throttle particle bursts.
     */
    private BukkitTask task; private int frame;
    /**
     * Mobs shown with particles instead of armor. Keying by UUID means a second wave call on the
     * same mob replaces its entry rather than adding another.
     */
    private final Map<UUID,LivingEntity> auras=new HashMap<>();

    public MobCosmetics(AirdropPlugin plugin) {
        this.plugin=plugin;
        YamlConfiguration c=YamlConfiguration.loadConfiguration(ContentFiles.file(plugin,"mob-cosmetics.yml"));
        enabled=c.getBoolean("enabled",false);
        models=c.getBoolean("custom-models",false);
        Bukkit.getPluginManager().registerEvents(this,plugin);
        refreshSettings();
    }

    /**
     * Matches on the enum name, so any type not listed falls through to fighter. For example,
     * STRAY gives archer, PIGLIN_BRUTE gives heavy and ZOMBIE gives fighter.
     */
    public static String role(EntityType type){return switch(type.name()){case "SKELETON","STRAY","BOGGED","PILLAGER"->"archer";case "HUSK","WITHER_SKELETON","VINDICATOR","PIGLIN_BRUTE"->"heavy";default->"fighter";};}

    public void wave(LivingEntity mob){
        // The role tag is added before any early return, so aura mobs get it as well.
        if(!enabled)return;String role=role(mob.getType()); mob.addScoreboardTag("airdrop_look_"+role);
        // Mobs that cannot show armor get a particle aura instead
        if(!(mob instanceof Zombie||mob instanceof AbstractSkeleton||mob instanceof Illager||mob instanceof PiglinAbstract)){
            auras.put(mob.getUniqueId(),mob); return;
        }
        EntityEquipment equipment=mob.getEquipment(); if(equipment==null)return;
        Color col=Color.fromRGB(role.equals("archer")?0x395D80:role.equals("heavy")?0x755139:0x573977);
        // Only empty slots are filled, so gear the mob already has is kept. A drop chance of 0
        // keeps the leather out of normal drops.
        if(empty(equipment.getChestplate())){equipment.setChestplate(armor(Material.LEATHER_CHESTPLATE,col));equipment.setChestplateDropChance(0);}
        if(empty(equipment.getLeggings())){equipment.setLeggings(armor(Material.LEATHER_LEGGINGS,col));equipment.setLeggingsDropChance(0);}
        if(empty(equipment.getBoots())){equipment.setBoots(armor(Material.LEATHER_BOOTS,col));equipment.setBootsDropChance(0);}
        if(models&&empty(equipment.getHelmet())){equipment.setHelmet(modelItem(Material.CARVED_PUMPKIN,"mob_"+role+"_mask"));equipment.setHelmetDropChance(0);}
        ItemStack hand=equipment.getItemInMainHand();
        // Only swords, axes, bows and crossbows without an item model are changed. The model is
        // set on a clone, which is then put back into the hand.
        if(models&&!empty(hand)){String n=hand.getType().name();if(n.endsWith("_SWORD")||n.endsWith("_AXE")||n.equals("BOW")||n.equals("CROSSBOW")){ItemStack c=hand.clone();ItemMeta m=c.getItemMeta();if(m!=null&&!m.hasItemModel()){m.setItemModel(new NamespacedKey("airdrops","mob_"+role+"_weapon"));c.setItemMeta(m);equipment.setItemInMainHand(c);}}}
    }
    private static boolean empty(ItemStack i){return i==null||i.getType().isAir();}
    /**
     * The empty multimap replaces the item's attribute modifiers before the meta is written back.
     */
    private ItemStack armor(Material type,Color color){ItemStack i=new ItemStack(type);LeatherArmorMeta m=(LeatherArmorMeta)i.getItemMeta();m.setColor(color);mark(m);m.setAttributeModifiers(ArrayListMultimap.create());i.setItemMeta(m);return i;}
    private ItemStack modelItem(Material type,String model){ItemStack i=new ItemStack(type);ItemMeta m=i.getItemMeta();mark(m);m.setItemModel(new NamespacedKey("airdrops",model));i.setItemMeta(m);return i;}
    /**
     * Stores the value 1, but cosmetic tests only whether the key is present, not its value.
     */
    private void mark(ItemMeta m){m.getPersistentDataContainer().set(new NamespacedKey("airdrops","cosmetic_equipment"),PersistentDataType.BYTE,(byte)1);}
    private boolean cosmetic(ItemStack i){return i!=null&&i.hasItemMeta()&&i.getItemMeta().getPersistentDataContainer().has(new NamespacedKey("airdrops","cosmetic_equipment"),PersistentDataType.BYTE);}

    public void boss(LivingEntity entity,boolean idol){
        // Any ornament already held for this UUID is removed first, so a boss never has two
        // stands.
        if(!enabled||!models||entity==null||!entity.isValid()||entity.isInvisible())return; remove(entity.getUniqueId());
        // The stand is configured inside the spawn callback, before it enters the world.
        ArmorStand stand=entity.getWorld().spawn(anchor(entity),ArmorStand.class,s->{
            s.setVisible(false);s.setMarker(true);s.setGravity(false);s.setInvulnerable(true);s.setSilent(true);s.setPersistent(false);s.addScoreboardTag("airdrop_cosmetic_ornament");
            s.setBasePlate(false);s.setArms(false);
            for(EquipmentSlot slot:EquipmentSlot.values()){
                // Both lock types on every slot stop players from changing the stand's gear. Slots
                // the stand rejects throw IllegalArgumentException and are skipped.
                try{s.addEquipmentLock(slot,ArmorStand.LockType.ADDING_OR_CHANGING);s.addEquipmentLock(slot,ArmorStand.LockType.REMOVING_OR_CHANGING);}catch(IllegalArgumentException ignored){}
            }
            s.getEquipment().setHelmet(modelItem(Material.CARVED_PUMPKIN,idol?"boss_veteran_crown":"boss_rune_crown"));
        });
        ornaments.put(entity.getUniqueId(),new Ornament(entity,stand));
    }
    /**
     * Lifts the stand by height minus 1.5. A 2.0-high entity gives an offset of 0.5, while a
     * 1.0-high entity gives max(0, -0.5) = 0, which is its feet.
     */
    private Location anchor(LivingEntity entity){return entity.getLocation().clone().add(0,Math.max(0,entity.getHeight()-1.5),0);}

    private void tick(){
        // Invalid or dead aura mobs are pruned on every run, which is every 2 ticks.
        frame++;auras.values().removeIf(e->!e.isValid()||e.isDead());
        // frame%5 limits dust to every fifth run, once every 10 ticks.
        if(frame%5==0)for(LivingEntity e:auras.values())e.getWorld().spawnParticle(Particle.DUST,e.getLocation().add(0,e.getHeight()*.65,0),3,.25,.2,.25,0,new Particle.DustOptions(Color.fromRGB(0x9863C7),1));
        Iterator<Map.Entry<UUID,Ornament>> it=ornaments.entrySet().iterator();
        // The iterator allows removal during the loop. Dead, invalid or invisible bosses, and
        // stands that are no longer valid, are despawned and forgotten; every other stand is moved
        // to its boss.
        while(it.hasNext()){Ornament o=it.next().getValue();if(!o.entity().isValid()||o.entity().isDead()||o.entity().isInvisible()||!o.stand().isValid()){o.stand().remove();it.remove();continue;}o.stand().teleport(anchor(o.entity()));}
    }
    private void remove(UUID id){Ornament o=ornaments.remove(id);if(o!=null)o.stand().remove();}
    /**
     * HIGHEST priority runs late among handlers, so marked items are filtered from drops after
     * lower-priority handlers have acted. The mob's ornament and aura are then dropped.
     */
    @EventHandler(priority=EventPriority.HIGHEST)public void death(EntityDeathEvent e){e.getDrops().removeIf(this::cosmetic);remove(e.getEntity().getUniqueId());auras.remove(e.getEntity().getUniqueId());}
    /**
     * Cancels player interaction with any stand carrying the ornament tag. close cancels the
     * timer, despawns all stands and empties both maps.
     */
    @EventHandler(ignoreCancelled=true)public void manipulate(PlayerArmorStandManipulateEvent e){if(e.getRightClicked().getScoreboardTags().contains("airdrop_cosmetic_ornament"))e.setCancelled(true);}    public void close(){if(task!=null){task.cancel();task=null;}for(Ornament o:ornaments.values())o.stand().remove();ornaments.clear();auras.clear();}
}
