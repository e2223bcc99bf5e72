/*
 * Runs the Eclipse night market and the night-time powers of its gear. Items come from a fixed
 * gear table or from Creator offers, carry an id in persistent data, and are sold for shard items
 * through a paged browse menu and a 60-second confirmation menu. Clicks are queued to the next
 * tick and re-checked before shards are taken from a copied inventory. A periodic effects() call
 * prunes cooldowns and applies armour-set and pickaxe buffs, while the strike and right-click
 * handlers drive the weapon, charm and tonic abilities, all gated by blockedReason.
 */
package com.Cydetec.airdrop.eclipse;

import com.Cydetec.airdrop.AirdropPlugin;
import com.Cydetec.airdrop.CreatorContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class EclipseShop implements Listener {
  /**
   * Persistent-data key holding the item id; id() accepts it only when the item's material also
   * matches.
   */
  private static final NamespacedKey ITEM = new NamespacedKey("airdrops", "eclipse_item");
  private final AirdropPlugin plugin; private final EclipseModule module;
  private record Gear(Material material,String name,String visual,String description) {}
  /**
   * Insertion order is kept, so the browse menu lists dusk armour, eclipse armour, then weapons,
   * pickaxe, charm and tonic.
   */
  private static final LinkedHashMap<String,Gear> GEAR=new LinkedHashMap<>();
  static { for(String piece:List.of("helmet","chestplate","leggings","boots")) GEAR.put("dusk_"+piece,new Gear(Material.valueOf("DIAMOND_"+piece.toUpperCase(Locale.ROOT)),"Duskstalker "+title(piece),"loot/epic/diamond_"+piece,"Full Duskstalker set at night: Night Vision + Speed I")); for(String piece:List.of("helmet","chestplate","leggings","boots")) GEAR.put("eclipse_"+piece,new Gear(Material.valueOf("NETHERITE_"+piece.toUpperCase(Locale.ROOT)),"Eclipse Warden "+title(piece),"loot/legendary/skywarden_"+piece,"Full Eclipse Warden set at night: Night Vision + Resistance I")); GEAR.put("moonfang",new Gear(Material.DIAMOND_SWORD,"Moonfang","loot/epic/epic_sword","Night strikes weaken hostile mobs for 3s; cooldown")); GEAR.put("nightfall_axe",new Gear(Material.DIAMOND_AXE,"Nightfall Cleaver","loot/epic/diamond_axe","Night strikes slow hostile mobs for 3s; cooldown")); GEAR.put("umbral_pickaxe",new Gear(Material.DIAMOND_PICKAXE,"Umbral Pickaxe","loot/epic/epic_pickaxe","Hold at night for Haste I")); GEAR.put("nightwatch_charm",new Gear(Material.ECHO_SHARD,"Eclipse Nightwatch Charm","creator/airdrop_nightwatch","Right-click at night: 60s Night Vision; cooldown")); GEAR.put("eclipse_tonic",new Gear(Material.GHAST_TEAR,"Eclipse Tonic","creator/airdrop_renewal","Consume at night: 60s Absorption I + Night Vision")); }
  private static String title(String value){return Character.toUpperCase(value.charAt(0))+value.substring(1);} 
  /**
   * Holder for both menu kinds: item is null on a browse page and set on a confirmation page,
   * where price is the cost shown at opening. queued blocks clicks while a task is pending, and
   * used marks a confirmation whose shards were already taken.
   */
  private static final class Menu implements InventoryHolder{int page;final UUID owner;final String item;final int price;final long expires;final Map<Integer,String> offers=new HashMap<>();Inventory inventory;boolean queued;boolean used;Menu(UUID owner,String item,int price){this.owner=owner;this.item=item;this.price=price;expires=System.currentTimeMillis()+60000;}public Inventory getInventory(){return inventory;}}
  /**
   * Per-player cooldown expiry times in epoch milliseconds, keyed by ability ("weapon", "charm",
   * "tonic"); filled by ready() and pruned in effects().
   */
  private final Map<UUID,Map<String,Long>> cooldowns=new HashMap<>();

  EclipseShop(AirdropPlugin plugin,EclipseModule module){this.plugin=plugin;this.module=module;}
  /**
   * Gear ids plus "shard"; Creator offers are not included.
   */
  public List<String> ids(){List<String> ids=new ArrayList<>(GEAR.keySet());ids.add("shard");return ids;}
  /**
   * Throws a player-facing message instead of returning a flag, so inside the click task it lands
   * in the catch block.
   */
  private void available(Player player){
    if(!module.enabled()||!player.hasPermission("airdrop.eclipse")) throw new IllegalArgumentException("Eclipse is unavailable");
    if(player.getGameMode()==GameMode.SPECTATOR) throw new IllegalArgumentException("Leave spectator mode first");
  }
  private int price(String id){
    // "creator:" is eight characters, so substring(8) yields the Creator entry id; a removed entry
    // or a price below 1 ends the sale.
    if(id.startsWith("creator:")){CreatorContent.Entry e=plugin.getCreatorContent().get(id.substring(8));if(e==null||e.eclipsePrice()<1)throw new IllegalArgumentException("This Creator offer was removed");return e.eclipsePrice();}
    if(!GEAR.containsKey(id)) throw new IllegalArgumentException("Unknown Eclipse item");
    // A missing config price defaults to 0 and is rejected, as is anything over 100000, so only an
    // explicit price from 1 to 100000 sells.
    int price=module.config().getInt("shop.items."+id+".price",0); if(price<1||price>100000) throw new IllegalArgumentException("This item is not for sale"); return price;
  }
  public ItemStack shard(int amount){ItemStack item=named(Material.PRISMARINE_CRYSTALS,"Eclipse Shard",List.of("Earned from empowered wild mobs during an Eclipse.","Trade at /adeclipse shop"));tag(item,"shard");plugin.getVisualUpgrade().apply(item,"currency/charged_shard");item.setAmount(amount);return item;}
  /**
   * id() rejects a shard tag on anything but prismarine crystals and a gear tag on the wrong
   * material, so copying the tag onto another item type does not count.
   */
  private static void tag(ItemStack item,String id){ItemMeta m=item.getItemMeta();m.getPersistentDataContainer().set(ITEM,PersistentDataType.STRING,id);item.setItemMeta(m);} static String id(ItemStack item){if(item==null||!item.hasItemMeta())return null;String id=item.getItemMeta().getPersistentDataContainer().get(ITEM,PersistentDataType.STRING);if("shard".equals(id))return item.getType()==Material.PRISMARINE_CRYSTALS?id:null;Gear g=GEAR.get(id);return g!=null&&g.material()==item.getType()?id:null;}
  public ItemStack item(String id){
    // Creator items are built by CreatorContent and skip the enchanting and tagging below.
    if(id.startsWith("creator:")){CreatorContent.Entry e=plugin.getCreatorContent().get(id.substring(8));if(e==null)throw new IllegalArgumentException("Creator offer removed");return plugin.getCreatorContent().create(e.id(),e.amount());}
    Gear def=GEAR.get(id);if(def==null)throw new IllegalArgumentException("Unknown Eclipse item");ItemStack item=named(def.material(),def.name(),List.of(def.description(),"Eclipse collection","Uses the existing Ancient Tech pack design"));
    // eclipse_tonic shares the eclipse_ prefix, so it is excluded explicitly; armour gets
    // Protection II (dusk) or III (eclipse), and boots also get Feather Falling III. The charm and
    // tonic get no enchantments.
    if(id.startsWith("dusk_")||(id.startsWith("eclipse_")&&!id.equals("eclipse_tonic"))){item.addEnchantment(Enchantment.PROTECTION,id.startsWith("dusk_")?2:3);item.addEnchantment(Enchantment.UNBREAKING,3);if(id.endsWith("boots"))item.addEnchantment(Enchantment.FEATHER_FALLING,3);}else if(id.equals("moonfang")||id.equals("nightfall_axe")){item.addEnchantment(Enchantment.SHARPNESS,3);item.addEnchantment(Enchantment.UNBREAKING,3);}else if(id.equals("umbral_pickaxe")){item.addEnchantment(Enchantment.EFFICIENCY,4);item.addEnchantment(Enchantment.UNBREAKING,3);}
    tag(item,id);plugin.getVisualUpgrade().apply(item,def.visual());return item;
  }
  private static ItemStack named(Material mat,String name,List<String> lore){ItemStack item=new ItemStack(mat);ItemMeta m=item.getItemMeta();m.setDisplayName(ChatColor.LIGHT_PURPLE+name);m.setLore(lore.stream().map(line->ChatColor.GRAY+line).toList());item.setItemMeta(m);return item;}
  // Offers fill a 7x4 grid starting at slot 10, 28 per page
  public void open(Player player){open(player,0);} private void open(Player player,int page){available(player);Menu holder=new Menu(player.getUniqueId(),null,0);holder.inventory=Bukkit.createInventory(holder,54,"Eclipse | Night Market");holder.inventory.setItem(4,named(Material.PRISMARINE_CRYSTALS,"Eclipse Shards: "+count(player.getInventory().getStorageContents()),List.of("Kill empowered wild mobs during Eclipse events","Select gear, review its cost, then confirm")));List<String> ids=new ArrayList<>();for(String id:GEAR.keySet())if(module.config().contains("shop.items."+id))ids.add(id);for(CreatorContent.Entry e:plugin.getCreatorContent().shop())ids.add("creator:"+e.id());holder.page=Math.clamp(page,0,Math.max(0,(ids.size()-1)/28));int slot=10,i=0;for(String id:ids.subList(holder.page*28,Math.min(ids.size(),(holder.page+1)*28))){slot=10+i/7*9+i++%7;ItemStack item;try{item=item(id);}catch(Exception ignored){item=named(Material.BARRIER,"Unavailable: "+id,List.of("Ask an administrator to check CreatorRuntime"));}ItemMeta m=item.getItemMeta();List<String> lore=new ArrayList<>(m.hasLore()?m.getLore():List.of());lore.add(ChatColor.GOLD+"Cost: "+price(id)+" Eclipse Shards");m.setLore(lore);item.setItemMeta(m);holder.inventory.setItem(slot,item);holder.offers.put(slot,id);}if(holder.page>0)holder.inventory.setItem(45,named(Material.ARROW,"Previous page",List.of()));if((holder.page+1)*28<ids.size())holder.inventory.setItem(50,named(Material.ARROW,"Next page",List.of()));holder.inventory.setItem(49,named(Material.ARROW,"Back to Airdrop Exchange",List.of()));holder.inventory.setItem(53,named(Material.BARRIER,"Close",List.of()));player.openInventory(holder.inventory);}
  /**
   * The price is captured now so the buy click can refuse if it changed since.
   */
  private void confirm(Player player,String id){available(player);Menu holder=new Menu(player.getUniqueId(),id,price(id));holder.inventory=Bukkit.createInventory(holder,27,"Confirm Eclipse Purchase");holder.inventory.setItem(13,item(id));holder.inventory.setItem(11,named(Material.LIME_DYE,"Buy for "+holder.price+" Eclipse Shards",List.of("Confirmation expires in 60 seconds","Rewards keep their names, enchants and effects")));holder.inventory.setItem(15,named(Material.RED_DYE,"Cancel",List.of()));player.openInventory(holder.inventory);}
  /**
   * Null slots are fine because id(null) returns null; only correctly tagged prismarine crystals
   * count.
   */
  static int count(ItemStack[] items){int c=0;for(ItemStack i:items)if("shard".equals(id(i)))c+=i.getAmount();return c;}
  // Works on a copy so nothing is spent unless the reward fits
  static ItemStack[] exchange(ItemStack[] contents,int price,ItemStack item){if(price<1||count(contents)<price)throw new IllegalArgumentException("Not enough Eclipse Shards");ItemStack[] next=Arrays.stream(contents).map(i->i==null?null:i.clone()).toArray(ItemStack[]::new);int needed=price;for(int i=0;i<next.length&&needed>0;i++)if("shard".equals(id(next[i]))){int take=Math.min(needed,next[i].getAmount());needed-=take;if(take==next[i].getAmount())next[i]=null;else next[i].setAmount(next[i].getAmount()-take);}for(int i=0;i<next.length;i++)if(next[i]==null||next[i].getType()==Material.AIR){next[i]=item.clone();return next;}throw new IllegalArgumentException("Free an inventory slot first; no shards were spent");}
  /**
   * Every click with a shop menu on top is cancelled, even in the player's own inventory, but only
   * the owner's left, non-shift clicks inside the top inventory act. The work runs one tick later
   * with queued set, so repeat clicks are ignored, and first checks the same menu is still open. A
   * buy re-checks expiry and price, builds the new contents with exchange(), and only then marks
   * used and writes the inventory; failures go to the player and are logged once used is set. Next
   * page relies on open() clamping.
   */
  @EventHandler public void click(InventoryClickEvent event){if(!(event.getView().getTopInventory().getHolder()instanceof Menu holder))return;event.setCancelled(true);if(!(event.getWhoClicked()instanceof Player player)||!holder.owner.equals(player.getUniqueId())||holder.queued||holder.used||!event.isLeftClick()||event.isShiftClick())return;int slot=event.getRawSlot();if(slot<0||slot>=holder.inventory.getSize())return;holder.queued=true;plugin.getServer().getScheduler().runTask(plugin,()->{try{if(!player.isOnline()||player.getOpenInventory().getTopInventory().getHolder()!=holder)return;available(player);if(holder.item==null){if(slot==45&&holder.page>0)open(player,holder.page-1);else if(slot==50)open(player,holder.page+1);else if(slot==53)player.closeInventory();else if(slot==49)plugin.getExchange().open(player);else if(holder.offers.containsKey(slot))confirm(player,holder.offers.get(slot));}else if(slot==15)open(player);else if(slot==11){if(System.currentTimeMillis()>holder.expires||price(holder.item)!=holder.price)throw new IllegalArgumentException("Offer expired or changed; reopen the shop");ItemStack[] next=exchange(player.getInventory().getStorageContents(),holder.price,item(holder.item));holder.used=true;player.getInventory().setStorageContents(next);player.saveData();player.sendMessage(ChatColor.GREEN+"Purchased "+item(holder.item).getItemMeta().getDisplayName());open(player);}}catch(Exception e){player.sendMessage(ChatColor.RED+e.getMessage());if(holder.used)plugin.getLogger().severe("Eclipse inventory save needs review for "+player.getUniqueId()+": "+e);}finally{holder.queued=false;}});} @EventHandler public void drag(InventoryDragEvent event){if(event.getView().getTopInventory().getHolder()instanceof Menu)event.setCancelled(true);}
  /**
   * The first failing check wins, in order: module, abilities flag, death, spectator, creative,
   * dimension, world night. Null means abilities may fire; creative passes only when
   * abilities.allow-creative is true.
   */
  String blockedReason(Player player){if(!module.enabled())return"Eclipse is disabled or paused; ask an admin to check /adeclipse status.";if(!module.config().getBoolean("abilities.enabled",true))return"Eclipse gear abilities are disabled in eclipse.yml.";if(player.isDead())return"Eclipse abilities are unavailable while dead.";if(player.getGameMode()==GameMode.SPECTATOR)return"Eclipse abilities are unavailable in Spectator mode.";if(player.getGameMode()==GameMode.CREATIVE&&!module.config().getBoolean("abilities.allow-creative",false))return"Use Survival to test Eclipse abilities (or enable abilities.allow-creative).";if(player.getWorld().getEnvironment()!=World.Environment.NORMAL)return"Eclipse abilities require an Overworld.";if(!module.isNight(player.getWorld()))return"Eclipse abilities need world night (time "+player.getWorld().getTime()+"; window "+module.config().getInt("schedule.night-start",13000)+"-"+module.config().getInt("schedule.night-end",23000)+"). Personal player time does not change world time.";return null;}
  /**
   * Night here means every blockedReason condition passes, not just the world time.
   */
  private boolean night(Player player){return blockedReason(player)==null;}
  void status(Player player){String reason=blockedReason(player),held=id(player.getInventory().getItemInMainHand()),set=set(player);player.sendMessage("Gear: "+(reason==null?"abilities available":reason));player.sendMessage("Held Eclipse item: "+(held==null?"none":held)+"; full armour set: "+(set==null?"none":set));player.sendMessage("Armour: wear all 4 matching pieces. Pickaxe: hold. Weapons: hit wild hostiles. Charm/tonic: right-click.");}
  /**
   * Each slot must hold its own piece (helmet in the helmet slot and so on) and all four must
   * share one prefix; a mixed set, a missing piece or an eclipse_tonic returns null, otherwise
   * "dusk" or "eclipse".
   */
  static String set(Player player){PlayerInventory inv=player.getInventory();ItemStack[] armor={inv.getHelmet(),inv.getChestplate(),inv.getLeggings(),inv.getBoots()};String prefix=null;String[] pieces={"helmet","chestplate","leggings","boots"};for(int i=0;i<4;i++){String id=id(armor[i]);if(id==null)return null;String p=id.startsWith("dusk_")?"dusk":id.startsWith("eclipse_")?"eclipse":null;if(p==null||!id.equals(p+"_"+pieces[i])||(prefix!=null&&!prefix.equals(p)))return null;prefix=p;}return prefix;}
  // Leaves stronger or infinite effects alone and only tops up ones about to run out
  private static void effect(LivingEntity target,PotionEffectType type,int ticks){PotionEffect old=target.getPotionEffect(type);if(old==null||old.getAmplifier()<=0&&!old.isInfinite()&&old.getDuration()<ticks-20)target.addPotionEffect(new PotionEffect(type,ticks,0,true,false,true));}
  /**
   * Expired cooldowns are dropped first, then empty player maps. Night vision is given 260 ticks
   * and topped up once under 240 remain; speed, resistance and haste get 60 ticks. ready() writes
   * a new expiry only when it grants use, and both weapons share the "weapon" key, so one cooldown
   * covers them.
   */
  public void effects(){long limit=System.currentTimeMillis();cooldowns.values().forEach(c->c.values().removeIf(t->t<limit));cooldowns.values().removeIf(Map::isEmpty);for(Player player:Bukkit.getOnlinePlayers())if(night(player)){String set=set(player);if(set!=null){effect(player,PotionEffectType.NIGHT_VISION,260);effect(player,set.equals("dusk")?PotionEffectType.SPEED:PotionEffectType.RESISTANCE,60);}String tool=id(player.getInventory().getItemInMainHand());if("umbral_pickaxe".equals(tool))effect(player,PotionEffectType.HASTE,60);}} private boolean ready(Player player,String item,int seconds){long now=System.currentTimeMillis();Map<String,Long> playerCooldowns=cooldowns.computeIfAbsent(player.getUniqueId(),k->new HashMap<>());if(playerCooldowns.getOrDefault(item,0L)>now)return false;playerCooldowns.put(item,now+seconds*1000L);return true;}
  /**
   * Runs at MONITOR and skips cancelled or zero-damage hits. Named monsters and those carrying any
   * persistent-data key other than eclipse_mob or a wild-tracking marker are left alone. The
   * weapon cooldown defaults to 12 seconds and the debuff lasts 60 ticks (3 s).
   */
  @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true)public void strike(EntityDamageByEntityEvent event){if(!(event.getDamager()instanceof Player player)||!night(player)||event.getFinalDamage()<=0||!(event.getEntity()instanceof Monster monster)||monster.getCustomName()!=null)return;if(monster.getPersistentDataContainer().getKeys().stream().anyMatch(k->!k.equals(new NamespacedKey("airdrops","eclipse_mob"))&&!CreatorContent.isWildTrackingMarker(monster,k)))return;String id=id(player.getInventory().getItemInMainHand());if(!"moonfang".equals(id)&&!"nightfall_axe".equals(id))return;if(!ready(player,"weapon",module.config().getInt("abilities.weapon-cooldown-seconds",12)))return;effect(monster,id.equals("moonfang")?PotionEffectType.WEAKNESS:PotionEffectType.SLOWNESS,60);}
  /**
   * Only main-hand right clicks count; block clicks already cancelled are skipped, while air
   * clicks are handled regardless. The event is cancelled before the night check, suppressing the
   * held item's default use. The tonic has a fixed 60-second cooldown and the charm defaults to
   * 45; the tonic stack shrinks by one and is saved before 1200 ticks (60 s) of absorption and
   * night vision are applied. close() shuts any open shop menu for every online player.
   */
  @EventHandler(priority=EventPriority.HIGH)public void use(PlayerInteractEvent event){if(event.getHand()!=EquipmentSlot.HAND||(event.getAction()!=Action.RIGHT_CLICK_AIR&&event.getAction()!=Action.RIGHT_CLICK_BLOCK)||event.getAction()==Action.RIGHT_CLICK_BLOCK&&event.isCancelled())return;Player player=event.getPlayer();String id=id(event.getItem());if(!"nightwatch_charm".equals(id)&&!"eclipse_tonic".equals(id))return;event.setCancelled(true);String blocked=blockedReason(player);if(blocked!=null){player.sendMessage(ChatColor.GRAY+blocked);return;}boolean tonic=id.equals("eclipse_tonic");if(!ready(player,tonic?"tonic":"charm",tonic?60:module.config().getInt("abilities.charm-cooldown-seconds",45))){player.sendMessage(ChatColor.GRAY+"This Eclipse ability is cooling down.");return;}if(tonic){ItemStack item=player.getInventory().getItemInMainHand();item.setAmount(item.getAmount()-1);player.getInventory().setItemInMainHand(item);player.saveData();effect(player,PotionEffectType.ABSORPTION,1200);}effect(player,PotionEffectType.NIGHT_VISION,1200);player.sendMessage(ChatColor.LIGHT_PURPLE+(tonic?"Eclipse Tonic consumed.":"The Nightwatch Charm awakens."));}public void close(){for(Player player:Bukkit.getOnlinePlayers())if(player.getOpenInventory().getTopInventory().getHolder()instanceof Menu)player.closeInventory();}
}
