/*
 * Holds an airdrop's container block and inventory back while a chest visual descends onto the
 * landing spot, then rebuilds the block and restores the inventory when the descent timer ends.
 * prepare snapshots the block data, material and contents, clears the block to air and holds a
 * plugin chunk ticket. begin spawns per-player-hidden visuals and moves them every tick, and
 * finishLanding, abort or cancel tear everything down. refreshViewer picks, per player, the stand,
 * the custom-model stand or the Bedrock item to show, using packUsers and the Bedrock pack
 * tracker. Only one delivery may be pending, and the listeners keep players and items away from
 * the landing.
 */
package com.Cydetec.airdrop;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.packs.ResourcePack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class DropDelivery implements Listener {
    private final AirdropPlugin plugin;
    private final BedrockDeliveryPacks bedrock;
    /**
     * Airdrop whose delivery is in progress; null means idle, and prepare throws while it is set.
     */
    private Airdrop pending;
    /**
     * Inventory snapshot taken in prepare and written back by finishLanding; cancel discards it.
     */
    private ItemStack[] contents;
    private Material material;
    private ArmorStand visual;
    private ArmorStand customVisual;
    private Item bedrockFallback;
    private final Set<UUID> packUsers = new HashSet<>();
    /**
     * Exact block state to rebuild; when null, finishLanding falls back to the default data of
     * material.
     */
    private BlockData containerData;
    private Location heldChunk;
    /**
     * True only if addPluginChunkTicket reported adding the ticket, so releaseTicket removes only
     * tickets this class added.
     */
    private boolean ownsTicket;
    private BukkitTask task;
    /**
     * Run after a successful landing; completeLandmark and withoutObjectives replace it with a
     * no-op.
     */
    private Runnable landed;
    /**
     * True from begin until landing or cancel; while pending is set but this is false, the drop
     * waits on landmark objectives.
     */
    private boolean descending;
    private final File settings;
    private YamlConfiguration config;
    public DropDelivery(AirdropPlugin plugin) {
        this.plugin = plugin;
        // The Bedrock tracker's callback re-evaluates visibility for that player id, but only when
        // the player is online.
        bedrock = new BedrockDeliveryPacks(plugin, id -> { Player player = Bukkit.getPlayer(id); if (player != null) refreshViewer(player); });
        settings = ContentFiles.file(plugin, "delivery.yml");
        // Copies the bundled default only on first run; an existing file is never overwritten.
        if (!settings.exists()) plugin.saveResource("delivery.yml", false);
        reload();
    }
    public void reload() { applyReload(prepareReload()); }
    /**
     * Validates a fresh read without touching live state, so a throw here leaves the current
     * config in effect.
     */
    public YamlConfiguration prepareReload() {
        YamlConfiguration candidate = ReloadInputs.read(settings);
        if (candidate.contains("keep-small-structures") && !(candidate.get("keep-small-structures") instanceof Boolean))
            throw new IllegalArgumentException("keep-small-structures must be true or false");
        if (candidate.contains("height") && !(candidate.get("height") instanceof Number))
            throw new IllegalArgumentException("Delivery height must be numeric");
        ContentReload.integer(candidate, "duration-ticks", 160, 20, 1200);
        double height = candidate.getDouble("height", 24);
        int duration = candidate.getInt("duration-ticks", 160);
        // Height defaults to 24; NaN or infinity fails isFinite, and values such as 1.5 or 65 are
        // rejected.
        if (!Double.isFinite(height) || height < 2 || height > 64 || duration < 20 || duration > 1200)
            throw new IllegalStateException("Delivery height must be 2..64 and duration-ticks 20..1200");
        String packId = candidate.getString("visual.java-pack-id", "");
        if (!packId.isBlank()) {
            // Parsed only to reject malformed ids; the string itself is what gets stored and
            // compared.
            try { UUID.fromString(packId); }
            catch (IllegalArgumentException exception) { throw new IllegalStateException("Invalid delivery Java pack UUID"); }
        }
        String model = candidate.getString("visual.item-model", "");
        if (!model.isBlank() && NamespacedKey.fromString(model) == null)
            throw new IllegalStateException("Invalid delivery item model key");
        // The result is discarded; the call lets unreadable Bedrock proof settings fail before
        // applyReload runs.
        BedrockPackProof.Settings.read(candidate);
        return candidate;
    }
    public void applyReload(YamlConfiguration candidate) {
        String packId = candidate.getString("visual.java-pack-id", "");
        String model = candidate.getString("visual.item-model", "");
        BedrockPackProof.Settings bedrockProof = BedrockPackProof.Settings.read(candidate);
        // All three change flags are false on the first load because config is still null, so the
        // constructor's reload clears nothing and refreshes no viewers.
        boolean policyChanged = config != null && !BedrockPackProof.Settings.read(config).equals(bedrockProof);
        boolean packChanged = config != null && !Objects.equals(config.getString("visual.java-pack-id", ""), packId);
        boolean modelChanged = config != null && !Objects.equals(config.getString("visual.item-model", ""), model);
        config = candidate;
        bedrock.configure(bedrockProof);
        // A model change removes the old custom stand, and the running descent then moves only the
        // plain stand and the Bedrock item.
        if (modelChanged && customVisual != null) { customVisual.remove(); customVisual = null; }
        // Forces Java players to confirm the new pack or model before they see the custom visual
        // again.
        if (packChanged || modelChanged) packUsers.clear();
        if ((packChanged || modelChanged || policyChanged) && visual != null) {
            for (Player player : Bukkit.getOnlinePlayers()) refreshViewer(player);
        }
        if (enabled() && (packChanged || modelChanged)) for (Player player : Bukkit.getOnlinePlayers()) requestJoinAcknowledgement(player);
    }
    public boolean enabled() { return config.getBoolean("enabled", false); }
    public boolean keepSmallStructures() { return config.getBoolean("keep-small-structures", false); }
    /**
     * Empty string when idle.
     */
    public String status() { return pending == null ? "" : descending ? "Descending" : "Objectives pending"; }
    /**
     * Returns false with nothing changed when disabled or when the block is not a container. When
     * a landmark exists, state is captured and the block cleared, but it still returns false and
     * waits for completeLandmark or withoutObjectives. Chunk coordinates come from an arithmetic
     * shift: block x 37 gives chunk 2, and x -1 gives chunk -1.
     */
    public boolean prepare(Airdrop airdrop, AirdropTier ignoredTier, Runnable afterLanding) {
        if (!enabled()) return false;
        if (pending != null) throw new IllegalStateException("A delivery is already pending");
        Block block = airdrop.getContainerLocation().getBlock();
        if (!(block.getState() instanceof Container container)) return false;
        heldChunk = airdrop.getContainerLocation().clone();
        ownsTicket = heldChunk.getWorld().addPluginChunkTicket(heldChunk.getBlockX() >> 4, heldChunk.getBlockZ() >> 4, plugin);
        containerData = block.getBlockData().clone();
        pending = airdrop;
        material = block.getType();
        // Snapshot taken before the inventory is cleared below.
        contents = container.getInventory().getContents();
        landed = afterLanding;
        try {
            // Records the air transition with the manager before the block is altered.
            plugin.getAirdropManager().transitionContainerRecovery(airdrop.getContainerLocation(), "minecraft:air");
            container.getInventory().clear();
            // The false flag skips physics updates to neighbouring blocks.
            block.setType(Material.AIR, false);
            if (airdrop.getLandmark() != null) return false;
            begin();
        } catch (RuntimeException exception) { abort("preparation", exception); throw exception; }
        return true;
    }
    public boolean completeLandmark(Airdrop airdrop) {
        // Only the pending airdrop with a landmark that is not already descending qualifies; the
        // original afterLanding callback is dropped on this path.
        if (airdrop != pending || airdrop.getLandmark() == null || descending) return false;
        landed = () -> {};
        beginLandmarkDelivery();
        return true;
    }
    public void withoutObjectives(Airdrop airdrop) {
        // Event-locked airdrops are left waiting for their objectives.
        if (airdrop != pending || airdrop.isEventLocked() || descending) return;
        landed = () -> {};
        beginLandmarkDelivery();
    }
    /**
     * Unlike prepare, a failure here is logged and cleaned up but not rethrown.
     */
    private void beginLandmarkDelivery() {
        try { begin(); } catch (RuntimeException exception) { abort("landmark start", exception); }
    }
    public String arrivalStatus(Airdrop airdrop) {
        if (pending != airdrop) return " has landed!";
        return descending ? " reward crate is descending!" : " landmark is ready! Complete its objectives to call in the reward crate.";
    }
    /**
     * Worked example: target y 64, height 24, world max 320 gives start = min(318, 88) = 88. The
     * clamps repeat the reload ranges.
     */
    private void begin() {
        pending.lockForEvent("delivery");
        descending = true;
        Location target = pending.getContainerLocation().getBlock().getLocation().add(.5, 0, .5);
        double height = Math.max(2, Math.min(64, config.getDouble("height", 24)));
        double start = Math.min(target.getWorld().getMaxHeight() - 2, target.getY() + height);
        int duration = Math.max(20, Math.min(1200, config.getInt("duration-ticks", 160)));
        Location at = target.clone(); at.setY(start);
        // Stands sit 1.7 blocks below the falling point so the helmet chest appears near it; all
        // visuals start hidden and refreshViewer reveals them per player.
        visual = target.getWorld().spawn(at.clone().subtract(0, 1.7, 0), ArmorStand.class, stand -> {
            stand.setVisible(false); stand.setGravity(false); stand.setInvulnerable(true); stand.setSilent(true); stand.setMarker(true); stand.setPersistent(false); stand.setVisibleByDefault(false);
        });
        ItemStack chest = new ItemStack(Material.CHEST);
        visual.getEquipment().setHelmet(chest);
        bedrockFallback = target.getWorld().spawn(at, Item.class, item -> {
            item.setItemStack(new ItemStack(Material.CHEST));
            item.setVisibleByDefault(false);
            item.setGravity(false);
            item.setInvulnerable(true);
            item.setPersistent(false);
            // Pickup is blocked here as well as by the protect listeners, which recognise the item
            // by the tag below.
            item.setPickupDelay(Integer.MAX_VALUE);
            item.setCanPlayerPickup(false);
            item.setCanMobPickup(false);
            item.setUnlimitedLifetime(true);
            item.setVelocity(new Vector());
            item.getPersistentDataContainer().set(new NamespacedKey(plugin, "delivery_visual"), PersistentDataType.BYTE, (byte) 1);
        });
        String modelKey = config.getString("visual.item-model", "");
        NamespacedKey model = modelKey.isBlank() ? null : NamespacedKey.fromString(modelKey);
        if (model != null) {
            ItemStack modeled = chest.clone();
            ItemMeta meta = modeled.getItemMeta();
            meta.setItemModel(model);
            modeled.setItemMeta(meta);
            customVisual = target.getWorld().spawn(at.clone().subtract(0, 1.7, 0), ArmorStand.class, stand -> {
                stand.setVisible(false); stand.setGravity(false); stand.setInvulnerable(true); stand.setSilent(true); stand.setMarker(true); stand.setPersistent(false); stand.setVisibleByDefault(false);
            });
            customVisual.getEquipment().setHelmet(modeled);
        }
        for (Player player : Bukkit.getOnlinePlayers()) refreshViewer(player);
        visual.getPersistentDataContainer().set(new NamespacedKey(plugin, "delivery_visual"), PersistentDataType.BYTE, (byte) 1);
        // One-element array so the timer lambda can update the tick count.
        int[] elapsed = {0};
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Stops cosmetics when the manager's active airdrop is no longer this one.
            if (pending == null || plugin.getAirdropManager().getActiveAirdrop() != pending) { cancel(); return; }
            if (!target.getChunk().isLoaded()) {
                plugin.getLogger().warning("Delivery target unloaded; clearing drop safely.");
                plugin.getAirdropManager().clearActiveAirdrop();
                return;
            }
            elapsed[0]++;
            // Linear interpolation: with start 88, target 64 and duration 160, tick 80 gives 88 -
            // 24 * 0.5 = 76, and y stays at the target from tick 160 onward.
            double y = start - (start - target.getY()) * Math.min(1.0, elapsed[0] / (double) duration);
            Location falling = target.clone();
            falling.setY(y);
            // A removed stand or Bedrock item ends the whole drop rather than landing it
            // invisibly.
            if (!visual.isValid() || bedrockFallback == null || !bedrockFallback.isValid()) {
                plugin.getAirdropManager().clearActiveAirdrop();
                return;
            }
            visual.teleport(falling.clone().subtract(0, 1.7, 0));
            bedrockFallback.teleport(falling);
            // Zeroes velocity each tick so the item does not drift between teleports.
            bedrockFallback.setVelocity(new Vector());
            if (customVisual != null) {
                if (customVisual.isValid()) customVisual.teleport(falling.clone().subtract(0, 1.7, 0));
                else { customVisual = null; for (Player player : Bukkit.getOnlinePlayers()) refreshViewer(player); }
            }
            // Particles every fourth tick, about five bursts per second.
            if (elapsed[0] % 4 == 0) target.getWorld().spawnParticle(Particle.END_ROD, falling, 3, .25, .25, .25, 0);
            // Landing happens on the tick elapsed reaches duration.
            if (elapsed[0] >= duration) finish();
        }, 1L, 1L);
    }
    private void finish() {
        try { finishLanding(); } catch (RuntimeException exception) { abort("landing", exception); }
    }
    private void abort(String stage, RuntimeException exception) {
        plugin.getLogger().warning("Delivery " + stage + " failed; cancelling cosmetics and recovering terrain: " + exception.getMessage());
        cancel();
        try { plugin.getAirdropManager().clearActiveAirdrop(); }
        catch (RuntimeException cleanup) { plugin.getLogger().severe("Delivery cleanup retained recovery state: " + cleanup.getMessage()); }
    }
    /**
     * Captures pending and landed first because the field resets below null them before the
     * callback runs.
     */
    private void finishLanding() {
        Airdrop airdrop = pending;
        Runnable callback = landed;
        Block block = airdrop.getContainerLocation().getBlock();
        // Any block other than the three air types means something occupies the spot, so the drop
        // is cleared and the contents are never restored there.
        if (block.getType() != Material.AIR && block.getType() != Material.CAVE_AIR && block.getType() != Material.VOID_AIR) {
            plugin.getLogger().warning("Delivery target obstructed; no rewards exposed.");
            plugin.getAirdropManager().clearActiveAirdrop(); return;
        }
        plugin.getAirdropManager().transitionContainerRecovery(airdrop.getContainerLocation(), containerData == null ? material.createBlockData().getAsString() : containerData.getAsString());
        block.setType(material, false);
        if (containerData != null) block.setBlockData(containerData, false);
        // If the rebuilt block is not a container, the drop is cleared instead.
        if (block.getState() instanceof Container container) {
            container.getInventory().setContents(contents);
            if (task != null) task.cancel();
            if (visual != null) visual.remove();
            if (customVisual != null) customVisual.remove(); customVisual = null;
            if (bedrockFallback != null) bedrockFallback.remove(); bedrockFallback = null; releaseTicket(); containerData = null;
            pending = null; contents = null; visual = null; task = null; descending = false; landed = null;
            // Unlocked before the callback so the callback sees a free airdrop.
            airdrop.unlockEvent();
            callback.run();
            block.getWorld().playSound(block.getLocation(), "minecraft:block.chest.open", 1, .8f);
            Bukkit.broadcastMessage(ChatColor.GOLD + "The reward crate has touched down!");
        } else plugin.getAirdropManager().clearActiveAirdrop();
    }
    /**
     * Precedence: the custom-model stand for players who confirmed the pack (Bedrock via the
     * tracker, Java via packUsers), then the item for Bedrock players, otherwise the plain chest
     * stand. Each branch hides the visuals it does not show.
     */
    private void refreshViewer(Player player) {
        if (visual == null) return;
        boolean bedrockPlayer = bedrock.isBedrock(player.getUniqueId());
        boolean javaReady = bedrockPlayer ? bedrock.accepted(player.getUniqueId()) : packUsers.contains(player.getUniqueId());
        if (customVisual != null && customVisual.isValid() && javaReady) {
            player.hideEntity(plugin, visual);
            player.showEntity(plugin, customVisual);
            if (bedrockFallback != null) player.hideEntity(plugin, bedrockFallback);
        } else {
            if (customVisual != null) player.hideEntity(plugin, customVisual);
            if (bedrockPlayer && bedrockFallback != null && bedrockFallback.isValid()) {
                player.hideEntity(plugin, visual);
                player.showEntity(plugin, bedrockFallback);
            } else {
                player.showEntity(plugin, visual);
                if (bedrockFallback != null) player.hideEntity(plugin, bedrockFallback);
            }
        }
    }
    /**
     * Only events whose id matches the configured pack id, compared case-insensitively, count; any
     * status other than SUCCESSFULLY_LOADED removes the player.
     */
    @EventHandler public void resourcePack(PlayerResourcePackStatusEvent event) {
        String packId = config.getString("visual.java-pack-id", "");
        if (packId.isBlank() || !event.getID().toString().equalsIgnoreCase(packId)) return;
        if (event.getStatus() == PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED) packUsers.add(event.getPlayer().getUniqueId());
        else packUsers.remove(event.getPlayer().getUniqueId());
        refreshViewer(event.getPlayer());
    }
    /**
     * Does nothing unless delivery is enabled and both a pack id and an item model are configured;
     * the send waits for the next tick.
     */
    private void requestJoinAcknowledgement(Player player) {
        if (!enabled() || config.getString("visual.java-pack-id", "").isBlank() || config.getString("visual.item-model", "").isBlank()) return;
        Bukkit.getScheduler().runTask(plugin, () -> acknowledgeConfiguredPack(player));
    }
    /**
     * Re-sends the server resource pack to a Java player whose client already reports it loaded,
     * so a status event for the configured id can arrive and add them to packUsers. The pack's id
     * must match the configured one.
     */
    private void acknowledgeConfiguredPack(Player player) {
        if (!enabled() || !player.isOnline() || packUsers.contains(player.getUniqueId())
                || bedrock.isBedrock(player.getUniqueId())) return;
        String configured = config.getString("visual.java-pack-id", "");
        if (configured.isBlank() || config.getString("visual.item-model", "").isBlank()) return;
        ResourcePack pack = plugin.getServer().getServerResourcePack();
        if (pack == null || !pack.getId().toString().equalsIgnoreCase(configured)) return;
        if (player.getResourcePackStatus() != PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED) return;
        byte[] hash = null;
        String packHash = pack.getHash();
        // Blank hash sends null; anything other than exactly 40 hex digits aborts without sending.
        if (packHash != null && !packHash.isBlank()) {
            if (!packHash.matches("(?i)[0-9a-f]{40}")) return;
            hash = HexFormat.of().parseHex(packHash);
        }
        player.addResourcePack(pack.getId(), pack.getUrl(), hash, pack.getPrompt(), pack.isRequired());
    }
    /**
     * Applies the current visuals to the newcomer, then may prompt pack confirmation.
     */
    @EventHandler public void joining(PlayerJoinEvent event) {
        refreshViewer(event.getPlayer());
        requestJoinAcknowledgement(event.getPlayer());
    }
    /**
     * Forgets pack confirmation so a returning player must confirm again.
     */
    @EventHandler public void leaving(PlayerQuitEvent event) { packUsers.remove(event.getPlayer().getUniqueId()); }
    private void releaseTicket() {
        if (ownsTicket && heldChunk != null) heldChunk.getWorld().removePluginChunkTicket(heldChunk.getBlockX() >> 4, heldChunk.getBlockZ() >> 4, plugin);
        // Cleared unconditionally so a second call never removes a ticket twice.
        heldChunk = null; ownsTicket = false;
    }
    /**
     * Blocks placing into the landing block while a delivery is pending, landmark phase included,
     * so finishLanding's air check is not tripped by players; it compares world and block
     * coordinates only.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void protectLanding(BlockPlaceEvent event) {
        if (pending == null) return; Location target = pending.getContainerLocation(); Location placed = event.getBlockPlaced().getLocation();
        if (target.getWorld().equals(placed.getWorld()) && target.getBlockX() == placed.getBlockX() && target.getBlockY() == placed.getBlockY() && target.getBlockZ() == placed.getBlockZ()) event.setCancelled(true);
    }
    /**
     * Recognises the Bedrock visual item by the tag set in begin.
     */
    private boolean deliveryItem(Entity entity) {
        return entity instanceof Item && entity.getPersistentDataContainer().has(new NamespacedKey(plugin, "delivery_visual"), PersistentDataType.BYTE);
    }
    /**
     * The four handlers stop pickup by entities or hoppers, merging and portal travel of the
     * tagged item.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void protectPickup(EntityPickupItemEvent event) { if (deliveryItem(event.getItem())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void protectHopper(InventoryPickupItemEvent event) { if (deliveryItem(event.getItem())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void protectMerge(ItemMergeEvent event) { if (deliveryItem(event.getEntity()) || deliveryItem(event.getTarget())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void protectPortal(EntityPortalEvent event) { if (deliveryItem(event.getEntity())) event.setCancelled(true); }
    /**
     * Shuts the Bedrock tracker down along with any running delivery.
     */
    public void close() { bedrock.close(); cancel(); }
    /**
     * Removes visuals, the timer and the ticket and resets all state, but does not write the
     * contents snapshot back or touch the block.
     */
    public void cancel() {
        releaseTicket(); containerData = null; if (task != null) task.cancel(); if (visual != null) visual.remove(); if (customVisual != null) customVisual.remove(); customVisual = null; if (bedrockFallback != null) bedrockFallback.remove(); bedrockFallback = null; task = null; visual = null; pending = null; contents = null; landed = null; descending = false;
    }
}
