// Stand-in server program: loads the plug-in jar, enables it beside stand-in WorldEdit, Vault, CreatorRuntime, GriefPrevention,
// WorldGuard, SimpleBank, Geyser-Spigot and floodgate plug-ins, then turns console lines into commands and player actions until "stop".
// Time moves only with "tick N".
package standin;

import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.*;
import org.bukkit.event.Event;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import standin.plugins.CreatorRuntimeStandIn;
import standin.plugins.GeyserStandIn;
import standin.plugins.VaultStandIn;

public class StandInServer {
    private final Server server;
    private final List<Plugin> plugins = new ArrayList<>();
    private final GeyserStandIn geyser = new GeyserStandIn();
    private boolean stopped;

    public StandInServer(File root) throws IOException {
        root.mkdirs();
        server = new Server(root);
        addStandIn(new standin.plugins.WorldEditStandIn(), "WorldEdit");
        addStandIn(new VaultStandIn(), "Vault");
        addStandIn(new CreatorRuntimeStandIn(), "CreatorRuntime");
        addStandIn(new standin.plugins.GriefPreventionStandIn(), "GriefPrevention");
        addStandIn(new standin.plugins.WorldGuardStandIn(), "WorldGuard");
        addStandIn(new standin.plugins.SimpleBankStandIn(), "SimpleBank", "commands: {bank: {}}", "permissions: {simplebank.use: {default: op}}");
        addStandIn(geyser, "Geyser-Spigot");
        addStandIn(new standin.plugins.FloodgateStandIn(), "floodgate");
    }
    /** Adds a stand-in plug-in; the lines go into its description (commands, permissions). */
    private void addStandIn(JavaPlugin plugin, String name, String... lines) {
        String yml = "name: " + name + "\nmain: " + plugin.getClass().getName() + "\nversion: stand-in\n" + String.join("\n", lines);
        server.addPlugin(plugin, new PluginDescriptionFile(new ByteArrayInputStream(yml.getBytes(StandardCharsets.UTF_8))), null, new URLClassLoader(new URL[0]));
        plugins.add(plugin);
    }
    public Server server() { return server; }
    /** Loads a plug-in jar (or a folder of classes and resources, as tests use). */
    public Plugin load(File file) throws Exception { Plugin plugin = server.loadPlugin(file); plugins.add(plugin); return plugin; }
    public void enable() {
        for (Plugin plugin : plugins) {
            try { server.getPluginManager().enablePlugin(plugin); }
            catch (Throwable error) {
                server.getLogger().log(java.util.logging.Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), error);
                server.getPluginManager().disablePlugin(plugin);
            }
        }
    }
    public boolean stopped() { return stopped; }

    public static void main(String[] args) throws Exception {
        File root = new File(".");
        List<File> jars = new ArrayList<>();
        for (String arg : args) if (arg.startsWith("--dir=")) root = new File(arg.substring(6)); else jars.add(new File(arg));
        if (jars.isEmpty()) { System.err.println("Usage: java -jar standin-server.jar [--dir=FOLDER] <plugin.jar>..."); System.exit(2); }
        StandInServer standIn = new StandInServer(root);
        for (File jar : jars) standIn.load(jar);
        standIn.enable();
        Console.print("Stand-in server ready. Type a command or action; 'stop' ends.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!standIn.stopped() && (line = in.readLine()) != null) standIn.run(line);
        if (!standIn.stopped()) standIn.run("stop");
        System.exit(0);
    }

    /** Runs one console line. */
    public void run(String line) {
        String raw = line;
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        Console.print("> " + line);
        String[] a = line.split("\\s+");
        try {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "stop" -> { server.shutdown(true); stopped = true; Console.print("Server stopped."); }
                case "crash" -> { server.shutdown(false); stopped = true; Console.print("Server stopped without disabling plug-ins."); }
                case "tick" -> { int n = a.length > 1 ? Integer.parseInt(a[1]) : 1; for (int i = 0; i < n; i++) server.tick(); }
                case "join" -> server.join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
                case "bedrock" -> geyser.connect(a[1], () -> server.join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op")));
                case "quit" -> { Player p = player(a[1]); geyser.disconnect(p.getUniqueId()); server.quit(p); }
                case "as" -> player(a[1]).performCommand(line.split("\\s+", 3)[2]);
                case "chat" -> player(a[1]).chat(line.split("\\s+", 3)[2]);
                case "tab" -> Console.print("completions: " + server.tabComplete(server.getConsoleSender(), raw.stripLeading().substring(4)));
                case "tp" -> player(a[1]).teleport(new Location(world(a, 5), num(a[2]), num(a[3]), num(a[4])));
                case "hold" -> hold(player(a[1]), Integer.parseInt(a[2]));
                case "swap" -> { PlayerInventory inv = player(a[1]).getInventory(); ItemStack main = inv.getItemInMainHand(); inv.setItemInMainHand(inv.getItemInOffHand()); inv.setItemInOffHand(main); }
                case "sneak" -> player(a[1]).setSneaking(a[2].equalsIgnoreCase("on"));
                case "give" -> player(a[1]).getInventory().addItem(new ItemStack(Material.valueOf(a[2].toUpperCase(Locale.ROOT)), a.length > 3 ? Integer.parseInt(a[3]) : 1));
                case "pack" -> pack(player(a[1]), UUID.fromString(a[2]), PlayerResourcePackStatusEvent.Status.valueOf(a[3].toUpperCase(Locale.ROOT)));
                case "gamemode" -> player(a[1]).setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
                case "time" -> { for (World w : server.getWorlds()) w.setTime(Long.parseLong(a[1])); }
                case "click" -> click(player(a[1]), Integer.parseInt(a[2]), a.length > 3 ? a[3] : "left");
                case "close" -> player(a[1]).closeInventory();
                case "use" -> use(player(a[1]), block(player(a[1]), a, 2));
                case "useair" -> useAir(player(a[1]));
                case "place" -> place(player(a[1]), block(player(a[1]), a, 2));
                case "break" -> breakBlock(player(a[1]), block(player(a[1]), a, 2));
                case "useentity" -> useEntity(player(a[1]), entity(a[2]));
                case "hit" -> hit(player(a[1]), entity(a[2]), num(a[3]));
                case "tpentity" -> entity(a[1]).teleport(new Location(world(a, 5), num(a[2]), num(a[3]), num(a[4])));
                case "explode" -> explode(new Location(world(a, 5), num(a[1]), num(a[2]), num(a[3])), num(a[4]));
                case "piston" -> piston(server.getWorlds().get(0).getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])), BlockFace.valueOf(a[4].toUpperCase(Locale.ROOT)), a.length > 5 && a[5].equalsIgnoreCase("pull"));
                case "spawn" -> { Entity e = Entities.spawn(new Location(world(a, 5), num(a[2]), num(a[3]), num(a[4])), EntityType.valueOf(a[1].toUpperCase(Locale.ROOT)), SpawnReason.NATURAL); Console.print("spawned " + describe(e)); }
                case "look" -> look(world(a, 4).getBlockAt((int) Math.floor(num(a[1])), (int) Math.floor(num(a[2])), (int) Math.floor(num(a[3]))));
                case "inv" -> inv(player(a[1]));
                case "entities" -> { for (World w : server.getWorlds()) for (Entity e : w.getEntities()) Console.print(describe(e)); }
                default -> server.dispatchCommand(server.getConsoleSender(), line);
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            Console.print("Could not run '" + line + "': " + (e instanceof ArrayIndexOutOfBoundsException ? "missing arguments" : e.getMessage()));
        }
    }

    private static double num(String s) { return Double.parseDouble(s); }
    private World world(String[] a, int index) {
        World w = a.length > index ? server.getWorld(a[index]) : server.getWorlds().get(0);
        if (w == null) throw new IllegalArgumentException("no world " + a[index]);
        return w;
    }
    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }
    private Block block(Player p, String[] a, int i) { return p.getWorld().getBlockAt((int) Math.floor(num(a[i])), (int) Math.floor(num(a[i + 1])), (int) Math.floor(num(a[i + 2]))); }
    private Entity entity(String id) {
        for (World w : server.getWorlds()) for (Entity e : w.getEntities()) if (String.valueOf(e.getEntityId()).equals(id)) return e;
        throw new IllegalArgumentException("no entity " + id);
    }
    private static ItemStack held(Player p) { ItemStack item = p.getInventory().getItemInMainHand(); return item.getType().isAir() ? null : item; }
    private void call(Event event) { server.getPluginManager().callEvent(event); }
    static String describe(Entity e) {
        String health = e instanceof LivingEntity l ? String.format(Locale.ROOT, " health %.1f/%.1f", l.getHealth(), l.getMaxHealth()) : "";
        String item = e instanceof Item i ? " " + Console.describe(i.getItemStack()) : e instanceof ItemDisplay d ? " " + Console.describe(d.getItemStack()) : "";
        String helmet = e instanceof ArmorStand s && s.getEquipment().getHelmet() != null ? " wearing " + Console.describe(s.getEquipment().getHelmet()) : "";
        Location l = e.getLocation();
        String hidden = e.getWorld().getPlayers().stream().filter(p -> p != e && !p.canSee(e)).map(Player::getName).reduce((x, y) -> x + "," + y).map(n -> " hidden from " + n).orElse("");
        return String.format(Locale.ROOT, "%d %s%s%s%s at %s %.1f %.1f %.1f%s" + hidden, e.getEntityId(), e.getType(), e.getCustomName() == null ? "" : " \"" + ChatColor.stripColor(e.getCustomName()) + "\"",
                health, item, l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), helmet);
    }

    private void pack(Player p, UUID id, PlayerResourcePackStatusEvent.Status status) {
        ((PlayerImpl) p).setResourcePackStatus(status);
        call(new PlayerResourcePackStatusEvent(p, id, status));
    }
    private void hold(Player p, int slot) {
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(p);
        call(event);
        if (!event.isCancelled()) p.getInventory().setHeldItemSlot(slot);
    }
    private void click(Player p, int raw, String how) {
        InventoryView view = p.getOpenInventory();
        ClickType type = how.equalsIgnoreCase("right") ? ClickType.RIGHT : how.equalsIgnoreCase("shift") ? ClickType.SHIFT_LEFT : ClickType.LEFT;
        InventoryClickEvent event = new InventoryClickEvent(view, raw, type);
        call(event);
        if (event.isCancelled() || p.getOpenInventory() != view) return;
        // An allowed click moves the clicked stack to the other side of the view, as a shift-click does.
        Inventory from = view.getInventory(raw), to = from == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
        int slot = view.convertSlot(raw);
        ItemStack item = from == null ? null : from.getItem(slot);
        if (item == null) return;
        Map<Integer, ItemStack> left = to.addItem(item.clone());
        from.setItem(slot, left.isEmpty() ? null : left.get(0));
        Console.receive(p, "moved", Console.describe(item) + (left.isEmpty() ? "" : " (partly)"));
    }
    private void use(Player p, Block block) {
        PlayerInteractEvent event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, held(p), block, BlockFace.UP, EquipmentSlot.HAND);
        call(event);
        if (event.useInteractedBlock() != Event.Result.DENY && !p.isSneaking() && block.getState() instanceof Container c) { p.openInventory(c.getInventory()); return; }
        // An empty main hand passes the click to the off hand, whose end crystal goes on obsidian or bedrock.
        ItemStack off = p.getInventory().getItemInOffHand();
        if (held(p) != null || off.getType().isAir()) return;
        PlayerInteractEvent offHand = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, off, block, BlockFace.UP, EquipmentSlot.OFF_HAND);
        call(offHand);
        if (offHand.useItemInHand() == Event.Result.DENY || off.getType() != Material.END_CRYSTAL || (block.getType() != Material.OBSIDIAN && block.getType() != Material.BEDROCK)) return;
        off.setAmount(off.getAmount() - 1);
        p.getInventory().setItemInOffHand(off.getAmount() > 0 ? off : null);
        Console.receive(p, "info", "places an end crystal on " + block.getX() + " " + block.getY() + " " + block.getZ());
    }
    private void useAir(Player p) {
        PlayerInteractEvent event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, held(p), null, null, EquipmentSlot.HAND);
        call(event);
        ItemStack hand = held(p);
        if (hand == null || event.useItemInHand() == Event.Result.DENY) return;
        // Right-clicking with armour wears it when that armour slot is empty.
        String n = hand.getType().name();
        EquipmentSlot slot = n.endsWith("_HELMET") ? EquipmentSlot.HEAD : n.endsWith("_CHESTPLATE") ? EquipmentSlot.CHEST
                : n.endsWith("_LEGGINGS") ? EquipmentSlot.LEGS : n.endsWith("_BOOTS") ? EquipmentSlot.FEET : null;
        if (slot == null || p.getInventory().getItem(slot) != null) return;
        p.getInventory().setItem(slot, hand);
        p.getInventory().setItemInMainHand(null);
        Console.receive(p, "info", "wears " + Console.describe(hand));
    }
    private void place(Player p, Block block) {
        ItemStack hand = held(p);
        if (hand == null || !hand.getType().isBlock()) { Console.receive(p, "info", "hold a block to place it"); return; }
        Block against = block.getRelative(BlockFace.DOWN);
        PlayerInteractEvent interact = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, hand, against, BlockFace.UP, EquipmentSlot.HAND);
        call(interact);
        if (interact.useItemInHand() == Event.Result.DENY) return;
        BlockState replaced = block.getState();
        // The block is written over whatever stands there, unlike the game, which places only into
        // air or replaceable blocks.
        block.setType(hand.getType());
        if (hand.hasItemMeta() && hand.getItemMeta() instanceof org.bukkit.inventory.meta.BlockStateMeta meta && meta.hasBlockState()
                && block.getState() instanceof Container placed && meta.getBlockState() instanceof Container stored) placed.getInventory().setContents(stored.getInventory().getContents());
        if (hand.hasItemMeta() && block.getState() instanceof org.bukkit.block.TileState tile) {
            hand.getItemMeta().getPersistentDataContainer().copyTo(tile.getPersistentDataContainer(), true);
            tile.update();
        }
        BlockPlaceEvent event = new BlockPlaceEvent(block, hand.clone(), p, true);
        call(event);
        if (event.isCancelled() || !event.canBuild()) { replaced.update(true, false); Console.receive(p, "info", "placement refused"); return; }
        if (p.getGameMode() != GameMode.CREATIVE) { hand.setAmount(hand.getAmount() - 1); p.getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null); }
    }
    private void breakBlock(Player p, Block block) {
        if (block.getType().isAir()) return;
        BlockBreakEvent event = new BlockBreakEvent(block, p);
        call(event);
        if (event.isCancelled()) { Console.receive(p, "info", "break refused"); return; }
        BlockState state = block.getState();
        List<ItemStack> drops = new ArrayList<>();
        if (state instanceof Container c && !(state instanceof org.bukkit.block.ShulkerBox)) for (ItemStack item : c.getInventory().getContents()) if (item != null) drops.add(item);
        // A block that has an item form drops itself whatever the player holds, unlike the game,
        // where some blocks need a fitting tool and many drop other items.
        if (state.getType().isItem() && p.getGameMode() != GameMode.CREATIVE && event.isDropItems()) {
            ItemStack item = new ItemStack(state.getType());
            if (state instanceof org.bukkit.block.ShulkerBox box && !box.getInventory().isEmpty()) {
                var meta = (org.bukkit.inventory.meta.BlockStateMeta) item.getItemMeta(); meta.setBlockState(box); item.setItemMeta(meta);
            }
            drops.add(item);
        }
        if (state instanceof Container c) c.getInventory().clear();
        block.setType(Material.AIR);
        List<Item> items = new ArrayList<>();
        for (ItemStack drop : drops) items.add(block.getWorld().dropItemNaturally(block.getLocation(), drop));
        BlockDropItemEvent dropEvent = new BlockDropItemEvent(block, state, items);
        call(dropEvent);
        if (dropEvent.isCancelled()) items.forEach(Entity::remove);
    }
    private void useEntity(Player p, Entity target) {
        if (target instanceof ArmorStand stand) {
            PlayerInteractAtEntityEvent at = new PlayerInteractAtEntityEvent(p, stand, EquipmentSlot.HAND);
            call(at);
            if (at.isCancelled()) return;
            call(new PlayerArmorStandManipulateEvent(p, stand, EquipmentSlot.HAND));
            return;
        }
        call(new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND));
    }
    private void hit(Player p, Entity target, double damage) {
        if (target instanceof LivingImpl living) living.damage(damage, p);
        else call(new org.bukkit.event.entity.EntityDamageByEntityEvent(p, target, damage));
    }
    private void explode(Location at, double radius) {
        List<Block> blocks = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
            Block b = at.getWorld().getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z);
            // Every non-air block within the radius breaks except bedrock, obsidian and liquids,
            // unlike the game, where blast resistance and random rays decide which blocks break.
            if (x * x + y * y + z * z <= radius * radius && !b.getType().isAir() && b.getType() != Material.BEDROCK && b.getType() != Material.OBSIDIAN && !b.isLiquid()) blocks.add(b);
        }
        EntityImpl creeper = Entities.create(at, EntityType.CREEPER);
        EntityExplodeEvent event = new EntityExplodeEvent(creeper, blocks);
        call(event);
        if (event.isCancelled()) return;
        // Containers lose their contents and no broken block drops anything, unlike the game,
        // where an explosion drops some of the broken blocks and a container's contents.
        for (Block b : event.blockList()) { if (b.getState() instanceof Container c) c.getInventory().clear(); b.setType(Material.AIR); }
        Console.print("explosion removed " + event.blockList().size() + " blocks");
    }
    /** A piston at the block, facing the face, pushes the row of up to 12 blocks in front of it or pulls the block two ahead; bedrock, obsidian and tile blocks do not move. */
    private void piston(Block piston, BlockFace face, boolean pull) {
        List<Block> moved = new ArrayList<>();
        for (Block b = piston.getRelative(face, pull ? 2 : 1); !b.getType().isAir() && moved.size() < (pull ? 1 : 12); b = b.getRelative(face)) moved.add(b);
        if (!pull && moved.size() == 12 && !piston.getRelative(face, 13).getType().isAir()
                || moved.stream().anyMatch(b -> b.getType() == Material.BEDROCK || b.getType() == Material.OBSIDIAN || Tile.isTile(b.getType()))) { Console.print("piston blocked"); return; }
        BlockFace way = pull ? face.getOppositeFace() : face;
        BlockEvent event = pull ? new BlockPistonRetractEvent(piston, moved, way) : new BlockPistonExtendEvent(piston, moved, way);
        call(event);
        if (event.isCancelled()) { Console.print("piston cancelled"); return; }
        List<BlockData> data = moved.stream().map(Block::getBlockData).toList();
        for (Block b : moved) b.setType(Material.AIR, false);
        for (int i = 0; i < moved.size(); i++) moved.get(i).getRelative(way).setBlockData(data.get(i), false);
        Console.print("piston moved " + moved.size() + " blocks");
    }
    private void look(Block b) {
        StringBuilder s = new StringBuilder(b.getWorld().getName() + " " + b.getX() + " " + b.getY() + " " + b.getZ() + ": " + b.getBlockData().getAsString());
        BlockState state = b.getState();
        if (state instanceof org.bukkit.block.TileState tile && !tile.getPersistentDataContainer().isEmpty()) s.append(" data=").append(tile.getPersistentDataContainer().getKeys());
        if (state instanceof Container c) s.append("\n").append(Console.describe(c.getInventory()));
        Console.print(s.toString());
    }
    private void inv(Player p) {
        StringBuilder s = new StringBuilder(p.getName() + " holds slot " + p.getInventory().getHeldItemSlot() + ", " + p.getGameMode() + ", at " + Console.where(p.getLocation()));
        for (int i = 0; i < p.getInventory().getSize(); i++) if (p.getInventory().getItem(i) != null) s.append("\n  slot ").append(i).append(": ").append(Console.describe(p.getInventory().getItem(i)));
        for (org.bukkit.potion.PotionEffect e : p.getActivePotionEffects()) s.append("\n  effect ").append(e.getType().getKey().getKey()).append(" ").append(e.getAmplifier() + 1).append(" for ").append(e.getDuration()).append(" ticks");
        if (p.getOpenInventory().getTopInventory().getSize() != 5) s.append("\nopen view: ").append(Console.describe(p.getOpenInventory().getTopInventory()));
        Console.print(s.toString());
    }
}
