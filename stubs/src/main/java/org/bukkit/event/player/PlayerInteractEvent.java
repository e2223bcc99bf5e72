// Stand-in of the Bukkit API for the stand-in server: a player clicks air or a block.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent {
    private final Action action;
    private final ItemStack item;
    private final Block clicked;
    private final BlockFace face;
    private final EquipmentSlot hand;
    private Event.Result useBlock, useItem = Event.Result.DEFAULT;
    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clicked, BlockFace face, EquipmentSlot hand) {
        super(who); this.action = action; this.item = item; this.clicked = clicked; this.face = face; this.hand = hand;
        // Unlike Bukkit, which denies the block use only when the clicked block is null, this stub
        // also denies it when the clicked block's type is air.
        useBlock = clicked == null || clicked.getType().isAir() ? Event.Result.DENY : Event.Result.ALLOW;
    }
    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clicked; }
    public BlockFace getBlockFace() { return face; }
    public EquipmentSlot getHand() { return hand; }
    public Event.Result useInteractedBlock() { return useBlock; }
    public Event.Result useItemInHand() { return useItem; }
    public void setUseInteractedBlock(Event.Result result) { useBlock = result; }
    public void setUseItemInHand(Event.Result result) { useItem = result; }
    @Override public boolean isCancelled() { return useBlock == Event.Result.DENY; }
    @Override public void setCancelled(boolean cancel) {
        setUseInteractedBlock(cancel ? Event.Result.DENY : useBlock == Event.Result.DENY ? Event.Result.DEFAULT : useBlock);
        setUseItemInHand(cancel ? Event.Result.DENY : useItem == Event.Result.DENY ? Event.Result.DEFAULT : useItem);
    }
}
