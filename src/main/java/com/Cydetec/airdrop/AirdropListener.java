package com.Cydetec.airdrop;

import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitTask;

/**
 * Encapsulates the player-facing claim state machine for the active airdrop.
 */
public class AirdropListener implements Listener {

    private final AirdropPlugin plugin;

    private Player claimingPlayer;
    private Player airdropOwner;
    private Player contestingPlayer;
    private BukkitTask claimTask;
    private BossBar claimBossBar;
    private int claimTimeRemaining;
    private int claimTimeTotal;
    private boolean claimed = false;

    /** Reports whether the airdrop has been claimed or a claim is in progress. */
    public boolean hasClaimStarted() {
        return claimed || claimingPlayer != null;
    }

    /** Creates the listener with a plugin dependency provider. */
    public AirdropListener(AirdropPlugin plugin) {
        this.plugin = plugin;
    }

    /** Clears all claim-related state before a new airdrop starts. */
    public void resetClaim() {
        // The timer is cancelled before the other fields are cleared so a pending tick cannot act
        // on the new drop.
        claimed = false;
        airdropOwner = null;
        contestingPlayer = null;

        if (claimTask != null) {
            claimTask.cancel();
            claimTask = null;
        }
        removeBossBar();
        claimingPlayer = null;
        claimTimeRemaining = 0;
        claimTimeTotal = 0;
    }

    private boolean isAirdrop(Block block) {
        // Only blocks at the server-tracked container coordinate are drop blocks.
        if (block == null) return false;
        if (block.getType() != Material.CHEST && block.getType() != Material.BARREL) return false;
        Airdrop activeAirdrop = plugin.getAirdropManager().getActiveAirdrop();
        if (activeAirdrop == null) return false;
        Location containerLocation = activeAirdrop.getContainerLocation();
        if (containerLocation == null) return false;
        // Block locations are compared, so a container location with fractional coordinates still
        // matches its block.
        return block.getLocation().equals(containerLocation.getBlock().getLocation());
    }

