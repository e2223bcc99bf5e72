// Stand-in of the Bukkit API for the stand-in server: the server's worlds, players, plug-ins, commands and tick loop.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.*;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.packs.ResourcePack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import standin.Console;
import standin.EntityImpl;
import standin.PlayerImpl;

public class Server {
    private static final int VIEW = 10, SPAWN = 2;
    private final File root;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, PlayerImpl> players = new LinkedHashMap<>();
    private final Map<String, Object[]> offline = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager services = new ServicesManager();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, Object> permissionDefaults = new HashMap<>();
    private final Thread mainThread = Thread.currentThread();
    private final Logger logger = Console.pluginLogger("Server");
    private final CommandSender console = new standin.ConsoleSender();
    private ResourcePack resourcePack;
    private final Map<Chunk, Long> unneededSince = new HashMap<>();

    public Server(File root) {
        this.root = root;
        Bukkit.setServer(this);
        // Only an overworld and a nether are made; a default Bukkit server also has world_the_end.
        for (World world : List.of(new World("world", World.Environment.NORMAL), new World("world_nether", World.Environment.NETHER))) {
            worlds.put(world.getName(), world);
            world.setFullTime(1000);
        }
        try { for (World world : worlds.values()) world.load(blocksFile(world)); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
        World main = getWorlds().get(0);
        for (int x = -SPAWN; x <= SPAWN; x++) for (int z = -SPAWN; z <= SPAWN; z++) main.getChunkAt(x, z);
    }

    public Logger getLogger() { return logger; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ServicesManager getServicesManager() { return services; }
    public CommandSender getConsoleSender() { return console; }
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public World getWorld(String name) { return worlds.get(name); }
    public World getWorld(UUID id) { for (World w : worlds.values()) if (w.getUID().equals(id)) return w; return null; }
    /**
     * A snapshot, unlike Bukkit's live unmodifiable view, so later joins and quits do not show in
     * it and shutdown can quit each player while looping over it.
     */
    public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableCollection(new ArrayList<>(players.values())); }
    public Player getPlayer(UUID id) { return players.get(id); }
    public Player getPlayerExact(String name) { for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p; return null; }
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) return online;
        for (var e : offline.entrySet()) if (((UUID) e.getValue()[0]).equals(id)) return standin.ConsoleSender.offline(id, (String) e.getValue()[4]);
        return standin.ConsoleSender.offline(id, null);
    }
    public Entity getEntity(UUID id) {
        for (World w : worlds.values()) { EntityImpl e = w.entity(id); if (e != null && e.isValid()) return e; }
        return null;
    }
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (" + size + ")");
        return new Inventory(size, () -> holder, title, null);
    }
    public BlockData createBlockData(Material material) { return material.createBlockData(); }
    public BlockData createBlockData(String data) { return standin.Blocks.parse(data); }
    /**
     * Style and flags are dropped here; Bukkit's boss bar keeps both.
     */
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) { return new BossBar(title, color); }
    /**
     * Sends to every online player whatever their permissions and returns their count; Bukkit
     * sends only to holders of bukkit.broadcast.user.
     */
    public int broadcastMessage(String message) {
        Console.print("[Broadcast] " + message);
        for (Player p : getOnlinePlayers()) p.sendMessage(message);
        return players.size();
    }
    public ResourcePack getServerResourcePack() { return resourcePack; }

    // Plug-ins and commands
    public Plugin loadPlugin(File file) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IOException("Jar does not contain plugin.yml: " + file);
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) { description = new PluginDescriptionFile(in); }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        addPlugin(plugin, description, file, loader);
        return plugin;
    }
    /** Adds a plug-in whose classes are already loaded (the stand-in plug-ins in standin.plugins). */
    public void addPlugin(JavaPlugin plugin, PluginDescriptionFile description, File file, URLClassLoader loader) {
        plugin.init(this, description, new File(new File(root, "plugins"), description.getName()), file, loader);
        description.getCommands().forEach((name, spec) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            if (spec.get("usage") != null) command.setUsage(String.valueOf(spec.get("usage")));
            if (spec.get("aliases") instanceof List<?> aliases) command.setAliases(aliases.stream().map(String::valueOf).toList());
            else if (spec.get("aliases") != null) command.setAliases(List.of(String.valueOf(spec.get("aliases"))));
            // A later plug-in's command of the same name replaces the earlier one under the plain
            // name; in Bukkit the first keeps it and the later is reached only as plugin:name.
            commands.put(name.toLowerCase(Locale.ROOT), command);
            commands.put(description.getName().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT), command);
            for (String alias : command.getAliases()) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        });
        description.getPermissions().forEach((name, spec) -> permissionDefaults.put(name, spec.getOrDefault("default", "op")));
        pluginManager.addPlugin(plugin);
        plugin.onLoad();
    }
    public PluginCommand getPluginCommand(Plugin owner, String name) {
        PluginCommand command = commands.get(name.toLowerCase(Locale.ROOT));
        // No retry under plugin:name, so if another plug-in took the plain name the owner gets
        // null; Bukkit's JavaPlugin.getCommand also tries the prefixed name.
        return command != null && command.getPlugin() == owner ? command : null;
    }
    /** A declared permission's default for a player who is not an operator. */
    public boolean permissionDefault(String permission) {
        Object value = permissionDefaults.get(permission);
        // Of the not-op spellings only "not op" counts here; Bukkit also reads "notop", "!op" and
        // "not_op" as not-op, which give false here.
        return value instanceof Boolean b ? b : value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("not op"));
    }
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try { return command.execute(sender, parts[0], args); }
        catch (Throwable error) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin " + command.getPlugin().getDescription().getFullName(), error);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            return false;
        }
    }
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.stripLeading().replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null || parts.length < 2) return List.of();
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // Players
    public PlayerImpl join(String name, boolean op) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        Object[] saved = offline.get(name.toLowerCase(Locale.ROOT));
        World main = getWorlds().get(0);
        PlayerImpl player = new PlayerImpl(name, op, saved == null ? main.getSpawnLocation() : (Location) saved[1]);
        if (saved != null) { player.getInventory().setContents((org.bukkit.inventory.ItemStack[]) saved[2]); player.setGameMode((GameMode) saved[3]); }
        players.put(player.getUniqueId(), player);
        player.getWorld().addEntity(player);
        keepChunksLoaded();
        PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null) Console.print(event.getJoinMessage());
        return player;
    }
    public void quit(Player player) {
        PlayerImpl impl = (PlayerImpl) player;
        PlayerQuitEvent event = new PlayerQuitEvent(player, player.getName() + " left the game");
        pluginManager.callEvent(event);
        impl.closeInventory();
        players.remove(player.getUniqueId());
        impl.getWorld().removeEntity(impl);
        remember(player);
        if (event.getQuitMessage() != null) Console.print(event.getQuitMessage());
    }

    /** Keeps what a player carries and where they stand for their next join. */
    public void remember(Player player) {
        offline.put(player.getName().toLowerCase(Locale.ROOT), new Object[] {player.getUniqueId(), player.getLocation(), player.getInventory().getContents(), player.getGameMode(), player.getName()});
    }

    /** One server tick: scheduled tasks, world time, entities, then chunks nobody keeps loaded unload. */
    public void tick() {
        scheduler.tick();
        for (World world : worlds.values()) {
            world.setFullTime(world.getFullTime() + 1);
            for (Entity entity : world.getEntities()) if (entity.isValid()) ((EntityImpl) entity).tick();
        }
        if (scheduler.getCurrentTick() % 8 == 0) for (World world : worlds.values()) world.tickHoppers();
        if (scheduler.getCurrentTick() % 20 == 0) keepChunksLoaded();
        if (scheduler.getCurrentTick() % 6000 == 0) saveWorlds();
    }
    private java.nio.file.Path blocksFile(World world) { return new File(root, world.getName() + "/blocks.txt").toPath(); }
    /** Saves each world's changed blocks, as the autosave (every 6000 ticks) and a clean stop do; a crash loses what changed since. */
    public void saveWorlds() {
        try { for (World world : worlds.values()) world.save(blocksFile(world)); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    }
    private void keepChunksLoaded() {
        for (World world : worlds.values()) {
            Set<Long> keep = new HashSet<>();
            if (world == getWorlds().get(0)) for (int x = -SPAWN; x <= SPAWN; x++) for (int z = -SPAWN; z <= SPAWN; z++) keep.add(World.chunkKey(x, z));
            for (Player p : world.getPlayers()) {
                int cx = p.getLocation().getBlockX() >> 4, cz = p.getLocation().getBlockZ() >> 4;
                for (int x = -VIEW; x <= VIEW; x++) for (int z = -VIEW; z <= VIEW; z++) { keep.add(World.chunkKey(cx + x, cz + z)); world.getChunkAt(cx + x, cz + z); }
            }
            // A chunk nobody needs unloads 10 seconds later, as the server delays chunk unloads by default.
            for (Chunk chunk : world.getLoadedChunks()) {
                long key = World.chunkKey(chunk.getX(), chunk.getZ());
                if (keep.contains(key) || world.hasTicket(key)) unneededSince.remove(chunk);
                else if (scheduler.getCurrentTick() - unneededSince.computeIfAbsent(chunk, c -> scheduler.getCurrentTick()) >= 200) {
                    unneededSince.remove(chunk);
                    world.unloadChunk(chunk.getX(), chunk.getZ());
                }
            }
        }
    }
    /** Stops: plug-ins are disabled in reverse order unless the stop skips that step (a crash). */
    public void shutdown(boolean disable) {
        scheduler.joinAsync();
        if (disable) {
            List<Plugin> list = new ArrayList<>(Arrays.asList(pluginManager.getPlugins()));
            Collections.reverse(list);
            for (Plugin plugin : list) pluginManager.disablePlugin(plugin);
            for (Player p : getOnlinePlayers()) quit(p);
            saveWorlds();
        }
    }
}
