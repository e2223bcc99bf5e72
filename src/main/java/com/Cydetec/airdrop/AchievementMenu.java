/*
 * Keeps each player's achievement statistics in a YAML tree read once from achievements.yml. award
 * adds to that tree in memory, and save writes it back only after a change. open draws a 54-slot
 * menu owned by the private Menu holder, and the click and drag handlers recognise that holder to
 * cancel every interaction with it. A plain left click by the owner is deferred one tick, then
 * either returns to the exchange or asks the reward packs to pay a reached, unclaimed goal.
 */
package com.Cydetec.airdrop;

import java.io.File;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Counts achievement progress under "players.<uuid>.<statistic>" in achievements.yml and shows
 * the goals, one column per statistic.
 */
public final class AchievementMenu implements Listener {
    private final AirdropPlugin plugin;
    private final File file;
    private final YamlConfiguration data = new YamlConfiguration();
    /**
     * Set by award and resetAll and cleared only after a successful write, so save does nothing
     * until something changes and tries again after a failed write.
     */
    private boolean dirty;

    /**
     * Lets the handlers identify the menu by holder type rather than by title; each open builds a
     * fresh instance.
     */
    private static final class Menu implements InventoryHolder {
        final UUID owner;
        /**
         * Assigned in open right after construction, because the inventory is created with this
         * holder and cannot exist before it.
         */
        Inventory inv;
        /**
         * True while a deferred click task is pending; later clicks on this menu are ignored until
         * that task clears it.
         */
        boolean queued;
        Menu(UUID owner) { this.owner = owner; }
        public Inventory getInventory() { return inv; }
    }

    public AchievementMenu(AirdropPlugin plugin) {
        this.plugin = plugin;
        file = ContentFiles.file(plugin, "achievements.yml");
        try {
            if (file.exists()) data.load(file);
        } catch (Exception exception) {
            // Throwing leaves no object behind, so nothing can later save empty data over the
            // unreadable file.
            throw new IllegalStateException("Cannot read achievements; refusing to overwrite them", exception);
        }
    }

    /**
     * Memory only; save writes it. The amount also goes to this week's reward challenges.
     */
    public void award(UUID player, String statistic, double amount) {
        String path = "players." + player + "." + statistic;
        // getDouble returns 0 for a missing path, so the first award stores the amount itself;
        // awarding 1 twice to claims leaves 2.0.
        data.set(path, data.getDouble(path) + amount);
        dirty = true;
        plugin.getRewardPacks().record(player, statistic, amount);
    }

    private double progress(UUID player, AchievementProgress.Goal goal) {
        return data.getDouble("players." + player + "." + goal.statistic());
    }

