/*
 * Trial-runs an exchange on cloned stacks so the real inventory is never touched. It first takes
 * each cost from slots whose key matches, then fits each reward into similar stacks and then empty
 * slots. It returns the resulting contents, or null if the cost cannot be paid or the rewards do
 * not fit.
 */
package com.Cydetec.airdrop;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.bukkit.inventory.ItemStack;

final class ExchangeWallet {
    static ItemStack[] prepare(ItemStack[] inventory, Map<String, Integer> cost, List<ItemStack> rewards, Function<ItemStack, String> key) {
        ItemStack[] copy = Arrays.stream(inventory).map(s -> s == null ? null : s.clone()).toArray(ItemStack[]::new);
        for (var price : cost.entrySet()) {
            // A zero or negative amount in the cost throws instead of being skipped.
            int rest = price.getValue(); if (rest <= 0) throw new IllegalArgumentException("Invalid price");
            for (int i = 0; i < copy.length && rest > 0; i++) {
                ItemStack s = copy[i]; if (s == null || !price.getKey().equals(key.apply(s))) continue;
                int remove = Math.min(rest, s.getAmount()); rest -= remove;
                // A fully used stack empties its slot; a partly used one is shrunk in place, which
                // is safe because it is a clone.
                if (remove == s.getAmount()) copy[i] = null; else s.setAmount(s.getAmount() - remove);
            }
            // Returning null here means the player lacks enough matching items for this price.
            if (rest > 0) return null;
        }
        for (ItemStack reward : rewards) {
            int rest = reward.getAmount();
            for (ItemStack s : copy) if (s != null && s.isSimilar(reward)) {
                // Stacks are capped at 64 even if the item allows more, and room is floored at 0;
                // a stack of 60 with max 64 takes 4 more.
                int room = Math.max(0, Math.min(64, s.getMaxStackSize()) - s.getAmount()), add = Math.min(rest, room);
                s.setAmount(s.getAmount() + add); rest -= add;
            }
            // Whatever similar stacks could not hold goes into empty slots as new stacks of at
            // most 64.
            for (int i = 0; i < copy.length && rest > 0; i++) if (copy[i] == null) {
                ItemStack s = reward.clone(); int add = Math.min(rest, Math.min(64, reward.getMaxStackSize())); s.setAmount(add); copy[i] = s; rest -= add;
            }
            // Null means the rewards do not fit in the inventory left after paying.
            if (rest > 0) return null;
        }
        return copy;
    }
}
