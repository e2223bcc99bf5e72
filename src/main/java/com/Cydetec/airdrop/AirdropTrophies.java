/*
 * Turns a tagged end crystal into a decorative trophy that a player places as an invisible, small,
 * locked armor stand on top of a solid block, and takes back by sneaking and interacting with it
 * or by hitting it. Items are marked with a byte in their persistent data, and placed stands store
 * the owner's UUID string. The `models` flag decides the look: when it is off, a chest `Item`
 * entity rides the stand; when it is on, the stand wears an iron helmet with a custom item model.
 * `refreshLoadedDisplays` and chunk loads bring existing stands in line after the flag changes. A
 * per-player half-second block after recovery stops the item just returned to the hand from being
 * placed again at once.
 */
package com.Cydetec.airdrop;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public final class AirdropTrophies implements Listener {
    private final AirdropPlugin plugin;
    /**
     * Marks a trophy item stack; `isTrophy` checks only for the key's presence, not its value.
     */
    private final NamespacedKey itemKey = new NamespacedKey("airdrops", "trophy_item");
    /**
     * Present only on placed trophy stands, holding the placer's UUID as a string, which `recover`
     * compares for ownership.
     */
    private final NamespacedKey entityKey = new NamespacedKey("airdrops", "trophy_owner");
    /**
     * Marks the chest `Item` that rides a stand as its visual, so the protective handlers can
     * recognise it.
     */
    private final NamespacedKey visualKey = new NamespacedKey("airdrops", "trophy_visual");
    /**
     * Player UUID to a `System.nanoTime()` deadline before which `place` ignores clicks. Expired
     * entries are removed lazily by `place` or on quit.
     */
    private final Map<UUID, Long> recoveredUntil = new HashMap<>();
    /**
     * True when resource-pack models are used for items and displays, false for the vanilla chest
     * look.
     */
    private boolean models;

    /**
     * Only changes the flag. Stands already in the world keep their old look until
     * `refreshLoadedDisplays` runs or their chunk loads again.
     */
    public void applyModels(boolean models) {
        this.models = models;
    }

    public AirdropTrophies(AirdropPlugin plugin) {
        this.plugin = plugin;
        // Falls back to false when the file or the `enabled` key is absent, so the vanilla look is
        // the default.
        this.models = YamlConfiguration.loadConfiguration(ContentFiles.file(plugin, "resource-pack.yml"))
                .getBoolean("enabled", false);
    }

    public ItemStack create() {
        return tag(new ItemStack(Material.END_CRYSTAL));
    }

    public ItemStack tag(ItemStack stack) {
        return tag(stack, models);
    }

    /**
     * Writes the marker, name and lore onto the given stack and returns the same stack. A stack
     * without meta comes back unchanged and untagged. With `useModel` false, the item model is
     * cleared only if it is the trophy model, so any other model on the stack is kept.
     */
    ItemStack tag(ItemStack stack, boolean useModel) {
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }

        meta.getPersistentDataContainer().set(itemKey, PersistentDataType.BYTE, (byte) 1);
        meta.setDisplayName(ChatColor.GOLD + "Mini Airdrop Trophy");
        meta.setLore(List.of(
                ChatColor.GRAY + "A miniature supply crate, earned in battle.",
                ChatColor.YELLOW + "Right-click the top of a solid block to display.",
                ChatColor.GRAY + "Owner: sneak + right-click or hit to recover.",
                ChatColor.DARK_PURPLE + "Decorative trophy - does not call a drop."));
        NamespacedKey trophyModel = new NamespacedKey("airdrops", "trophy");
        if (useModel) {
            meta.setItemModel(trophyModel);
        } else if (trophyModel.equals(meta.getItemModel())) {
            meta.setItemModel(null);
        }
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Recognises a trophy by its type and marker key, or by an older untagged form. Note that it
     * tags those older stacks in place as a side effect of the check.
     */
    public boolean isTrophy(ItemStack stack) {
        if (stack == null || stack.getType() != Material.END_CRYSTAL || !stack.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta.getPersistentDataContainer().has(itemKey, PersistentDataType.BYTE)) {
            return true;
        }

        // A missing name or lore becomes an empty value, so the legacy test below simply fails
        // instead of throwing.
        String name = meta.hasDisplayName() ? ChatColor.stripColor(meta.getDisplayName()) : "";
        List<String> lore = meta.hasLore()
                ? meta.getLore().stream().map(ChatColor::stripColor).toList()
                : List.of();
        // For example, a stack named "End Crystal" with lore lines "A relic of the End." and "✦
        // LEGENDARY AIRDROP REWARD ✦" matches after colours are stripped. Either listed lore pair
        // is enough, and other lore lines do not matter.
        boolean legacy = name.equals("End Crystal") && (
                lore.contains("Handle with extreme caution.") && lore.contains("Epic Airdrop Reward")
                        || lore.contains("A relic of the End.") && lore.contains("✦ LEGENDARY AIRDROP REWARD ✦"));
        if (legacy) {
            tag(stack);
            return true;
        }
        return false;
    }

    private boolean placed(Entity entity) {
        return entity instanceof ArmorStand
                && entity.getPersistentDataContainer().has(entityKey, PersistentDataType.STRING);
    }

    private boolean cosmetic(Entity entity) {
        return entity instanceof Item
                && entity.getPersistentDataContainer().has(visualKey, PersistentDataType.BYTE);
    }

    private void removeVisuals(Entity entity) {
        for (Entity passenger : entity.getPassengers()) {
            if (cosmetic(passenger)) {
                passenger.remove();
            }
        }
    }

    private void removeTrophy(Entity entity) {
        removeVisuals(entity);
        entity.remove();
    }

    /**
     * Turns an `Item` into an inert visual: it cannot fall, take damage, be picked up or expire,
     * and it is not saved with the chunk. That is why stands lose it on reload and `ensureVisual`
     * recreates it.
     */
    private void configureVisual(Item visual) {
        visual.setItemStack(new ItemStack(Material.CHEST));
        visual.setGravity(false);
        visual.setInvulnerable(true);
        visual.setPersistent(false);
        visual.setPickupDelay(Integer.MAX_VALUE);
        visual.setCanPlayerPickup(false);
        visual.setCanMobPickup(false);
        visual.setUnlimitedLifetime(true);
        visual.setVelocity(new Vector());
        visual.getPersistentDataContainer().set(visualKey, PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * Keeps the first valid visual rider and removes any extra or invalid ones, so a stand ends
     * with exactly one. The kept rider is configured again, and a new one is spawned only when
     * none survives.
     */
    private void ensureVisual(ArmorStand stand) {
        Item visual = null;
        for (Entity passenger : stand.getPassengers()) {
            if (cosmetic(passenger)) {
                if (visual == null && passenger.isValid()) {
                    visual = (Item) passenger;
                } else {
                    passenger.remove();
                }
            }
        }
        if (visual != null) {
            configureVisual(visual);
            return;
        }

        // Spawned 0.70 above the stand's location. The consumer configures the item before it
        // enters the world, so it never exists as a normal pickup-able drop.
        Item spawned = stand.getWorld().spawn(stand.getLocation().add(0, 0.70, 0), Item.class,
                this::configureVisual);
        // If the stand refuses the rider, the rider is removed and an exception is thrown. In
        // `place` this is caught and the whole stand is removed.
        if (!stand.addPassenger(spawned)) {
            spawned.remove();
            throw new IllegalStateException("Could not attach trophy display");
        }
    }

    /**
     * With models on, these exact properties (iron helmet, `trophy_display` model, equippable head
     * slot, null equippable model) are what `refreshDisplay` checks to leave an existing helmet
     * alone.
     */
    private ItemStack displayItem() {
        ItemStack display = new ItemStack(models ? Material.IRON_HELMET : Material.CHEST);
        if (models) {
            ItemMeta meta = display.getItemMeta();
            meta.setItemModel(new NamespacedKey("airdrops", "trophy_display"));
            EquippableComponent equippable = meta.getEquippable();
            equippable.setSlot(EquipmentSlot.HEAD);
            equippable.setModel(null);
            meta.setEquippable(equippable);
            display.setItemMeta(meta);
        }
        return display;
    }

    /**
     * Walks every entity in every loaded chunk, so it costs time in proportion to the loaded
     * entities. Only placed trophy stands are changed.
     */
    public void refreshLoadedDisplays() {
        for (World world : plugin.getServer().getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                for (Entity entity : chunk.getEntities()) {
                    refreshDisplay(entity);
                }
            }
        }
    }

    @EventHandler
    public void loadTrophies(ChunkLoadEvent event) {
        for (Entity entity : event.getChunk().getEntities()) {
            refreshDisplay(entity);
        }
    }

    /**
     * With models off, the stand gets a chest rider and an empty helmet slot. With models on, the
     * riders are removed and the helmet is replaced unless it already matches `displayItem()`.
     */
    private void refreshDisplay(Entity entity) {
        if (!placed(entity)) {
            return;
        }
        ArmorStand stand = (ArmorStand) entity;
        if (!models) {
            ensureVisual(stand);
            stand.getEquipment().setHelmet(null);
            return;
        }
        removeVisuals(stand);
        ItemStack helmet = stand.getEquipment().getHelmet();
        NamespacedKey modelKey = new NamespacedKey("airdrops", "trophy_display");
        if (models && helmet != null && helmet.getType() == Material.IRON_HELMET && helmet.hasItemMeta()
                && modelKey.equals(helmet.getItemMeta().getItemModel())
                && helmet.getItemMeta().hasEquippable()
                && helmet.getItemMeta().getEquippable().getModel() == null) {
            return;
        }
        stand.getEquipment().setHelmet(displayItem());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void place(PlayerInteractEvent event) {
        if (!isTrophy(event.getItem())) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        // Must be read before `setCancelled(true)`, because cancelling a `PlayerInteractEvent`
        // also sets `useInteractedBlock` to DENY. Reading it afterwards would block every
        // placement.
        boolean alreadyUsed = event.getAction() == Action.RIGHT_CLICK_BLOCK
                && event.useInteractedBlock() == Event.Result.DENY;
        // Always cancelled, even when no trophy is placed or it is held in the off hand, so the
        // tagged end crystal is never placed by vanilla.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        // A deadline still in the future swallows the click. A passed one is dropped before
        // placement continues.
        Long blockedUntil = recoveredUntil.get(event.getPlayer().getUniqueId());
        if (blockedUntil != null) {
            if (System.nanoTime() < blockedUntil) {
                return;
            }
            recoveredUntil.remove(event.getPlayer().getUniqueId());
        }
        if (alreadyUsed || event.getClickedBlock() == null) {
            return;
        }

        Player player = event.getPlayer();
        if (event.getBlockFace() != BlockFace.UP
                || !event.getClickedBlock().getType().isSolid()) {
            player.sendMessage(ChatColor.YELLOW + "Place the trophy on the top of a solid block.");
            return;
        }

        // `base` is the air block directly above the clicked top face. It and the block above it
        // must be empty for the stand and its display.
        Block base = event.getClickedBlock().getRelative(BlockFace.UP);
        if (!base.isEmpty() || !base.getRelative(BlockFace.UP).isEmpty()) {
            player.sendMessage(ChatColor.RED + "Leave two clear blocks above the trophy base.");
            return;
        }

        // Centres the stand on the block and turns it by 180 degrees so it faces the player.
        Location spawnLocation = base.getLocation().add(0.5, 0.0, 0.5);
        spawnLocation.setYaw(player.getLocation().getYaw() + 180f);
        if (!spawnLocation.getWorld().getWorldBorder().isInside(spawnLocation)) {
            return;
        }
        // The box of ±0.45 horizontally and ±1.0 vertically around the centre covers the same
        // block space, so a second trophy cannot be stacked into one spot.
        if (spawnLocation.getWorld().getNearbyEntities(spawnLocation, 0.45, 1.0, 0.45).stream()
                .anyMatch(this::placed)) {
            player.sendMessage(ChatColor.RED + "A trophy is already here.");
            return;
        }

        ArmorStand stand = spawnLocation.getWorld().spawn(spawnLocation, ArmorStand.class, spawned -> {
            spawned.setVisible(false);
            spawned.setSmall(true);
            spawned.setGravity(false);
            spawned.setInvulnerable(true);
            spawned.setSilent(true);
            spawned.setPersistent(true);
            spawned.setBasePlate(false);
            spawned.setArms(false);
            spawned.getPersistentDataContainer().set(entityKey, PersistentDataType.STRING,
                    player.getUniqueId().toString());
            spawned.addScoreboardTag("airdrop_trophy");
            spawned.getEquipment().setHelmet(displayItem());
            // Locks adding and removing equipment in every slot so players cannot take the display
            // helmet or add items. Slots the stand rejects throw `IllegalArgumentException` and
            // are skipped.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                try {
                    spawned.addEquipmentLock(slot, ArmorStand.LockType.ADDING_OR_CHANGING);
                    spawned.addEquipmentLock(slot, ArmorStand.LockType.REMOVING_OR_CHANGING);
                } catch (IllegalArgumentException ignored) {
                    // Skip slots the stand rejects.
                }
            }
        });

        // The stand already exists when `EntityPlaceEvent` fires, so other listeners can veto it.
        // Afterwards the main hand is checked again, since listeners may have changed it, and the
        // stand is removed if the trophy is gone.
        try {
            EntityPlaceEvent placeEvent = new EntityPlaceEvent(
                    stand, player, event.getClickedBlock(), BlockFace.UP, EquipmentSlot.HAND);
            Bukkit.getPluginManager().callEvent(placeEvent);
            ItemStack hand = player.getInventory().getItemInMainHand();
            if (placeEvent.isCancelled() || !stand.isValid() || !isTrophy(hand) || hand.getAmount() < 1) {
                removeTrophy(stand);
                return;
            }
            refreshDisplay(stand);
            if (player.getGameMode() != GameMode.CREATIVE) {
                // The item is consumed only after every check has passed. Creative players keep
                // it.
                hand.setAmount(hand.getAmount() - 1);
            }
            player.sendMessage(ChatColor.GOLD + "Airdrop trophy placed. Sneak + interact to pick it up.");
        } catch (RuntimeException ex) {
            removeTrophy(stand);
            plugin.getLogger().warning("Trophy placement failed: " + ex.getMessage());
            return;
        }
        // Re-sends the inventory so the client shows the cancelled interaction and the reduced
        // stack correctly. The failure paths above return before this.
        player.updateInventory();
    }

    /**
     * Needs a valid entity and a sneaking player. Anyone who is neither the stored owner nor holds
     * `airdrop.admin` is refused. A fresh trophy from `create()` goes into the first empty slot
     * before the stand is removed, so a full inventory leaves the trophy in place.
     */
    private void recover(Player player, Entity entity) {
        // Right-clicking an armor stand can raise both entity-interact events. The first `recover`
        // removes the stand, so the `isValid` check makes the second call do nothing.
        if (!entity.isValid() || !player.isSneaking()) {
            return;
        }

        String ownerId = entity.getPersistentDataContainer().get(entityKey, PersistentDataType.STRING);
        if (!player.getUniqueId().toString().equals(ownerId) && !player.hasPermission("airdrop.admin")) {
            player.sendMessage(ChatColor.RED + "This trophy belongs to another player.");
            return;
        }

        ItemStack stack = create();
        int slot = player.getInventory().firstEmpty();
        if (slot < 0) {
            player.sendMessage(ChatColor.RED + "Make one inventory slot free to recover the trophy.");
            return;
        }

        player.getInventory().setItem(slot, stack);
        removeTrophy(entity);
        // 500,000,000 ns is 0.5 s, during which `place` ignores this player's clicks.
        recoveredUntil.put(player.getUniqueId(), System.nanoTime() + 500_000_000L);
        player.updateInventory();
        // Syncs the inventory once more on the next tick, for a player still online.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                player.updateInventory();
            }
        });
        player.sendMessage(ChatColor.GOLD + "Trophy recovered.");
    }

    /**
     * Always cancels interaction with a trophy stand. It recovers only when no earlier listener
     * had cancelled the event and the main hand was used, so an off-hand event cannot recover
     * twice.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void interact(PlayerInteractEntityEvent event) {
        if (!placed(event.getRightClicked())) {
            return;
        }
        boolean cancelled = event.isCancelled();
        event.setCancelled(true);
        if (!cancelled && event.getHand() == EquipmentSlot.HAND) {
            recover(event.getPlayer(), event.getRightClicked());
        }
    }

    /**
     * Same rule as `interact`, for the event variant that carries the clicked position.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void interactAt(PlayerInteractAtEntityEvent event) {
        if (!placed(event.getRightClicked())) {
            return;
        }
        boolean cancelled = event.isCancelled();
        event.setCancelled(true);
        if (!cancelled && event.getHand() == EquipmentSlot.HAND) {
            recover(event.getPlayer(), event.getRightClicked());
        }
    }

    /**
     * Blocks equipment swaps on trophy stands, on top of the slot locks set at placement.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void manipulate(PlayerArmorStandManipulateEvent event) {
        if (placed(event.getRightClicked())) {
            event.setCancelled(true);
        }
    }

    /**
     * Visual riders never take damage. Trophy stands never take damage either, but a hit from a
     * player on an event not already cancelled counts as a recovery attempt.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void damage(EntityDamageEvent event) {
        if (cosmetic(event.getEntity())) {
            event.setCancelled(true);
            return;
        }
        if (!placed(event.getEntity())) {
            return;
        }

        boolean cancelled = event.isCancelled();
        event.setCancelled(true);
        if (!cancelled && event instanceof EntityDamageByEntityEvent attack
                && attack.getDamager() instanceof Player player) {
            recover(player, event.getEntity());
        }
    }

    /**
     * If a trophy stand dies anyway, it leaves no drops and its visual riders are removed with it.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void death(EntityDeathEvent event) {
        if (placed(event.getEntity())) {
            removeVisuals(event.getEntity());
            event.getDrops().clear();
        }
    }

    /**
     * Stops visuals from merging with each other or with real dropped items, which would change
     * their item or remove one of them.
     */
    @EventHandler
    public void merge(ItemMergeEvent event) {
        if (cosmetic(event.getEntity()) || cosmetic(event.getTarget())) {
            event.setCancelled(true);
        }
    }

    /**
     * Extra guard for visuals, on top of the unlimited lifetime they are given.
     */
    @EventHandler
    public void despawn(ItemDespawnEvent event) {
        if (cosmetic(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    /**
     * Entity and hopper pickups are cancelled as well, so a visual can never become a real chest
     * item in an inventory.
     */
    @EventHandler
    public void pickup(EntityPickupItemEvent event) {
        if (cosmetic(event.getItem())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void hopper(InventoryPickupItemEvent event) {
        if (cosmetic(event.getItem())) {
            event.setCancelled(true);
        }
    }

    /**
     * Drops the cooldown entry so the map does not keep players who have left.
     */
    @EventHandler
    public void quit(PlayerQuitEvent event) {
        recoveredUntil.remove(event.getPlayer().getUniqueId());
    }
}
