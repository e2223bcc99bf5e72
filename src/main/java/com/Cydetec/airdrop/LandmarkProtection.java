/*
 * Cancels block changes that would reach a guarded block, with one handler per event type. Each
 * handler runs at HIGHEST priority, after lower-priority handlers, and ignoreCancelled skips
 * events that are already cancelled. guarded asks the airdrop manager whether a block lies in the
 * landmark volume or is a protected arena block, and moves applies that test to pistons. What
 * counts as guarded at any moment depends only on the manager's answers.
 */
package com.Cydetec.airdrop;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;

/**
 * While a drop is active, cancels changes other than breaks (AirdropListener) to the landmark
 * volume and the structure's blocks. Clicks stay allowed.
 */
public final class LandmarkProtection implements Listener {
    private final AirdropPlugin plugin;

    public LandmarkProtection(AirdropPlugin plugin) { this.plugin = plugin; }

    private boolean guarded(Block block) {
        // A block is guarded when either manager check holds, so the same handlers cover both the
        // landmark and the arena.
        return plugin.getAirdropManager().isLandmarkVolume(block.getLocation()) || plugin.getAirdropManager().isProtectedArenaBlock(block);
    }

    private boolean moves(List<Block> blocks, BlockFace direction) {
        // Each moved block is checked together with the cell one step further in the event's
        // direction, so a piston can neither move a guarded block nor push something into a
        // guarded cell. An empty block list cancels nothing.
        return blocks.stream().anyMatch(block -> guarded(block) || guarded(block.getRelative(direction)));
    }

    /**
     * Only the placed block's own position is tested.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void place(BlockPlaceEvent event) { if (guarded(event.getBlock())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void push(BlockPistonExtendEvent event) { if (moves(event.getBlocks(), event.getDirection())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void pull(BlockPistonRetractEvent event) { if (moves(event.getBlocks(), event.getDirection())) event.setCancelled(true); }
    /**
     * Both the clicked block and its neighbour on the clicked face are tested, because the liquid
     * lands on that face.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void empty(PlayerBucketEmptyEvent event) { if (guarded(event.getBlockClicked()) || guarded(event.getBlockClicked().getRelative(event.getBlockFace()))) event.setCancelled(true); }
    /**
     * Filling takes from the clicked block itself, so only that block is tested.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void fill(PlayerBucketFillEvent event) { if (guarded(event.getBlockClicked())) event.setCancelled(true); }
    /**
     * Only the destination is tested, so liquid already inside may still flow outward.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void flow(BlockFromToEvent event) { if (guarded(event.getToBlock())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void burn(BlockBurnEvent event) { if (guarded(event.getBlock())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void ignite(BlockIgniteEvent event) { if (guarded(event.getBlock())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void spread(BlockSpreadEvent event) { if (guarded(event.getBlock())) event.setCancelled(true); }
    /**
     * The changed block decides, whether a falling block lands or a mob takes a block.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void entity(EntityChangeBlockEvent event) { if (guarded(event.getBlock())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void decay(LeavesDecayEvent event) { if (guarded(event.getBlock())) event.setCancelled(true); }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void fade(BlockFadeEvent event) { if (guarded(event.getBlock())) event.setCancelled(true); }
    /**
     * Natural forming, fading and melting, such as snow or ice, is stopped the same way.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void form(BlockFormEvent event) { if (guarded(event.getBlock())) event.setCancelled(true); }
}