    /**
     * Same atomic write as BossHistory.save; dirty stays set after a failure.
     */
    public void save() {
        if (!dirty) return;
        try {
            // toAbsolutePath keeps getParent from returning null when the file path is a bare
            // name.
            Files.createDirectories(file.toPath().toAbsolutePath().getParent());
            // The temporary file sits in the same directory, so the move is a rename on one file
            // system.
            Path temp = file.toPath().resolveSibling(file.getName() + ".tmp");
            data.save(temp.toFile());
            try {
                Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            dirty = false;
        } catch (Exception exception) {
            // Errors are logged, not thrown; dirty stays true, so the next save call retries.
            plugin.getLogger().severe("Could not save achievements: " + exception.getMessage());
        }
    }

    public void resetAll() {
        // Removing the "players" section clears every player at once, and the forced save writes
        // the emptied tree immediately.
        data.set("players", null);
        dirty = true;
        save();
    }

    /**
     * Goal i sits in column i / 6 and row i % 6; slot 53 is the back button.
     */
    public void open(Player player) {
        if (!player.hasPermission("airdrop.achievements")) {
            player.sendMessage(ChatColor.RED + "Achievements unavailable.");
            return;
        }
        RewardPacks rewards = plugin.getRewardPacks();
        Menu menu = new Menu(player.getUniqueId());
        menu.inv = Bukkit.createInventory(menu, 54, "Achievements");
        // For example, i = 7 (the second wave goal, target 10) lands in row 1 and column 1, which
        // is slot 1 * 9 + 1 = 10.
        for (int i = 0; i < AchievementProgress.GOALS.size(); i++) {
            AchievementProgress.Goal goal = AchievementProgress.GOALS.get(i);
            double value = progress(player.getUniqueId(), goal);
            boolean claimed = rewards.achievementClaimed(player.getUniqueId(), goal.id());
            // A claimed goal shows LIME_DYE whatever its progress, a reached unclaimed one shows
            // CHEST, and any other goal shows GRAY_DYE; the long casts drop fractions.
            menu.inv.setItem(i % 6 * 9 + i / 6, RewardPacks.icon(claimed ? Material.LIME_DYE : value >= goal.target() ? Material.CHEST : Material.GRAY_DYE,
                    ChatColor.GOLD + goal.name() + ": " + (long) goal.target(),
                    List.of(ChatColor.WHITE + "Progress: " + (long) value + " / " + (long) goal.target(),
                            ChatColor.GOLD + "Reward: " + rewards.achievementDescription(goal),
                            ChatColor.GRAY + (claimed ? "Claimed" : value >= goal.target() ? "Click to claim" : "Not reached"))));
        }
        // Slot 53 is row 5, column 8; the 48 goals fill only columns 0 to 7.
        menu.inv.setItem(53, RewardPacks.icon(Material.ARROW, ChatColor.YELLOW + "Back to Exchange", List.of()));
        player.openInventory(menu.inv);
    }

    /**
     * Only the owner's plain left click counts, one at a time, and it acts on the next tick if the
     * menu is still open. The claim completes asynchronously, so the menu is redrawn a second later
     * if still open.
     */
    @EventHandler
    public void click(InventoryClickEvent event) {
        // Every event whose view has this menu on top is cancelled, including clicks in the
        // player's own inventory below, so no item enters or leaves the menu.
        if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu)) return;
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots 0 to 53 are the menu; negative values lie outside the window.
        if (!(event.getWhoClicked() instanceof Player player) || !player.getUniqueId().equals(menu.owner)
                || menu.queued || !event.isLeftClick() || event.isShiftClick() || slot < 0 || slot >= 54) return;
        // Set before scheduling so that a second click in the same tick is dropped.
        menu.queued = true;
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The finally clears queued on every path, including the early returns and an
            // exception from the claim.
            try {
                // The player may have left or closed the menu before this tick; comparing against
                // this exact Menu also rejects a click on a menu that has since been redrawn.
                if (!player.isOnline() || player.getOpenInventory().getTopInventory().getHolder() != menu) return;
                if (slot == 53) { plugin.getExchange().open(player); return; }
                // Column 8 holds no goal.
                if (slot % 9 == 8) return;
                // This inverts the layout in open: slot 10 gives column 1 * 6 + row 1 = index 7,
                // and slots below 54 outside column 8 stay within 0 to 47.
                AchievementProgress.Goal goal = AchievementProgress.GOALS.get(slot % 9 * 6 + slot / 9);
                // Progress and claim state are read again here, because the icon may be stale.
                if (progress(player.getUniqueId(), goal) < goal.target()
                        || plugin.getRewardPacks().achievementClaimed(player.getUniqueId(), goal.id())) return;
                plugin.getRewardPacks().claimAchievement(player, goal);
                // 20 ticks is one second at the normal rate; the redraw happens only if an
                // achievement menu is still on top.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (player.isOnline() && player.getOpenInventory().getTopInventory().getHolder() instanceof Menu) open(player);
                }, 20L);
            } finally { menu.queued = false; }
        });
    }

    @EventHandler public void drag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof Menu) event.setCancelled(true);
    }
}
