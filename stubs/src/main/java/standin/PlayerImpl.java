// Stand-in server: a connected player driven by console lines; everything the player receives is printed.
package standin;

import java.util.*;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/**
 * Prints through Console.receive what a player would be shown: messages, titles, inventories
 * opened and closed, and deaths. With nothing open, the view's top is a five-slot crafting
 * inventory, which openInventory and closeInventory swap out and back in while firing the open and
 * close events.
 */
public class PlayerImpl extends LivingImpl implements Player {
    private final String name;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory crafting = new Inventory(5, () -> this, "Crafting", null);
    private InventoryView view;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sneaking;
    private Location compassTarget;
    private final Set<UUID> hidden = new HashSet<>(), shown = new HashSet<>();
    private org.bukkit.event.player.PlayerResourcePackStatusEvent.Status packStatus;

    public PlayerImpl(String name, boolean op, Location at) {
        super(EntityType.PLAYER, at, offlineId(name));
        this.name = name; this.op = op;
        this.equipment = new EntityEquipment(inventory);
        view = new InventoryView(crafting, this, "Crafting");
        compassTarget = at.getWorld().getSpawnLocation();
    }

    /** The id a player of this name joins with. */
    public static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)); }
    @Override public String getName() { return name; }
    @Override public boolean hasPermission(String permission) { return op || Bukkit.getServer().permissionDefault(permission); }
    @Override public void sendMessage(String message) { Console.receive(this, "chat", message); }
    @Override public void sendMessage(Component message) { Console.receive(this, "chat", Console.plain(message)); }
    public void sendActionBar(String message) { Console.receive(this, "actionbar", message); }
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) { Console.receive(this, "title", title + (subtitle == null || subtitle.isEmpty() ? "" : " / " + subtitle)); }
    public boolean performCommand(String command) { return Bukkit.getServer().dispatchCommand(this, command); }
    public void chat(String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(this, message, new HashSet<>(Bukkit.getOnlinePlayers()));
        Thread thread = new Thread(() -> Bukkit.getServer().getPluginManager().callEvent(event), "Async Chat Thread");
        thread.start();
        try { thread.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        // Sends "<name> message" and ignores any format set on the event, which Bukkit applies.
        if (!event.isCancelled()) for (Player p : event.getRecipients()) p.sendMessage("<" + name + "> " + event.getMessage());
    }

    public PlayerInventory getInventory() { return inventory; }
    public InventoryView getOpenInventory() { return view; }
    public InventoryView openInventory(Inventory top) {
        if (view.getTopInventory() != crafting) closeInventory();
        InventoryView next = new InventoryView(top, this, top.getTitle());
        InventoryOpenEvent event = new InventoryOpenEvent(next);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        view = next;
        top.getViewers().add(this);
        Console.receive(this, "opened", Console.describe(top));
        return next;
    }
    public void closeInventory() {
        if (view.getTopInventory() == crafting) return;
        InventoryView old = view;
        view = new InventoryView(crafting, this, "Crafting");
        old.getTopInventory().getViewers().remove(this);
        Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(old));
        Console.receive(this, "closed", old.getTitle());
    }
    public void updateInventory() {}
    public GameMode getGameMode() { return gameMode; }
    /**
     * Fires no game mode change event, unlike Bukkit.
     */
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public void hideEntity(Plugin plugin, Entity entity) { hidden.add(entity.getUniqueId()); shown.remove(entity.getUniqueId()); }
    public void showEntity(Plugin plugin, Entity entity) { shown.add(entity.getUniqueId()); hidden.remove(entity.getUniqueId()); }
    public boolean canSee(Entity entity) { return !hidden.contains(entity.getUniqueId()) && (entity.isVisibleByDefault() || shown.contains(entity.getUniqueId())); }
    public void setCompassTarget(Location location) { compassTarget = location.clone(); Console.receive(this, "compass", Console.where(location)); }
    public void saveData() { Bukkit.getServer().remember(this); }
    public org.bukkit.event.player.PlayerResourcePackStatusEvent.Status getResourcePackStatus() { return packStatus; }
    public void setResourcePackStatus(org.bukkit.event.player.PlayerResourcePackStatusEvent.Status status) { packStatus = status; }
    public void addResourcePack(UUID id, String url, byte[] hash, Component prompt, boolean force) { Console.receive(this, "resourcepack", "offered " + id + " " + url); }
    public boolean isOnline() { return Bukkit.getServer().getPlayer(getUniqueId()) == this; }
    @Override public boolean isValid() { return isOnline() && !isDead(); }
    @Override protected void die() {
        super.die();
        Console.receive(this, "died", "respawning at the world spawn");
        // Respawns at once at the world spawn, whereas Bukkit keeps the player dead until the
        // client asks to respawn.
        respawn();
    }
    void respawn() {
        location = getWorld().getSpawnLocation();
        revive();
        getWorld().addEntity(this);
    }
    @Override public String toString() { return "Player(" + name + ")"; }
}
