/*
 * Handles the loot admin subcommand: args[1] picks the action and args[2] the rarity, and the
 * remaining arguments depend on the action. list pages through a pool's entry keys, give copies
 * one named entry, and roll draws random items. give and roll both check free inventory space
 * before handing over anything, then log the result.
 */
package com.Cydetec.airdrop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class LootAdminCommand {
    private static final int PAGE_SIZE = 12;
    private final AirdropPlugin plugin;

    LootAdminCommand(AirdropPlugin plugin) { this.plugin = plugin; }

    boolean execute(CommandSender sender, String[] args) {
        // Senders without the permission get no message at all.
        if (!sender.hasPermission("airdrop.admin")) return true;
        if (args.length < 3) return help(sender);
        var action = args[1].toLowerCase(Locale.ROOT);
        var rarity = args[2].toLowerCase(Locale.ROOT);
        var keys = plugin.getLootManager().lootKeys(rarity);
        // An unknown or empty pool rejects every action, list included.
        if (keys.isEmpty()) {
            sender.sendMessage(ChatColor.RED + "Unknown or empty loot pool: " + rarity);
            return true;
        }

        if (action.equals("list")) {
            int page;
            try {
                page = args.length > 3 ? Integer.parseInt(args[3]) : 1;
            } catch (NumberFormatException error) {
                return help(sender);
            }
            // Rounds up: 25 keys give (25 + 11) / 12 = 3 pages.
            int pages = (keys.size() + PAGE_SIZE - 1) / PAGE_SIZE;
            if (page < 1 || page > pages) {
                sender.sendMessage("Choose a page from 1 to " + pages);
                return true;
            }
            sender.sendMessage(ChatColor.GOLD + rarity + " loot (" + page + "/" + pages + ")");
            // Page 3 of 25 keys skips 24 and shows only the 25th.
            keys.stream().skip((long) (page - 1) * PAGE_SIZE).limit(PAGE_SIZE)
                    .forEach(key -> sender.sendMessage(ChatColor.YELLOW + key));
            return true;
        }

        if (!action.equals("give") && !action.equals("roll")) return help(sender);
        if (args.length < 4) return help(sender);
        // A fifth argument names the target by exact name; without it the sender must be a player.
        var target = args.length > 4 ? plugin.getServer().getPlayerExact(args[4])
                : sender instanceof Player player ? player : null;
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Specify an online player as the last argument.");
            return true;
        }

        var items = new ArrayList<ItemStack>();
        if (action.equals("give")) {
            var item = plugin.getLootManager().lootItem(rarity, args[3]);
            if (item == null) {
                sender.sendMessage(ChatColor.RED + "Unknown loot entry. Use /airdrop loot list " + rarity);
                return true;
            }
            items.add(item);
        } else {
            int rolls;
            try {
                rolls = Integer.parseInt(args[3]);
            } catch (NumberFormatException error) {
                return help(sender);
            }
            // Caps rolls at 1–54.
            if (rolls < 1 || rolls > 54) {
                sender.sendMessage("Rolls must be between 1 and 54.");
                return true;
            }
            for (int i = 0; i < rolls; i++) {
                var item = plugin.getLootManager().getRandomLoot(rarity);
                // Rolls that return null are dropped, so the reported count can be lower than the
                // rolls requested.
                if (item != null) items.add(item);
            }
        }

        // Each item needs its amount divided by its max stack size, rounded up: 20 items with a
        // max stack of 16 need 2 slots.
        long slotsNeeded = items.stream().mapToLong(item -> ((long) item.getAmount() + item.getMaxStackSize() - 1)
                / item.getMaxStackSize()).sum();
        // Only fully empty storage slots count; partial stacks that could absorb items are not
        // counted.
        long freeSlots = Arrays.stream(target.getInventory().getStorageContents())
                .filter(item -> item == null || item.getType().isAir()).count();
        if (freeSlots < slotsNeeded) {
            // The check runs before any addItem call, so a shortfall gives nothing at all.
            sender.sendMessage(ChatColor.RED + "Make " + slotsNeeded + " empty inventory slots available; nothing was given.");
            return true;
        }
        for (var item : items) target.getInventory().addItem(item);
        sender.sendMessage(ChatColor.GREEN + "Gave " + items.size() + " loot roll(s) to " + target.getName() + ".");
        // Logs the sender, the target and the number of items actually given.
        plugin.getLogger().info(sender.getName() + " gave " + items.size() + " " + rarity + " loot roll(s) to " + target.getName());
        return true;
    }

    private boolean help(CommandSender sender) {
        sender.sendMessage("/airdrop loot list <rarity> [page]");
        sender.sendMessage("/airdrop loot give <rarity> <entry-id> [player]");
        sender.sendMessage("/airdrop loot roll <rarity> <1-54> [player]");
        return true;
    }
}
