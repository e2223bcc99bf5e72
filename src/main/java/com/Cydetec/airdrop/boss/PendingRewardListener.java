package com.Cydetec.airdrop.boss;

import com.Cydetec.airdrop.PendingRewardManager;

import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

public class PendingRewardListener implements Listener {

    private final PendingRewardManager pendingRewardManager;

    public PendingRewardListener(PendingRewardManager pendingRewardManager) {
        this.pendingRewardManager = pendingRewardManager;
    }

    // On join, stored pending rewards ("MATERIAL:amount") are put into the player's inventory.
    // Items that do not fit are dropped at the player's feet, then the stored rewards are cleared.
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        List<String> rewards = pendingRewardManager.getPendingRewards(player.getUniqueId());
        if (rewards.isEmpty()) return;

        for (String entry : rewards) {
            if (entry == null || entry.isBlank()) continue;
            // Entry format is MATERIAL:amount. Parts after the second are ignored, a missing or
            // non-numeric amount means 1, and zero or negative becomes 1.
            String[] parts = entry.split(":");
            Material material = Material.matchMaterial(parts[0].trim().toUpperCase(Locale.ROOT));
            // Unknown materials are skipped and still cleared below with the rest.
            if (material == null) continue;
            int quantity = 1;
            if (parts.length >= 2) {
                try { quantity = Integer.parseInt(parts[1].trim()); }
                catch (NumberFormatException ignored) {}
            }
            quantity = Math.max(1, quantity);

            // addItem returns a map of items that did not fit; drop those at the player's feet.
            ItemStack stack = new ItemStack(material, quantity);
            // Leftovers that do not fit are dropped rather than lost.
            java.util.Map<Integer, ItemStack> overflow = player.getInventory().addItem(stack);
            for (ItemStack leftover : overflow.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
        }
        // Cleared once after all entries, so an entry is never handed out twice.
        pendingRewardManager.clearPendingRewards(player.getUniqueId());
    }
}