    /**
     * As HIGHEST with ignoreCancelled, this runs after most other listeners and skips interactions
     * they already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Main-hand only, right-click only, and only on the registered airdrop
        // container can progress the claim state machine.
        if (event.getHand() != EquipmentSlot.HAND) return;
        // Clicks with the remote utility item pass through untouched, neither cancelled nor
        // starting a claim.
        if (plugin.getUtilityItems().is(event.getItem(), "remote")) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (!isAirdrop(event.getClickedBlock())) return;

        Player player = event.getPlayer();

        // Event-locked drop: players must complete the configured event first.
        Airdrop activeAirdrop = plugin.getAirdropManager().getActiveAirdrop();
        if (activeAirdrop != null && activeAirdrop.isEventLocked()) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "⚔ This airdrop is protected by an active event!");
            if (activeAirdrop.hasActiveEvent()) {
                player.sendMessage(ChatColor.YELLOW + "Complete the event first: " + ChatColor.WHITE + activeAirdrop.getActiveEventId());
            }
            return;
        }

        // If claiming is disabled or the player may bypass claims, allow normal opening
        if (!plugin.getConfig().getBoolean("airdrop.claiming.enabled", true) || canBypassClaim(player)) {
            return;
        }
        
        // If airdrop is already claimed
        if (claimed && claimingPlayer == null) {
            // Only the owner can access after claiming
            if (airdropOwner != null && airdropOwner.getUniqueId().equals(player.getUniqueId())) {
                return;
            }
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "This airdrop belongs to " + airdropOwner.getName() + "!");
            return;
        }
        
        if (claimed) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "This airdrop has already been claimed!");
            return;
        }
        
        // Not claimed yet - handle claiming logic
        event.setCancelled(true);
        
        if (claimingPlayer != null) {
            // Another player is claiming - they can contest
            if (claimingPlayer.equals(player)) {
                // Same player already claiming, just show message
                player.sendMessage(ChatColor.YELLOW + "You are already claiming this airdrop!");
                return;
            }
            
            // Check if already being contested
            if (contestingPlayer == null) {
                // Start contesting
                contestingPlayer = player;
                player.sendMessage(ChatColor.RED + "⚔ You are now contesting " + claimingPlayer.getName() + "'s claim!");
                claimingPlayer.sendMessage(ChatColor.RED + "⚔ " + player.getName() + " is contesting your claim!");
                Bukkit.broadcastMessage(ChatColor.RED + "⚔ The airdrop is now CONTESTED!");
            } else {
                player.sendMessage(ChatColor.RED + "This airdrop is already being contested!");
            }
        } else {
            // First player to interact - start claiming
            startClaim(player);
        }
    }

    private double claimDistance(Player player) {
        // Returns infinity for missing or cross-world locations so checks fail safely.
        Airdrop activeAirdrop = plugin.getAirdropManager().getActiveAirdrop();
        Location location = player.getLocation();
        if (activeAirdrop == null || location == null) return Double.POSITIVE_INFINITY;
        Location containerLocation = activeAirdrop.getContainerLocation();
        if (containerLocation == null || containerLocation.getWorld() == null || !containerLocation.getWorld().equals(location.getWorld())) {
            return Double.POSITIVE_INFINITY;
        }
        double distance = location.distance(containerLocation);
        // NaN compares false against every bound, so a NaN distance would never count as too far.
        // Turning it into infinity makes the distance checks fail.
        return Double.isFinite(distance) ? distance : Double.POSITIVE_INFINITY;
    }

    private boolean canBypassClaim(Player player) {
        // Both the config switch and the permission are required to bypass.
        return plugin.getConfig().getBoolean("airdrop.claiming.admin-bypass", false)
                && player.hasPermission("airdrop.admin");
    }

    private boolean inventoryIsDrop(Inventory inventory) {
        // Handles single and double chest views, including ones whose inventory has no location.
        if (inventory.getLocation() != null && isAirdrop(inventory.getLocation().getBlock())) return true;
        InventoryHolder holder = inventory.getHolder();
        // A double chest's holder is the DoubleChest itself, not a Container, so each half is
        // checked against the drop coordinate.
        if (holder instanceof DoubleChest doubleChest) {
            return holderIsDrop(doubleChest.getLeftSide()) || holderIsDrop(doubleChest.getRightSide());
        }
        return holderIsDrop(holder);
    }

    private boolean holderIsDrop(InventoryHolder holder) {
        return holder instanceof Container container && isAirdrop(container.getBlock());
    }

    /**
     * Keeps the drop inventory closed for players who do not own the finished claim.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void guardInventory(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player) || !inventoryIsDrop(event.getInventory())) return;
        Airdrop activeAirdrop = plugin.getAirdropManager().getActiveAirdrop();
        if (activeAirdrop == null) return;

        if (activeAirdrop.isEventLocked()) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "Complete this airdrop's event first.");
            return;
        }
        if (!plugin.getConfig().getBoolean("airdrop.claiming.enabled", true) || canBypassClaim(player)) return;
        if (claimed && airdropOwner != null && airdropOwner.getUniqueId().equals(player.getUniqueId())) return;
        event.setCancelled(true);
        // Opening the drop by any route other than a right-click still starts a claim when none is
        // running.
        if (!claimed && claimingPlayer == null) {
            startClaim(player);
        } else {
            player.sendMessage(ChatColor.YELLOW + "This chest stays locked until your claim is complete. Right-click it to claim or contest.");
        }
    }

    private void startClaim(Player claimingPlayer) {
        // Start the claim timer
        if (!plugin.getConfig().getBoolean("airdrop.claiming.enabled", true)) {
            claimingPlayer.sendMessage(ChatColor.YELLOW + "Airdrop claiming is disabled.");
            return;
        }
        int claimTime = plugin.getConfig().getInt("airdrop.claiming.claim-time-seconds", 10);
        // Zero or negative config values fall back to 10, which keeps claimTimeTotal above zero
        // for the progress division.
        if (claimTime <= 0) claimTime = 10;
        // The parameter shadows the field here. Inside the timer lambda, claimingPlayer always
        // means this claimer, while contestingPlayer, claimTask and claimBossBar are read from the
        // fields on each tick.
        this.claimingPlayer = claimingPlayer;
        this.claimed = false;
        claimTimeRemaining = claimTime;
        claimTimeTotal = claimTime;
        
        // Create boss bar
        claimBossBar = Bukkit.createBossBar(
            ChatColor.GOLD + "⚔ " + claimingPlayer.getName() + " is claiming the airdrop!",
            BarColor.YELLOW,
            BarStyle.SOLID
        );
        claimBossBar.setProgress(1.0);
        claimBossBar.addPlayer(claimingPlayer);
        
        Bukkit.broadcastMessage(ChatColor.GOLD + "⚔ " + claimingPlayer.getName() + " is claiming the airdrop!");
        claimingPlayer.sendMessage(ChatColor.YELLOW + "Stay near the airdrop for " + claimTime + " seconds!");
        
        // The first run is 20 ticks after start, then one every 20 ticks. With a 10-second claim,
        // the runs show 10 down to 1, and the eleventh run sees 0 and finishes, so a claim takes
        // about 11 seconds if nothing pauses it.
        claimTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Check if claiming player is still online
            if (!claimingPlayer.isOnline()) {
                cancelClaim("The claim was cancelled because " + claimingPlayer.getName() + " left the server.");
                return;
            }
            
            // Check if drop still exists
            if (plugin.getAirdropManager().getActiveAirdrop() == null) {
                cancelClaim("The claim was cancelled because the airdrop is no longer active.");
                return;
            }
            
            // Check if claiming player is near the drop
            double maxDistance = plugin.getConfig().getDouble("airdrop.claiming.max-distance", 5.0);
            // Distance is checked before the contest state. A claimant who walks away loses the
            // claim even while contested, unless the contester is in range to take it over.
            if (claimDistance(claimingPlayer) > maxDistance) {
                // Check if a contesting player can take over
                if (contestingPlayer != null && contestingPlayer.isOnline() && claimDistance(contestingPlayer) <= maxDistance) {
                    // Contesting player takes over!
                    Player newClaimer = contestingPlayer;
                    contestingPlayer = null;
                    
                    claimingPlayer.sendMessage(ChatColor.RED + "⚔ Your airdrop claim has been taken over!");
                    newClaimer.sendMessage(ChatColor.GREEN + "⚔ You have taken over the airdrop claim!");
                    Bukkit.broadcastMessage(ChatColor.GOLD + "⚔ " + newClaimer.getName() + " has taken over the airdrop claim!");
                    
                    // Stop current claim timer
                    if (claimTask != null) {
                        // The old timer must be cancelled before startClaim overwrites claimTask.
                        // Otherwise its reference is lost and two timers tick the same claim.
                        claimTask.cancel();
                        claimTask = null;
                    }
                    
                    // The old bar is removed from all players before startClaim creates a new one.
                    removeBossBar();
                    
                    // Start new claim with the contesting player
                    startClaim(newClaimer);
                    return;
                } else {
                    cancelClaim("The claim was cancelled because " + claimingPlayer.getName() + " moved too far away.");
                    claimingPlayer.sendMessage(ChatColor.RED + "You moved too far away from the airdrop!");
                    return;
                }
            }
            
            // Check if contesting player moved too far and continue the claim
            if (contestingPlayer != null) {
                if (!contestingPlayer.isOnline()) {
                    contestingPlayer = null;
                    claimingPlayer.sendMessage(ChatColor.GREEN + "The contest has ended. Your claim continues!");
                } else {
                    double contestMaxDistance = plugin.getConfig().getDouble("airdrop.claiming.max-distance", 5.0);
                    if (claimDistance(contestingPlayer) > contestMaxDistance) {
                        contestingPlayer.sendMessage(ChatColor.RED + "You moved too far away. The contest has ended.");
                        claimingPlayer.sendMessage(ChatColor.GREEN + "The contest has ended. Your claim continues!");
                        contestingPlayer = null;
                        // Continue claiming normally with the original player
                    } else {
                        // Contest continues without completing or resetting the claimant's elapsed progress.
                        if (claimBossBar != null) {
                            claimBossBar.setTitle(ChatColor.RED + "⚔ AIRDROP CONTESTED ⚔");
                            claimBossBar.setColor(BarColor.RED);
                        }
                        // Returning here skips the decrement, so the countdown is frozen while the
                        // contest lasts. A claim with 4s left still has 4s left when the contest
                        // ends.
                        return;
                    }
                }
            }
            
            // Checked before the bar update, so the last shown value is 1s.
            if (claimTimeRemaining <= 0) {
                finishClaim(claimingPlayer);
                return;
            }
            
            // Update boss bar
            if (claimBossBar != null) {
                // Clamped to 0..1 as the boss bar requires, for example 7 of 10 seconds gives 0.7.
                double progress = Math.max(0, Math.min(1.0, (double) claimTimeRemaining / claimTimeTotal));
                claimBossBar.setProgress(progress);
                claimBossBar.setColor(BarColor.YELLOW);
                claimBossBar.setTitle(ChatColor.GOLD + "⚔ Claiming Airdrop... " + ChatColor.YELLOW + claimTimeRemaining + "s");
            }
            
            // Send countdown message
            if (claimTimeRemaining <= 5 || claimTimeRemaining % 5 == 0) {
                claimingPlayer.sendMessage(ChatColor.YELLOW + "Claiming... " + claimTimeRemaining + " seconds remaining.");
            }
            
            claimTimeRemaining--;
        }, 20L, 20L); // Run every second (20 ticks)
    }

    private void finishClaim(Player airdropOwner) {
        // Stop the scheduler task and clear all claim-only boss bar state.
        if (claimTask != null) {
            claimTask.cancel();
            claimTask = null;
        }
        removeBossBar();
        claimingPlayer = null;
        claimTimeRemaining = 0;
        claimTimeTotal = 0;
        // The parameter shadows the field; this stores the finishing claimer as owner.
        this.airdropOwner = airdropOwner;
        this.claimed = true;
        plugin.getAchievements().award(airdropOwner.getUniqueId(), "claims", 1.0);
        Bukkit.broadcastMessage(ChatColor.GREEN + "🏆 " + airdropOwner.getName() + " has claimed the airdrop!");
        airdropOwner.sendMessage(ChatColor.GREEN + "The airdrop is now yours!");
    }

    /**
     * Only the running claim is undone. claimed and airdropOwner stay untouched, so the drop
     * becomes claimable again by the next right-click.
     */
    private void cancelClaim(String message) {
        if (claimTask != null) {
            claimTask.cancel();
            claimTask = null;
        }
        removeBossBar();
        // The claimant may already be offline when a quit or a tick triggers the cancel.
        if (claimingPlayer != null && claimingPlayer.isOnline()) {
            claimingPlayer.sendMessage(ChatColor.RED + message);
        }
        claimingPlayer = null;
        contestingPlayer = null;
        claimTimeRemaining = 0;
        claimTimeTotal = 0;
    }

