/*
 * Provides inventory menus for a live drop overview and for owner controls, including in-game
 * editing of the plugin's YAML content files. Each menu is a 54-slot inventory whose holder is a
 * Menu that records its mode, page and listed files or keys, and click dispatches on that mode.
 * Choosing a field stores a pending Edit per player, and the next chat line, or the value from the
 * edit command, goes to save. save checks that the value is unchanged, converts the input to the
 * original type, backs up the file and replaces it. A timer started in the constructor redraws
 * open overview menus every second.
 */
package com.Cydetec.airdrop;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class DropDashboard implements Listener, CommandExecutor {
    private final AirdropPlugin plugin;
    /**
     * Pending change: the file, the key and the value it held when editing began. save refuses to
     * write if the file no longer holds that value.
     */
    private record Edit(Path file, String key, Object original) {}
    /**
     * Keyed by player UUID, so each player has at most one pending edit and a new one replaces the
     * old. A concurrent map is used because the async chat handler reads it while save removes
     * entries on the main thread.
     */
    private final Map<UUID, Edit> edits = new ConcurrentHashMap<>();
    /**
     * ROOTS names the editable top-level files. DIRS names the first path segment allowed for
     * files in subfolders.
     */
    private static final Set<String> ROOTS = Set.of("config.yml","delivery.yml","loot.yml","armour-loot.yml","reward-packs.yml","exchange.yml","exchange-landmarks.yml","exchange-expansion.yml","legendary-custom.yml","resource-pack.yml","mob-cosmetics.yml","eclipse.yml","visual-upgrade.yml","loot-additions-3.2.3.yml");
    private static final Set<String> DIRS = Set.of("events","bosses","landmarks","creator-content","structures");

    /**
     * Marker holder that lets the event handlers recognise these menus. mode is one of overview,
     * admin, confirm, files or fields. page is zero-based, with 45 entries per page.
     */
    private static final class Menu implements InventoryHolder {
        Inventory inventory; String mode; Path file; int page; List<String> keys=List.of(); List<Path> files=List.of();
        @Override public Inventory getInventory(){return inventory;}
    }

    /**
     * After one second and then every 20 ticks, redraws the overview for each player whose top
     * inventory is an overview menu, so the countdowns keep ticking.
     */
    public DropDashboard(AirdropPlugin plugin){this.plugin=plugin;Bukkit.getScheduler().runTaskTimer(plugin,()->{for(Player p:Bukkit.getOnlinePlayers())if(p.getOpenInventory().getTopInventory().getHolder() instanceof Menu m&&m.mode.equals("overview"))renderOverview(p,m);},20L,20L);}
    @Override public boolean onCommand(CommandSender sender,Command command,String label,String[] args){if(!(sender instanceof Player p)){sender.sendMessage("Open this menu in game.");return true;}if(command.getName().equals("adadmin")){if(!p.hasPermission("airdrop.admin")){p.sendMessage("No permission.");return true;}if(args.length>=4&&args[0].equalsIgnoreCase("edit")){Path f=ContentFiles.path(plugin,ContentLayout.logical(args[1]));if(!allowed(f)){p.sendMessage("That file is not editable content.");return true;}try{YamlConfiguration y=new YamlConfiguration();y.load(f.toFile());Object original=y.get(args[2]);if(original==null||y.isConfigurationSection(args[2])){p.sendMessage("Choose an existing value key.");return true;}edits.put(p.getUniqueId(),new Edit(f,args[2],original));save(p,String.join(" ",Arrays.copyOfRange(args,3,args.length)));}catch(Exception e){p.sendMessage("Not saved: "+e.getMessage());}return true;}openAdmin(p);}else{if(p.hasPermission("airdrop.overview"))openOverview(p);}return true;}

    /**
     * Giving the Menu as holder when the inventory is created is what lets click and drag
     * recognise the menu. Mode is set before the inventory is shown.
     */
    private Menu menu(Player p,String title,String mode){Menu m=new Menu();m.mode=mode;m.inventory=Bukkit.createInventory(m,54,title);p.openInventory(m.inventory);return m;}
    private ItemStack icon(Material material,String name,String... lore){ItemStack i=new ItemStack(material);ItemMeta m=i.getItemMeta();m.setDisplayName(ChatColor.GOLD+name);m.setLore(Arrays.stream(lore).map(x->ChatColor.GRAY+x).toList());i.setItemMeta(m);return i;}
    /**
     * Rounds remaining milliseconds up to whole seconds, so 1500 ms gives (1500 + 999) / 1000 = 2,
     * shown as "0m 2s". Past times clamp to 0, and a value of 0 or less means nothing is
     * scheduled.
     */
    private String remaining(long end){if(end<=0)return "Not scheduled";long s=Math.max(0,(end-System.currentTimeMillis()+999)/1000);return ""+(s/60)+"m "+(s%60)+"s";}
    private void openOverview(Player p){renderOverview(p,menu(p,"AirDrops - live overview","overview"));}
    /**
     * Slot 22 shows the active drop and is also the compass-tracking target in click. A non-empty
     * delivery status wins; otherwise the lock state is shown.
     */
    private void renderOverview(Player p,Menu m){AirdropManager manager=plugin.getAirdropManager();m.inventory.clear();m.inventory.setItem(11,icon(Material.CLOCK,"Next scheduled attempt",remaining(manager.nextAutomaticAt()),"May wait while a drop is active"));m.inventory.setItem(13,icon(Material.FIREWORK_ROCKET,"Incoming delivery",remaining(manager.incomingAt()),"Location selected after countdown"));Airdrop a=manager.getActiveAirdrop();if(a==null)m.inventory.setItem(22,icon(Material.GRAY_DYE,"No active drop"));else{Location l=a.getContainerLocation();String state=plugin.getDelivery().status();if(state.isEmpty())state=a.isEventLocked()?"Encounter locked":"Landed / claim available";m.inventory.setItem(22,icon(Material.CHEST,manager.getActiveTier().getRarity()+" airdrop",l.getWorld().getName()+" | "+l.getBlockX()+", "+l.getBlockY()+", "+l.getBlockZ(),state,"Expires: "+remaining(manager.cleanupAt()),"Click to track with your compass"));}m.inventory.setItem(49,icon(Material.BARRIER,"Close"));}
    private void openAdmin(Player p){Menu m=menu(p,"AirDrops - owner controls","admin");m.inventory.setItem(10,icon(Material.MAP,"Player overview"));m.inventory.setItem(12,icon(Material.FIREWORK_ROCKET,"Start countdown"));m.inventory.setItem(14,icon(Material.REDSTONE,"Stop automatic scheduling","Keeps the current drop"));m.inventory.setItem(16,icon(Material.CLOCK,"Resume automatic scheduling"));m.inventory.setItem(28,icon(Material.WRITABLE_BOOK,"Edit content and settings","Loot weights, salvage prices, events","Backed up before each saved edit"));m.inventory.setItem(30,icon(Material.COMPARATOR,"Reload content","Does not reset player data"));m.inventory.setItem(32,icon(Material.TNT,"Clear active drop","Click to review confirmation"));m.inventory.setItem(49,icon(Material.BARRIER,"Close"));}
    // only plain .yml files inside the data folder that belong to the known content roots and directories
    private boolean allowed(Path raw){Path root=plugin.getDataFolder().toPath().toAbsolutePath().normalize();Path f=raw.toAbsolutePath().normalize();if(!f.startsWith(root)||Files.isSymbolicLink(f)||!f.toString().endsWith(".yml"))return false;Path r=Path.of(ContentLayout.logical(root.relativize(f).toString().replace('\\','/')));return r.getNameCount()==1?ROOTS.contains(r.toString()):DIRS.contains(r.getName(0).toString())&&!r.toString().contains("migration")&&!r.toString().contains("manifest");}
    /**
     * Walks the whole data folder, subfolders included, on each open and keeps sorted files that
     * pass allowed. Page p shows entries p*45 to p*45+44 in slots 0 to 44, and a negative page
     * clamps to 0.
     */
    private void openFiles(Player p,int page){try{Menu m=menu(p,"AirDrops - edit files","files");m.page=Math.max(0,page);try(var s=Files.walk(plugin.getDataFolder().toPath())){m.files=s.filter(Files::isRegularFile).filter(this::allowed).sorted().toList();}for(int i=0;i<45&&m.page*45+i<m.files.size();i++)m.inventory.setItem(i,icon(Material.PAPER,plugin.getDataFolder().toPath().relativize(m.files.get(m.page*45+i)).toString()));navigation(m);}catch(Exception e){p.sendMessage("Cannot list settings: "+e.getMessage());}}
    /**
     * Slots 45, 49 and 53 are the previous, back and next controls that click checks for.
     */
    private void navigation(Menu m){m.inventory.setItem(45,icon(Material.ARROW,"Previous page"));m.inventory.setItem(49,icon(Material.BARRIER,"Back"));m.inventory.setItem(53,icon(Material.ARROW,"Next page"));}
    /**
     * Reads the file fresh and lists only leaf keys as full dotted paths, with the current value
     * in the lore. A file that fails to parse gets a message instead of a menu.
     */
    private void openFields(Player p,Path file,int page){try{YamlConfiguration y=new YamlConfiguration();y.load(file.toFile());Menu m=menu(p,"AirDrops - edit values","fields");m.file=file;m.page=Math.max(0,page);m.keys=y.getKeys(true).stream().filter(k->!y.isConfigurationSection(k)).sorted().toList();for(int i=0;i<45&&m.page*45+i<m.keys.size();i++){String k=m.keys.get(m.page*45+i);m.inventory.setItem(i,icon(Material.PAPER,k,String.valueOf(y.get(k)),"Click, then enter value in chat"));}navigation(m);}catch(Exception e){p.sendMessage("Invalid YAML: "+e.getMessage());}}
    /**
     * Every click is cancelled while a menu is on top, including clicks in the player's own
     * inventory. Only raw slots 0 to 53 are handled. Overview clicks need no admin permission;
     * every other mode rechecks airdrop.admin on each click. Next page opens only if entries
     * remain: with 50 files, page 0 checks 45 < 50 and advances, and page 1 checks 90 < 50 and
     * stops. Previous from page 0 reopens page 0. A field click re-reads the value to record as
     * original and closes the inventory so chat can carry the reply.
     */
    @EventHandler public void click(InventoryClickEvent e){if(!(e.getView().getTopInventory().getHolder() instanceof Menu m))return;e.setCancelled(true);if(!(e.getWhoClicked() instanceof Player p)||e.getRawSlot()<0||e.getRawSlot()>=54)return;int s=e.getRawSlot();if(m.mode.equals("overview")){if(s==49)p.closeInventory();if(s==22){Airdrop a=plugin.getAirdropManager().getActiveAirdrop();if(a==null)return;Location l=a.getContainerLocation();if(p.getWorld()!=l.getWorld())p.sendMessage("Travel to "+l.getWorld().getName()+" before tracking this drop.");else{p.setCompassTarget(l);p.sendMessage("Compass now points to the active drop. Coordinates are in the overview.");}}return;}if(!p.hasPermission("airdrop.admin")){p.closeInventory();return;}if(m.mode.equals("admin"))switch(s){case 10->openOverview(p);case 12->{plugin.getAirdropManager().startCountdown();openAdmin(p);}case 14->{plugin.getAirdropManager().stopAutomaticAirdrops();openAdmin(p);}case 16->{plugin.getAirdropManager().startAutomaticAirdrops();openAdmin(p);}case 28->openFiles(p,0);case 30->{p.performCommand("airdrop reload");openAdmin(p);}case 32->{Menu x=menu(p,"Confirm clearing active drop","confirm");x.inventory.setItem(22,icon(Material.TNT,"Confirm clear","Removes this drop and encounter"));x.inventory.setItem(49,icon(Material.BARRIER,"Cancel"));}case 49->p.closeInventory();default->{}}else if(m.mode.equals("confirm")){if(s==22)plugin.getAirdropManager().clearActiveAirdrop();openAdmin(p);}else if(m.mode.equals("files")){if(s<45&&m.page*45+s<m.files.size())openFields(p,m.files.get(m.page*45+s),0);else if(s==49)openAdmin(p);else if(s==45)openFiles(p,m.page-1);else if(s==53&&(m.page+1)*45<m.files.size())openFiles(p,m.page+1);}else if(m.mode.equals("fields")){if(s<45&&m.page*45+s<m.keys.size()){try{YamlConfiguration y=new YamlConfiguration();y.load(m.file.toFile());String key=m.keys.get(m.page*45+s);edits.put(p.getUniqueId(),new Edit(m.file,key,y.get(key)));p.closeInventory();p.sendMessage("Editing "+key+". Type the new value, or cancel. Existing type is preserved. Change applies after reload.");}catch(Exception ex){p.sendMessage(ex.getMessage());}}else if(s==49)openFiles(p,0);else if(s==45)openFields(p,m.file,m.page-1);else if(s==53&&(m.page+1)*45<m.keys.size())openFields(p,m.file,m.page+1);}}
    /**
     * Drags are separate from click events, so they must be cancelled too or items could be placed
     * into the menu.
     */
    @EventHandler public void drag(InventoryDragEvent e){if(e.getView().getTopInventory().getHolder() instanceof Menu) e.setCancelled(true);}
    /**
     * Drops the pending edit on quit so it does not carry over to the player's next chat line.
     */
    @EventHandler public void quit(PlayerQuitEvent e){edits.remove(e.getPlayer().getUniqueId());}
    /**
     * Chat arrives off the main thread. While an edit is pending, the message is withheld from
     * chat and save is scheduled on the main thread, where the file work and player API calls run.
     */
    @EventHandler public void chat(AsyncPlayerChatEvent e){UUID u=e.getPlayer().getUniqueId();if(!edits.containsKey(u))return;e.setCancelled(true);String v=e.getMessage();Bukkit.getScheduler().runTask(plugin,()->save(e.getPlayer(),v));}
    /**
     * Removing the edit first means an input is used only once. Permission and allowed are checked
     * again because time has passed since the edit began. Lists are parsed as one-line YAML
     * through a "value:" prefix, booleans must be exactly true or false, Integer and Long parse
     * strictly, other numbers become finite doubles, and anything else is stored as text. Numbers
     * under a ".cost." key must be positive. The backup name combines milliseconds, a random UUID
     * and the file name. The file is written to a temporary file in the same folder and atomically
     * moved into place, and any leftover temporary file is deleted.
     */
    private void save(Player p,String input){Edit e=edits.remove(p.getUniqueId());if(e==null)return;if(input.equalsIgnoreCase("cancel")){p.sendMessage("Edit cancelled.");return;}if(!p.hasPermission("airdrop.admin")||!allowed(e.file)){p.sendMessage("Edit denied.");return;}try{YamlConfiguration y=new YamlConfiguration();y.load(e.file.toFile());if(!Objects.equals(y.get(e.key),e.original))throw new IllegalStateException("Value changed since you opened it. Reopen the editor.");Object replacement=input;if(e.original instanceof List){YamlConfiguration parsed=new YamlConfiguration();parsed.loadFromString("value: "+input);replacement=parsed.get("value");if(!(replacement instanceof List))throw new IllegalArgumentException("Enter a one-line YAML list, for example [ZOMBIE, HUSK].");}else if(e.original instanceof Boolean){if(!input.equalsIgnoreCase("true")&&!input.equalsIgnoreCase("false"))throw new IllegalArgumentException("Use true or false.");replacement=Boolean.parseBoolean(input);}else if(e.original instanceof Integer)replacement=Integer.parseInt(input);else if(e.original instanceof Long)replacement=Long.parseLong(input);else if(e.original instanceof Number){double value=Double.parseDouble(input);if(!Double.isFinite(value))throw new IllegalArgumentException("Use a finite number.");replacement=value;}if(replacement instanceof Number number&&(e.key.contains(".cost.")&&number.doubleValue()<=0))throw new IllegalArgumentException("Ingredient prices must be positive.");Path backups=ContentFiles.path(plugin,"admin-backups");Files.createDirectories(backups);Files.copy(e.file,backups.resolve(System.currentTimeMillis()+"-"+UUID.randomUUID()+"-"+e.file.getFileName()));y.set(e.key,replacement);Path temp=Files.createTempFile(e.file.getParent(),"admin-edit-",".tmp");try{y.save(temp.toFile());Files.move(temp,e.file,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}finally{Files.deleteIfExists(temp);}p.sendMessage("Saved with backup. Review and use Reload content when ready. Sync these settings back into Studio before your next deployment.");openFields(p,e.file,0);}catch(Exception x){p.sendMessage("Not saved: "+x.getMessage());}}
}