    private void removeBossBar() {
        if (claimBossBar != null) {
            claimBossBar.removeAll();
            claimBossBar = null;
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        
        // If the claiming player left, a nearby contesting player takes over; otherwise the claim is cancelled.
        if (claimingPlayer != null && claimingPlayer.equals(player)) {
            // A quitting claimant hands over only to a contester who is online, in range and at an
            // active drop; every other case cancels the claim.
            if (contestingPlayer != null && contestingPlayer.isOnline() && plugin.getAirdropManager().getActiveAirdrop() != null) {
                Player newClaimer = contestingPlayer;
                double maxDistance = plugin.getConfig().getDouble("airdrop.claiming.max-distance", 5.0);
                if (claimDistance(newClaimer) <= maxDistance) {
                    contestingPlayer = null;
                    Bukkit.broadcastMessage(ChatColor.GOLD + "⚔ " + newClaimer.getName() + " has taken over the airdrop claim!");
                    newClaimer.sendMessage(ChatColor.GREEN + "⚔ The previous claimant left.");
                    newClaimer.sendMessage(ChatColor.GREEN + "You have taken over the airdrop claim!");

                    if (claimTask != null) {
                        claimTask.cancel();
                        claimTask = null;
                    }

                    removeBossBar();
                    startClaim(newClaimer);
                    return;
                }
            }
            cancelClaim("The claim was cancelled because " + player.getName() + " left the server.");
            return;
        }
        
        // If contesting player left, cancel the contest
        if (contestingPlayer != null && contestingPlayer.equals(player)) {
            contestingPlayer = null;
            if (claimingPlayer != null && claimingPlayer.isOnline()) {
                claimingPlayer.sendMessage(ChatColor.GREEN + "⚔ The contest has ended. Your claim continues!");
            }
            // The title is refreshed on the next tick, but the colour is only set here.
            if (claimBossBar != null) {
                claimBossBar.setColor(BarColor.YELLOW);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Only the drop container, not the rest of the landmark, can remove the arena.
        // It must be emptied first so it cannot drop loot items.
        if (!isAirdrop(event.getBlock())) {
            // Non-container landmark blocks are always protected from breaking.
            if (plugin.getAirdropManager().isLandmarkVolume(event.getBlock().getLocation())) {
                event.setCancelled(true);
                event.getPlayer().sendMessage(ChatColor.RED + "Claim and empty the loot chest, then break that chest to remove this landmark.");
            }
            return;
        }
        // The break is always cancelled. The drop is removed through clearActiveAirdrop instead,
        // so the container never drops as an item.
        event.setCancelled(true);
        Player player = event.getPlayer();
        // Players can remove an airdrop ONLY after claiming it.
        // Admins can still break any active drop directly once its event is done.
        Airdrop drop = plugin.getAirdropManager().getActiveAirdrop();
        // Admins skip the claim requirement but not the event lock or the empty-container rule.
        if (!drop.isEventLocked() && (player.hasPermission("airdrop.admin") || (claimed && airdropOwner != null && airdropOwner.getUniqueId().equals(player.getUniqueId())))) {
            // A chest drop must be looted/emptied before its owner can clear the whole landmark.
            if (event.getBlock().getState() instanceof Container container && !container.getInventory().isEmpty()) {
                player.sendMessage(ChatColor.YELLOW + "Take all the loot first, then break the empty chest to remove the structure.");
                return;
            }
            try {
                plugin.getAirdropManager().clearActiveAirdrop();
            // A changed-block restore failure is surfaced and logged instead of
            // silently reporting a half-restored structure as removed.
            } catch (IllegalStateException exception) {
                // Only restore failures caused by an IOException are reported; any other
                // IllegalStateException propagates.
                if (!(exception.getCause() instanceof IOException)) throw exception;
                plugin.getLogger().warning("Airdrop cleanup paused: " + exception.getCause().getMessage());
                player.sendMessage(ChatColor.YELLOW + "Cleanup paused to protect changed terrain. Ask an admin to check the server log.");
                return;
            }
            player.sendMessage(ChatColor.GREEN + "You removed your claimed airdrop and restored the ground.");
        } else {
            player.sendMessage(ChatColor.RED + "Only the claimant can remove this airdrop after claiming. Admins can use /airdrop clear.");
        }
    }

    /** Prevents ordinary explosions from damaging the generated landmark volume. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Each protected block is dropped from the list, so the explosion still happens but leaves
        // them in place.
        event.blockList().removeIf(plugin.getAirdropManager()::isProtectedArenaBlock);
    }

    /** Mirrors entity explosion protection for block explosions. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(plugin.getAirdropManager()::isProtectedArenaBlock);
    }

    @EventHandler
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // Cancel when any pushed block would move into the drop container's position.
        for (Block block : event.getBlocks()) {
            if (isAirdrop(block.getRelative(event.getDirection()))) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onPistonRetract(BlockPistonRetractEvent event) {
        // Cancels when the drop container itself is among the blocks being pulled.
        for (Block block : event.getBlocks()) {
            if (isAirdrop(block)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onInventoryMoveItem(InventoryMoveItemEvent event) {
        // Inventories not tied to a block in the world cannot be the drop container.
        if (event.getSource().getLocation() == null) {
            return;
        }

        if (plugin.getAirdropManager().getActiveAirdrop() == null) {
            return;
        }

        // Prevent hoppers and similar from pulling items out of the airdrop container.
        if (event.getSource().getLocation().getBlock().equals(plugin.getAirdropManager().getActiveAirdrop().getContainerLocation().getBlock())) {
            event.setCancelled(true);
        }
    }
}
