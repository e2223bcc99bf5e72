/*
 * Runs a reward-pack economy in which packs, fragments, claims, weekly counters and undelivered
 * results are stored per player in the YAML ledger, and players open, preview and buy through
 * chest menus. Every balance change goes through writeFor, which marks the player as saving, hands
 * one mutation to ledger.commitAsync, and continues only in the success callback; ready() turns
 * away new actions while the ledger is busy or that player's write is outstanding. Opening a pack
 * first commits the rolled outcome under the player's pending node with a random receipt, then
 * plays an animation and calls deliver. deliver tags the reward item with that receipt, so a retry
 * can tell that the item already landed and only needs the pending node cleared. Menu holders map
 * slots to action strings that click runs one tick later, while two scheduler timers call
 * ledger.poll every tick and ledger.saveAsync every 100 ticks.
 */
package com.Cydetec.airdrop;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Registered as an event listener and as the executor and tab completer for the rewards command;
 * all ledger writes for one player are serialised through writeFor and the saving set.
 */
public final class RewardPacks implements Listener, CommandExecutor, TabCompleter {

    /**
     * Order matters: a tier's index sets the salvage token count (index + 1), picks golden apples
     * over bread for index 2 and above, and places the inbox buttons.
     */
    private static final List<String> TIERS = List.of("common", "rare", "epic", "legendary");
    /**
     * Chosen by index in roll, and upper-cased in gear to build material names such as
     * DIAMOND_HELMET.
     */
    private static final List<String> PARTS = List.of("helmet", "chestplate", "leggings", "boots");
    /**
     * Holds a delivery's receipt UUID string on the reward item; it matches pending.receipt until
     * the delivery is finished, then cleanCompletedReceipts removes it.
     */
    private static final NamespacedKey RECEIPT = new NamespacedKey("airdrops", "reward_receipt");
    private final AirdropPlugin plugin;
    final RewardLedger ledger;
    /**
     * Replaced as a whole by applyReload, so readers always see either the old or the new file,
     * never a mix.
     */
    private YamlConfiguration config;
    /**
     * Players whose pack has been decremented and whose animation is pending or running; spin
     * refuses them, and the entry is removed when the animation ends or is abandoned, or when the
     * write fails.
     */
    private final Set<UUID> spinning = new HashSet<>();
    /**
     * Players with a writeFor commit in flight; ready() refuses them so two mutations for one
     * player never overlap.
     */
    private final Set<UUID> saving = new HashSet<>();

    /**
     * Marks inventories opened by this class; click and drag find them through the top inventory's
     * holder. tier carries the pack tier for preview and spin, the week key for weekly, and
     * "set:part" for the purchase confirmation.
     */
    private static final class Menu implements InventoryHolder {
        final UUID owner; final String mode; final String tier;
        final Map<Integer, String> actions = new HashMap<>();
        /**
         * queued is set when a click schedules its action and cleared in that task's finally
         * block, so further clicks on the same menu are ignored until the action has run.
         */
        Inventory inv; boolean queued;
        Menu(UUID owner, String mode, String tier) { this.owner = owner; this.mode = mode; this.tier = tier; }
        public Inventory getInventory() { return inv; }
    }

    /**
     * Copies the bundled file when none exists, then validates every tier; any
     * IllegalStateException aborts construction before the timers are started.
     */
    public RewardPacks(AirdropPlugin plugin) {
        this.plugin = plugin;
        Path file = com.Cydetec.airdrop.ContentFiles.path(plugin, "reward-packs.yml");
        if (!Files.exists(file)) plugin.saveResource("reward-packs.yml", false);
        config = com.Cydetec.airdrop.ContentFiles.read(plugin, file.toFile());
        ledger = new RewardLedger(com.Cydetec.airdrop.ContentFiles.path(plugin, "reward-ledger.yml"));
        for (String tier : TIERS) {
            ConfigurationSection section = config.getConfigurationSection("packs." + tier + ".outcomes");
            if (section == null) throw new IllegalStateException("Missing pack " + tier);
            int total = 0;
            for (String key : section.getKeys(false)) {
                int weight = section.getInt(key);
                // Only these four keys are allowed, each weighted from 0 to 100000, so the sum of
                // four cannot overflow an int.
                if (!List.of("supplies", "fragments", "salvage", "armour").contains(key) || weight < 0 || weight > 100000)
                    throw new IllegalStateException("Invalid pack odds");
                total += weight;
            }
            // A positive total is needed because roll passes it to nextInt, which rejects zero;
            // e.g. supplies 0 and fragments 0 would fail here rather than on first open.
            if (total <= 0) throw new IllegalStateException("Empty pack odds");
        }
        // Async mode is switched on only after validation, so a bad file never starts ledger work.
        ledger.enableAsync();
        // poll runs every tick; an exception is logged and the timer carries on to the next tick.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            try { ledger.poll(); } catch (Exception e) { plugin.getLogger().log(Level.SEVERE, "Reward completion stopped", e); }
        }, 1L, 1L);
        // A save is requested every 100 ticks (about five seconds at 20 ticks per second), with
        // failures only logged.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> ledger.saveAsync(e ->
                plugin.getLogger().log(Level.SEVERE, "Reward journal save stopped", e)), 100L, 100L);
    }

    /**
     * close() saves the ledger and shuts open reward menus, so no menu built from the old config
     * stays usable.
     */
    public void reload() throws Exception {
        applyReload(prepareReload());
        close();
    }

    /**
     * Reads and validates into a separate object without touching config, so a bad file throws and
     * the running settings stay in effect.
     */
    public YamlConfiguration prepareReload() throws Exception {
        YamlConfiguration next = com.Cydetec.airdrop.ContentFiles.read(plugin, com.Cydetec.airdrop.ContentFiles.file(plugin, "reward-packs.yml"));
        for (String tier : TIERS) {
            ConfigurationSection section = next.getConfigurationSection("packs." + tier + ".outcomes");
            if (section == null) throw new IllegalStateException("Missing pack " + tier);
            int total = 0;
            for (String key : section.getKeys(false)) {
                // Each weight also goes through ContentReload.integer with range 0 to 100000, in
                // addition to the same checks the constructor makes.
                ContentReload.integer(next, "packs." + tier + ".outcomes." + key, 0, 0, 100000);
                int weight = section.getInt(key);
                if (!List.of("supplies", "fragments", "salvage", "armour").contains(key)
                        || weight < 0 || weight > 100000) throw new IllegalStateException("Invalid pack odds");
                total += weight;
            }
            if (total <= 0) throw new IllegalStateException("Empty pack odds");
        }
        return next;
    }

    public void applyReload(YamlConfiguration next) {
        config = next;
    }

    /**
     * A missing key counts as enabled.
     */
    boolean enabled() { return config.getBoolean("enabled", true); }

    String achievementTier(AchievementProgress.Goal goal) {
        // An unknown or misspelt tier falls back to common instead of failing later.
        String tier = config.getString("achievement-rewards." + goal.id() + ".tier", "common");
        return TIERS.contains(tier) ? tier : "common";
    }

    int achievementCount(AchievementProgress.Goal goal) {
        // Clamped to 1–10: a configured 25 gives 10, and 0 or a negative gives 1.
        return Math.clamp(config.getInt("achievement-rewards." + goal.id() + ".count", 1), 1, 10);
    }

    private int achievementBonus(AchievementProgress.Goal goal) {
        // Clamped to 0–10000; 0 means no fragment line in the description.
        return Math.clamp(config.getInt("achievement-rewards." + goal.id() + ".bonus-fragments", 0), 0, 10000);
    }

    public String achievementDescription(AchievementProgress.Goal goal) {
        if (!enabled()) return "Rewards expansion disabled";
        // E.g. count 2, tier rare, bonus 50 gives "2 x rare reward pack + 50 fragments"; with
        // bonus 0 the suffix is dropped.
        return achievementCount(goal) + " x " + achievementTier(goal) + " reward pack"
                + (achievementBonus(goal) > 0 ? " + " + achievementBonus(goal) + " fragments" : "");
    }

    public boolean achievementClaimed(UUID player, String goal) {
        // Uses the same "achievement_" + id claim key that claimAchievement writes, and that reset
        // removes.
        return ledger.claimed(player, "achievement_" + goal);
    }

    /**
     * A console sender is held back only by a busy ledger; a player is also held back by their own
     * outstanding write. The check runs before any mutation, so the message is accurate.
     */
    private boolean ready(CommandSender sender) {
        if (ledger.busy() || sender instanceof Player player && saving.contains(player.getUniqueId())) {
            sender.sendMessage(ChatColor.YELLOW + "Reward data is still saving. Nothing extra was spent; try again shortly.");
            return false;
        }
        return true;
    }

    /**
     * saving is added before the commit starts; on success it is removed before after runs, so
     * after may start another writeFor. On failure spinning is cleared too, so a failed pack
     * commit does not lock the player out of spinning.
     */
    private void writeFor(Player player, Consumer<YamlConfiguration> mutation, Runnable after) {
        saving.add(player.getUniqueId());
        ledger.commitAsync(mutation, () -> {
            saving.remove(player.getUniqueId());
            try { after.run(); } catch (Exception e) { fail(player, e); }
        }, e -> {
            saving.remove(player.getUniqueId());
            spinning.remove(player.getUniqueId());
            fail(player, e);
        });
    }

    /**
     * Idempotent per claim key: if the claim is already recorded, after runs without writing.
     * Otherwise the claim flag, bonus fragments and packs are set in one mutation, so they are
     * saved together or not at all.
     */
    private void creditClaim(Player player, String claim, String tier, int count, int bonus, Runnable after) {
        if (!ready(player)) return;
        if (ledger.claimed(player.getUniqueId(), claim)) { after.run(); return; }
        String root = ledger.root(player.getUniqueId());
        writeFor(player, data -> {
            data.set(root + ".claims." + claim, true);
            // Math.max keeps a negative bonus from lowering the balance.
            data.set(root + ".fragments", data.getInt(root + ".fragments") + Math.max(0, bonus));
            // Values are read from the mutation's data argument, not from ledger.data, so the
            // increment uses the state being committed.
            data.set(root + ".packs." + tier, data.getInt(root + ".packs." + tier) + count);
        }, after);
    }

    public void claimAchievement(Player player, AchievementProgress.Goal goal) {
        if (!enabled()) {
            player.sendMessage(ChatColor.YELLOW + "Achievement progress is saved. Rewards are disabled on this server.");
            return;
        }
        // Returns silently for a known claim, so the "added to your inbox" message does not repeat
        // when creditClaim would skip the write.
        if (ledger.claimed(player.getUniqueId(), "achievement_" + goal.id())) return;
        creditClaim(player, "achievement_" + goal.id(), achievementTier(goal), achievementCount(goal),
                achievementBonus(goal), () -> player.sendMessage(ChatColor.GOLD + "Reward pack added to your inbox! Open /adrewards."));
    }

    public void record(UUID player, String statistic, double delta) {
        // Zero, negative, NaN and infinite deltas are ignored so the stored total only grows by
        // real amounts.
        if (!enabled() || delta <= 0 || !Double.isFinite(delta)) return;
        // Counters sit under the current week key, so a new week starts every statistic at zero
        // without clearing anything.
        String path = ledger.root(player) + ".weeks." + RewardLedger.week(Instant.now()) + "." + statistic;
        // Capped at 1e18; it writes directly into ledger.data rather than through writeFor, so it
        // neither waits on nor blocks the player's reward actions.
        ledger.data.set(path, Math.min(1_000_000_000_000_000d, ledger.data.getDouble(path) + delta));
    }

    /**
     * Name and lore accept '&' colour codes; an empty lore list gives an item with no lore lines.
     */
    static ItemStack icon(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
        meta.setLore(lore.stream().map(s -> ChatColor.translateAlternateColorCodes('&', s)).toList());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Every slot is first filled with a blank pane so unused slots show filler; slot 49 is always
     * the back button, mapped to "back".
     */
    private Menu menu(Player player, String view, String key, String title) {
        Menu menu = new Menu(player.getUniqueId(), view, key);
        menu.inv = Bukkit.createInventory(menu, 54, title);
        for (int i = 0; i < 54; i++) menu.inv.setItem(i, icon(Material.GRAY_STAINED_GLASS_PANE, " ", List.of()));
        menu.inv.setItem(49, icon(Material.ARROW, "&eBack to Exchange", List.of()));
        menu.actions.put(49, "back");
        return menu;
    }

    /**
     * Sets the item and its action together, so every visible button has a matching entry in
     * menu.actions.
     */
    private void button(Menu menu, int slot, Material material, String name, List<String> lore, String action) {
        menu.inv.setItem(slot, icon(material, name, lore));
        menu.actions.put(slot, action);
    }

    /**
     * Receipt tags from finished deliveries are stripped before the menu is drawn, so the inbox
     * does not open on stale tags.
     */
    public void open(Player player) {
        if (!enabled() || !player.hasPermission("airdrop.achievements")) {
            player.sendMessage(ChatColor.RED + "Rewards unavailable.");
            return;
        }
        cleanCompletedReceipts(player);
        Menu menu = menu(player, "inbox", "", "Reward Packs & Challenges");
        // Tiers go to slots 10, 12, 14 and 16 (10 + i * 2), in TIERS order.
        for (int i = 0; i < 4; i++) {
            String tier = TIERS.get(i);
            button(menu, 10 + i * 2, Material.CHEST, "&6" + tier.toUpperCase() + " Packs",
                    List.of("&fOwned: " + ledger.packs(player.getUniqueId(), tier), "&7Click to preview exact odds", "&7Opening consumes one earned pack"), "preview:" + tier);
        }
        button(menu, 28, Material.CLOCK, "&bWeekly Challenges",
                List.of("&7Resets Monday 00:00 UTC", "&7Only progress after this update counts"), "weekly");
        button(menu, 30, Material.AMETHYST_SHARD, "&dArmour Fragments",
                List.of("&fBalance: " + fragments(player), "&7Choose a piece for " + pieceCost() + " fragments", "&7Duplicate rolled pieces become fragments"), "forge");
        button(menu, 32, Material.BOOK, "&eAchievements",
                List.of("&7Claim rewards for the original 48 goals"), "achievements");
        // The collect button appears only while an undelivered result exists.
        if (ledger.data.contains(ledger.root(player.getUniqueId()) + ".pending")) {
            button(menu, 34, Material.ENDER_CHEST, "&aCollect saved reward",
                    List.of("&7Your earlier roll is preserved", "&7Free one inventory slot to collect"), "collect");
        }
        player.openInventory(menu.inv);
    }

    /**
     * A player with no ledger entry reads as 0 fragments.
     */
    private int fragments(Player player) { return ledger.data.getInt(ledger.root(player.getUniqueId()) + ".fragments"); }
    /**
     * Defaults to 120 and is clamped to 1–1000000, so a piece never costs nothing.
     */
    private int pieceCost() { return Math.clamp(config.getInt("fragment-piece-cost", 120), 1, 1000000); }

    /**
     * Each percentage is a weight over the combined total of config weights and the creator
     * weights from packWeights(tier, false); e.g. supplies 60, fragments 30 and salvage 10 with no
     * creator entries give 60.00%, 30.00% and 10.00%. total is a double so the division is not
     * truncated.
     */
    private List<String> odds(String tier) {
        ConfigurationSection section = config.getConfigurationSection("packs." + tier + ".outcomes");
        Map<String, Integer> creator = plugin.getCreatorContent().packWeights(tier, false);
        double total = section.getKeys(false).stream().mapToInt(section::getInt).sum()
                + creator.values().stream().mapToInt(Integer::intValue).sum();
        List<String> lines = new ArrayList<>();
        for (String key : section.getKeys(false)) lines.add("&f" + key + ": " + String.format(Locale.ROOT,
                "%.2f%%", 100 * section.getInt(key) / total));
        // Creator entries are labelled with the text after the first colon of their key.
        for (Map.Entry<String, Integer> entry : creator.entrySet()) lines.add("&d"
                + entry.getKey().split(":")[1] + ": " + String.format(Locale.ROOT,
                "%.2f%%", 100 * entry.getValue() / total));
        // Matches roll: armour picks one of two sets and one of four parts, each uniformly, giving
        // eight pieces.
        lines.add("&7Armour: 8 pieces, equally likely");
        lines.add("&7Duplicates: " + duplicateFragments() + " fragments");
        return lines;
    }

    /**
     * Only the spin button (slot 40) acts; the info buttons use "none", which click matches to no
     * branch.
     */
    private void preview(Player player, String tier) {
        Menu menu = menu(player, "preview", tier, tier + " Pack - Preview");
        button(menu, 22, Material.CHEST, "&6Possible rewards", odds(tier), "none");
        button(menu, 20, Material.BREAD, "&eSupplies", List.of("&f16 bread (common/rare)", "&f4 golden apples (epic/legendary)"), "none");
        button(menu, 24, Material.AMETHYST_SHARD, "&dFragment reward", List.of(
                "&f" + fragmentReward(tier) + " fragments", "&7Salvage reward: " + (TIERS.indexOf(tier) + 1) + " trade tokens",
                "&7Common/rare: Salvage", "&7Epic: Charged Shard; legendary: Ancient Core"), "none");
        button(menu, 40, Material.LIME_DYE, "&aOpen one pack",
                List.of("&fOwned: " + ledger.packs(player.getUniqueId(), tier), "&7No money or salvage is spent", "&7Result saved before animation"), "spin");
        player.openInventory(menu.inv);
    }

    /**
     * Defaults to 5 per tier, clamped to 1–10000.
     */
    private int fragmentReward(String tier) { return Math.clamp(config.getInt("packs." + tier + ".fragments", 5), 1, 10000); }
    /**
     * Fragments paid when a rolled gear piece is already in the player's collection, and on
     * recycling; defaults to 20.
     */
    private int duplicateFragments() { return Math.clamp(config.getInt("duplicate-fragments", 20), 1, 10000); }

    /**
     * Subtracts weights in iteration order; the first entry that takes roll below zero wins. With
     * supplies 50, fragments 30, armour 20 and roll 65: 65 − 50 = 15, then 15 − 30 = −15, giving
     * fragments. A zero weight never wins, and a roll at or above the total throws.
     */
    static String weighted(Map<String, Integer> pool, int roll) {
        for (Map.Entry<String, Integer> entry : pool.entrySet()) {
            roll -= entry.getValue();
            if (roll < 0) return entry.getKey();
        }
        throw new IllegalArgumentException("Roll outside pool");
    }

    /**
     * Builds an ordered pool so weighted sees the same order each time; creator weights from
     * packWeights(tier, true) are added after the config keys, and a matching key would replace a
     * config weight.
     */
    private String roll(String tier) {
        ConfigurationSection section = config.getConfigurationSection("packs." + tier + ".outcomes");
        Map<String, Integer> pool = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) pool.put(key, section.getInt(key));
        pool.putAll(plugin.getCreatorContent().packWeights(tier, true));
        int total = pool.values().stream().mapToInt(Integer::intValue).sum();
        // nextInt(total) yields 0 to total − 1, which weighted always resolves.
        String result = weighted(pool, ThreadLocalRandom.current().nextInt(total));
        // Armour becomes "gear:set:part"; each of the eight pieces gets one eighth of the armour
        // weight.
        if (result.equals("armour")) {
            String set = ThreadLocalRandom.current().nextBoolean() ? "dawnkeeper" : "starforged";
            result = "gear:" + set + ":" + PARTS.get(ThreadLocalRandom.current().nextInt(4));
        }
        return result;
    }

    /**
     * Runs at most one spin per player at a time; a result that already exists is delivered
     * instead, so the ledger holds only one pending result per player.
     */
    private void spin(Player player, String tier) {
        if (spinning.contains(player.getUniqueId()) || !ready(player)) return;
        if (ledger.data.contains(ledger.root(player.getUniqueId()) + ".pending")) {
            deliver(player);
            return;
        }
        // ready() above guarantees no write for this player is outstanding, so this count is the
        // committed one.
        if (ledger.packs(player.getUniqueId(), tier) < 1) {
            player.sendMessage(ChatColor.YELLOW + "Earn this pack through achievements or weekly challenges.");
            return;
        }
        String root = ledger.root(player.getUniqueId());
        String outcome = roll(tier);
        String receipt = UUID.randomUUID().toString();
        // The rolled result is committed to the ledger before the animation starts.
        spinning.add(player.getUniqueId());
        writeFor(player, data -> {
            // The pack decrement and the pending result share one mutation, so a pack is never
            // spent without a saved result, or the reverse.
            data.set(root + ".packs." + tier, data.getInt(root + ".packs." + tier) - 1);
            data.set(root + ".pending.outcome", outcome);
            data.set(root + ".pending.receipt", receipt);
            data.set(root + ".pending.tier", tier);
        }, () -> {
            // An offline player keeps the pending result; the next spin or the collect button
            // delivers it.
            if (!player.isOnline()) { spinning.remove(player.getUniqueId()); return; }
            Menu animation = menu(player, "spin", tier, "Opening " + tier + " pack");
            player.openInventory(animation.inv);
            new BukkitRunnable() {
                int tick;
                public void run() {
                    // Closing or swapping the menu ends the animation early; the result stays
                    // pending for later collection.
                    if (!player.isOnline() || player.getOpenInventory().getTopInventory().getHolder() != animation) {
                        spinning.remove(player.getUniqueId()); cancel(); return;
                    }
                    // Slots 19–25 cycle three icons using (tick + slot) % 3, so the row appears to
                    // scroll.
                    for (int slot = 19; slot <= 25; slot++) animation.inv.setItem(slot, icon(List.of(
                            Material.CHEST, Material.AMETHYST_SHARD, Material.DIAMOND_CHESTPLATE).get((tick + slot) % 3),
                            "&eRolling...", List.of("&7Animation only - your result is saved")));
                    // 16 runs at 5-tick intervals make the animation last about 80 ticks before
                    // delivery.
                    if (++tick >= 16) { cancel(); spinning.remove(player.getUniqueId()); deliver(player); }
                }}.runTaskTimer(plugin, 0L, 5L);
        });
    }

    /**
     * Any set other than "dawnkeeper" is built as the netherite Starforged variant. The cast to
     * ArmorMeta depends on part naming an armour piece, which holds for every entry of PARTS.
     */
    static ItemStack gear(String set, String part) {
        boolean dawn = set.equals("dawnkeeper");
        ItemStack item = icon(Material.valueOf((dawn ? "DIAMOND" : "NETHERITE") + "_" + part.toUpperCase(Locale.ROOT)),
                "&6" + (dawn ? "Dawnkeeper " : "Starforged ") + part,
                List.of("&dAchievement collection - exclusive set", "&7Full set: "
                        + (dawn ? "Haste I + Jump Boost I" : "Fire Resistance + Luck I"), "&7Trade duplicates via /adrewards"));
        // The set tag is applied before the meta is read back, so the trim is added on top of the
        // tagged meta.
        MasterworkSets.tag(item, set);
        ArmorMeta meta = (ArmorMeta) item.getItemMeta();
        meta.setTrim(new ArmorTrim(dawn ? TrimMaterial.REDSTONE : TrimMaterial.QUARTZ, dawn ? TrimPattern.COAST : TrimPattern.EYE));
        item.setItemMeta(meta);
        item.addEnchantment(Enchantment.PROTECTION, 3);
        item.addEnchantment(Enchantment.UNBREAKING, 3);
        if (part.equals("boots")) item.addEnchantment(Enchantment.FEATHER_FALLING, 3);
        return item;
    }

    /**
     * "creator:<id>:<amount>" goes to creator content, "gear:<set>:<part>" builds armour, salvage
     * gives tier tokens (epic charged_shard, legendary ancient_core, others salvage), and any
     * other outcome gives supplies: 16 bread for common/rare, 4 golden apples for epic/legendary.
     * Fragments never reach here because deliver pays them first.
     */
    private ItemStack rewardItem(String outcome, String tier) {
        if (outcome.startsWith("creator:")) {
            String[] pieces = outcome.split(":");
            return plugin.getCreatorContent().create(pieces[1], Integer.parseInt(pieces[2]));
        }
        if (outcome.startsWith("gear:")) { String[] pieces = outcome.split(":"); return gear(pieces[1], pieces[2]); }
        if (outcome.equals("salvage")) return plugin.getExchange().token(
                tier.equals("legendary") ? "ancient_core" : tier.equals("epic") ? "charged_shard" : "salvage",
                TIERS.indexOf(tier) + 1);
        return new ItemStack(TIERS.indexOf(tier) >= 2 ? Material.GOLDEN_APPLE : Material.BREAD,
                TIERS.indexOf(tier) >= 2 ? 4 : 16);
    }

    /**
     * Records owned gear and clears the pending node in one mutation; receipts are cleaned only
     * afterwards, so the tag stays on the item until the ledger no longer lists it as pending.
     */
    private void finishDelivery(Player player, String root, String pending, String outcome, Runnable after) {
        writeFor(player, data -> {
            if (outcome.startsWith("gear:")) data.set(root + ".collection." + outcome.replace(':', '_'), true);
            data.set(pending, null);
        }, () -> {
            if (player.isOnline()) { cleanCompletedReceipts(player); after.run(); }
        });
    }

    /**
     * Makes one delivery attempt for the pending result. Each path either leaves the result
     * pending or clears it through a committed write, so a failure at any step can be retried
     * without paying twice.
     */
    private void deliver(Player player) {
        if (!ready(player) || !player.isOnline()) return;
        String root = ledger.root(player.getUniqueId());
        String pending = root + ".pending";
        String outcome = ledger.data.getString(pending + ".outcome");
        // No pending outcome means there is nothing to deliver.
        if (outcome == null) return;
        String tier = ledger.data.getString(pending + ".tier", "common");
        String receipt = ledger.data.getString(pending + ".receipt");
        try {
            // Without a receipt the item could not be recognised on a retry, so the result is kept
            // and routed to fail.
            if (receipt == null) throw new IllegalStateException(
                    "Saved reward receipt is missing; retained for admin review");
            // An item carrying this receipt means an earlier delivery placed it but did not finish
            // clearing the ledger; finishing now avoids a second copy.
            for (ItemStack content : player.getInventory().getContents()) {
                if (content == null || !content.hasItemMeta() || !receipt.equals(content.getItemMeta()
                        .getPersistentDataContainer().get(RECEIPT, PersistentDataType.STRING))) continue;
                finishDelivery(player, root, pending, outcome, () -> open(player));
                return;
            }
            // issued is true but no tagged item is present, so the item may have left the
            // inventory; no second copy is made and the result waits for an admin.
            if (ledger.data.getBoolean(pending + ".issued")) {
                player.sendMessage(ChatColor.RED + "A reward delivery needs admin review. Your recorded reward is preserved.");
                return;
            }
            // A rolled piece already in the collection becomes fragments. Crafted and
            // admin-granted pieces set crafted, so they always arrive as items.
            boolean duplicate = outcome.startsWith("gear:")
                    && ledger.data.getBoolean(root + ".collection." + outcome.replace(':', '_'))
                    && !ledger.data.getBoolean(pending + ".crafted");
            // Fragment payouts need no free slot, so they are settled in one commit that credits
            // the balance and clears the pending node.
            if (outcome.equals("fragments") || duplicate) {
                int amount = duplicate ? duplicateFragments() : fragmentReward(tier);
                writeFor(player, data -> {
                    data.set(root + ".fragments", data.getInt(root + ".fragments") + amount);
                    data.set(pending, null);
                }, () -> {
                    if (player.isOnline()) {
                        player.sendMessage(ChatColor.LIGHT_PURPLE + "Reward: " + amount
                                + " armour fragments" + (duplicate ? " (duplicate protection)" : ""));
                        open(player);
                    }
                });
                return;
            }
            // A full inventory leaves the result pending with nothing written.
            if (player.getInventory().firstEmpty() < 0) {
                player.sendMessage(ChatColor.YELLOW + "Your reward is saved. Free a slot and collect it in /adrewards.");
                return;
            }
            // The item is built and tagged before issued is written, so any item placed carries
            // the receipt.
            ItemStack reward = rewardItem(outcome, tier);
            ItemMeta meta = reward.getItemMeta();
            meta.getPersistentDataContainer().set(RECEIPT, PersistentDataType.STRING, receipt);
            reward.setItemMeta(meta);
            // issued is saved before the item is placed, so a crash after placement is caught by
            // the receipt or issued checks above. If the player left or filled the inventory while
            // the save ran, issued is set back to false so a later attempt can issue it.
            writeFor(player, data -> data.set(pending + ".issued", true), () -> {
                if (!player.isOnline() || player.getInventory().firstEmpty() < 0) {
                    writeFor(player, data -> data.set(pending + ".issued", false), () -> {
                        if (player.isOnline()) player.sendMessage(ChatColor.YELLOW
                                + "Your reward is saved. Free a slot and collect it in /adrewards.");
                    }); return;
                }
                // firstEmpty is re-checked inside the callback just above, so the slot is valid
                // here; saveData writes the player file before the pending node is cleared.
                player.getInventory().setItem(player.getInventory().firstEmpty(), reward);
                player.saveData();
                finishDelivery(player, root, pending, outcome,
                        () -> { player.sendMessage(ChatColor.GOLD + "Reward received: "
                                + (reward.getItemMeta().hasDisplayName() ? reward.getItemMeta().getDisplayName()
                                : reward.getType().name())); open(player); });
            });
        } catch (Exception e) { fail(player, e); }
    }

    /**
     * The menu's tier field holds the current week key, which claimWeekly later compares with the
     * current week.
     */
    private void weekly(Player player) {
        Menu menu = menu(player, "weekly", RewardLedger.week(Instant.now()), "Weekly Challenges");
        ConfigurationSection section = config.getConfigurationSection("weekly");
        int slot = 10;
        // Each weekly entry supplies counter, target, tier, count and an optional title; buttons
        // fill slots from 10 onward in config order.
        if (section != null) for (String id : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(id);
            double value = ledger.data.getDouble(ledger.root(player.getUniqueId()) + ".weeks." + menu.tier + "." + entry.getString("counter"));
            boolean done = ledger.claimed(player.getUniqueId(), "weekly_" + menu.tier + "_" + id);
            button(menu, slot++, done ? Material.LIME_DYE : Material.BOOK, "&e" + entry.getString("title", id),
                    List.of("&fProgress: " + (long) value + " / " + entry.getLong("target"),
                            "&6Reward: " + entry.getInt("count", 1) + " " + entry.getString("tier") + " pack",
                            done ? "&7Claimed" : "&aClick to claim when complete",
                            "&7Resets " + LocalDate.parse(menu.tier).plusDays(7) + " 00:00 UTC"), "weekly:" + id);
        }
        player.openInventory(menu.inv);
    }

    private void claimWeekly(Player player, Menu open, String id) {
        // If the week changed while the menu was open, the menu is redrawn instead of claiming
        // against last week's counters.
        if (!open.tier.equals(RewardLedger.week(Instant.now()))) { weekly(player); return; }
        ConfigurationSection entry = config.getConfigurationSection("weekly." + id);
        if (entry == null) return;
        double value = ledger.data.getDouble(ledger.root(player.getUniqueId()) + ".weeks." + open.tier + "." + entry.getString("counter"));
        String tier = entry.getString("tier");
        // The target is raised to at least 1 so a missing or zero target is not met at once; an
        // unknown tier is refused, and count is clamped to 1–10.
        if (value >= Math.max(1L, entry.getLong("target")) && TIERS.contains(tier)) {
            // The claim key includes the week, so each challenge can be claimed once per week.
            creditClaim(player, "weekly_" + open.tier + "_" + id, tier, Math.clamp(entry.getInt("count", 1), 1, 10), 0,
                    () -> { if (player.isOnline()) weekly(player); });
        } else weekly(player);
    }

    /**
     * Eight pieces fill slots 10–17, dawnkeeper first; each maps to "confirmgear:set:part", which
     * opens a confirmation instead of buying.
     */
    private void forge(Player player) {
        Menu menu = menu(player, "forge", "", "Choose Exclusive Armour");
        int slot = 10;
        for (String set : List.of("dawnkeeper", "starforged"))
            for (String part : PARTS) {
                int current = slot++;
                ItemStack item = gear(set, part);
                ItemMeta meta = item.getItemMeta();
                List<String> lore = new ArrayList<>(meta.getLore());
                lore.add(ChatColor.YELLOW + "Cost: " + pieceCost() + " fragments; held: " + fragments(player));
                lore.add(ChatColor.GREEN + "Click to confirm this piece");
                meta.setLore(lore); item.setItemMeta(meta); menu.inv.setItem(current, item);
                menu.actions.put(current, "confirmgear:" + set + ":" + part);
            }
        button(menu, 31, Material.HOPPER, "&eRecycle held exclusive armour",
                List.of("&7Hold a Dawnkeeper/Starforged piece", "&7Receive " + duplicateFragments() + " fragments", "&7Click to confirm; item will be consumed"), "recyclepreview");
        player.openInventory(menu.inv);
    }

    /**
     * The set argument holds "set:part" (e.g. "dawnkeeper:helmet"), so the outcome becomes
     * "gear:dawnkeeper:helmet". It is refused while a pending result exists, because a player has
     * only one pending slot.
     */
    private void craft(Player player, String set) {
        if (!ready(player)) return;
        String root = ledger.root(player.getUniqueId());
        if (ledger.data.contains(root + ".pending")) {
            player.sendMessage(ChatColor.YELLOW + "Collect your saved reward first.");
            return;
        }
        int cost = pieceCost();
        if (fragments(player) < cost) { player.sendMessage(ChatColor.RED + "Not enough fragments."); return; }
        String receipt = UUID.randomUUID().toString();
        writeFor(player, data -> {
            // The cost is taken in the same mutation that creates the pending piece; crafted marks
            // it so deliver never converts it to duplicate fragments.
            data.set(root + ".fragments", data.getInt(root + ".fragments") - cost);
            data.set(root + ".pending.outcome", "gear:" + set);
            data.set(root + ".pending.receipt", receipt);
            data.set(root + ".pending.tier", "legendary");
            data.set(root + ".pending.crafted", true);
        }, () -> deliver(player));
    }

    /**
     * Cancels every click while one of these menus is on top, including clicks in the player's own
     * inventory, so no item can be moved in or out. Only the owner's plain left clicks on mapped
     * slots run an action, and it runs on the next tick.
     */
    @EventHandler
    public void click(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player) || !player.getUniqueId().equals(menu.owner)
                || menu.queued || !event.isLeftClick() || event.isShiftClick()) return;
        // Raw slots 54 and up belong to the player inventory and have no action.
        String action = menu.actions.get(event.getRawSlot());
        if (action == null) return;
        menu.queued = true;
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                // The menu and permission are checked again at run time because the view or
                // permissions may have changed since the click.
                if (!player.isOnline() || player.getOpenInventory().getTopInventory().getHolder() != menu
                        || !player.hasPermission("airdrop.achievements")) return;
                if (action.equals("back")) plugin.getExchange().open(player);
                else if (action.equals("weekly")) weekly(player);
                else if (action.startsWith("weekly:")) claimWeekly(player, menu, action.substring(7));
                else if (action.equals("achievements")) plugin.getAchievements().open(player);
                else if (action.equals("forge")) forge(player);
                else if (action.startsWith("preview:")) preview(player, action.substring(8));
                else if (action.equals("spin")) spin(player, menu.tier);
                else if (action.equals("collect")) deliver(player);
                else if (action.startsWith("confirmgear:")) {
                    // substring(12) removes "confirmgear:" and leaves "set:part", which is passed
                    // on unchanged in the craft action.
                    Menu confirm = menu(player, "confirm", action.substring(12), "Confirm Fragment Purchase");
                    button(confirm, 22, Material.LIME_DYE, "&aBuy " + action.substring(12),
                            List.of("&eCost: " + pieceCost() + " fragments"), "craft:" + action.substring(12));
                    player.openInventory(confirm.inv);
                } else if (action.startsWith("craft:")) craft(player, action.substring(6));
                else if (action.equals("recyclepreview")) {
                    player.sendMessage(ChatColor.YELLOW + "Use /adrewards recycle confirm while holding unwanted exclusive armour.");
                    player.closeInventory();
                }
            } catch (Exception e) { fail(player, e); } finally { menu.queued = false; }
        });
    }

    /**
     * Drags are cancelled wholesale because a drag can place items into the menu's slots.
     */
    @EventHandler public void drag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof Menu) event.setCancelled(true);
    }

    /**
     * Collects every receipt still pending for any player, then strips the tag from items whose
     * receipt is no longer pending. E.g. an item tagged r1 keeps its tag while some player's
     * pending.receipt is r1, and loses it once finishDelivery has cleared that entry.
     */
    private void cleanCompletedReceipts(Player player) {
        Set<String> pending = new HashSet<>();
        ConfigurationSection players = ledger.data.getConfigurationSection("players");
        if (players != null) for (String uuid : players.getKeys(false)) {
            String receipt = players.getString(uuid + ".pending.receipt");
            if (receipt != null) pending.add(receipt);
        }
        ItemStack[] contents = player.getInventory().getContents();
        boolean modified = false;
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (item == null || !item.hasItemMeta()) continue;
            ItemMeta meta = item.getItemMeta();
            String receipt = meta.getPersistentDataContainer().get(RECEIPT, PersistentDataType.STRING);
            if (receipt == null || pending.contains(receipt)) continue;
            // The clone gets the edited meta and replaces the slot; items with no receipt or a
            // pending receipt are left alone.
            ItemStack clean = item.clone();
            meta.getPersistentDataContainer().remove(RECEIPT);
            clean.setItemMeta(meta);
            player.getInventory().setItem(slot, clean);
            modified = true;
        }
        // Player data is saved only if at least one tag was removed.
        if (modified) player.saveData();
    }

    /**
     * Cleaning on join removes tags left on items after a delivery finished while the player was
     * away.
     */
    @EventHandler public void join(PlayerJoinEvent event) {
        try { cleanCompletedReceipts(event.getPlayer()); }
        catch (Exception e) { fail(event.getPlayer(), e); }
    }

    /**
     * Logs the full exception and tells the player to stop, since the ledger may hold a partly
     * finished action.
     */
    private void fail(Player player, Exception e) {
        plugin.getLogger().log(Level.SEVERE, "Reward action stopped", e);
        player.sendMessage(ChatColor.RED + "Reward action stopped safely. Ask an admin to check the log; do not repeat purchases.");
    }

    /**
     * Player subcommands are handled before the admin permission check; every path returns true,
     * and exceptions such as a bad number are shown to the sender and logged.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            if (!enabled()) { sender.sendMessage("Reward packs disabled."); return true; }
            // With no arguments a console sender gets no reply.
            if (args.length == 0) { if (sender instanceof Player player) open(player); return true; }
            if (args.length == 1 && args[0].equals("weekly") && sender instanceof Player player) { weekly(player); return true; }
            if (args.length == 2 && args[0].equals("recycle") && args[1].equals("confirm") && sender instanceof Player player) { recycle(player); return true; }
            if (!sender.hasPermission("airdrop.admin")) { sender.sendMessage("No permission."); return true; }
            // Grants a piece as a crafted pending result, so it is delivered as an item even if
            // the player already owns it.
            if (args.length == 4 && args[0].equals("givegear")) {
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null || !List.of("dawnkeeper", "starforged").contains(args[2]) || !PARTS.contains(args[3]))
                    throw new IllegalArgumentException("Use online player, dawnkeeper/starforged, helmet/chestplate/leggings/boots");
                String root = ledger.root(target.getUniqueId());
                if (ledger.data.contains(root + ".pending")) throw new IllegalArgumentException("Player must collect pending reward first");
                // Both the admin and the target must be idle; a busy one gets the "still saving"
                // message.
                if (ready(sender) && ready(target)) {
                    String receipt = UUID.randomUUID().toString();
                    writeFor(target, data -> {
                        data.set(root + ".pending.outcome", "gear:" + args[2] + ":" + args[3]);
                        data.set(root + ".pending.receipt", receipt);
                        data.set(root + ".pending.tier", "legendary");
                        data.set(root + ".pending.crafted", true);
                    }, () -> { deliver(target); sender.sendMessage("Gear delivered or saved in reward inbox."); });
                }
                return true;
            }
            if (args.length == 3 && args[0].equals("fragments")) {
                Player target = Bukkit.getPlayerExact(args[1]); int amount = Integer.parseInt(args[2]);
                // Amounts outside 1–10000 are refused.
                if (target == null || amount < 1 || amount > 10000) throw new IllegalArgumentException("Use online player and 1-10000");
                String path = ledger.root(target.getUniqueId()) + ".fragments";
                if (ready(sender) && ready(target)) writeFor(target, data -> data.set(path, data.getInt(path) + amount), () -> sender.sendMessage("Fragments credited."));
                return true;
            }
            // Read-only: prints the pending outcome, receipt and issued flag, and whether a
            // recycle record is waiting.
            if (args.length == 2 && args[0].equals("review")) {
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) throw new IllegalArgumentException("Player must be online");
                String root = ledger.root(target.getUniqueId());
                sender.sendMessage("Reward: " + ledger.data.getString(root + ".pending.outcome", "none")
                        + " | receipt=" + ledger.data.getString(root + ".pending.receipt", "none")
                        + " | issued=" + ledger.data.getBoolean(root + ".pending.issued")
                        + " | recycle-review=" + ledger.data.contains(root + ".recycle"));
                return true;
            }
            if (args.length == 4 && args[0].equals("give")) {
                Player target = Bukkit.getPlayerExact(args[1]); int amount = Integer.parseInt(args[3]);
                // Amounts outside 1–100 and unknown tiers are refused.
                if (target == null || !TIERS.contains(args[2]) || amount < 1 || amount > 100) throw new IllegalArgumentException("Use online player, valid tier, 1-100");
                String path = ledger.root(target.getUniqueId()) + ".packs." + args[2];
                if (ready(sender) && ready(target)) writeFor(target, data -> data.set(path, data.getInt(path) + amount),
                        () -> sender.sendMessage("Packs credited to reward inbox."));
                return true;
            }
            if (args.length == 2 && args[0].equals("resetachievements") && args[1].equals("confirm")) { reset(sender); return true; }
            sender.sendMessage("/adrewards | weekly | recycle confirm | give <player> <common|rare|epic|legendary> <1-100> | resetachievements confirm");
        } catch (Exception e) {
            sender.sendMessage("Action stopped: " + e.getMessage());
            plugin.getLogger().log(Level.SEVERE, "Reward command stopped", e);
        }
        return true;
    }

    /**
     * Two-phase: a copy of the held item is committed as a recycle record, the item is removed
     * only if the main hand still matches it, and then fragments are credited and the record
     * cleared. A record left behind blocks later recycles until an admin acts.
     */
    private void recycle(Player player) {
        if (!ready(player)) return;
        ItemStack held = player.getInventory().getItemInMainHand();
        // An empty hand has no meta and is ignored without a message.
        if (!held.hasItemMeta()) return;
        String set = held.getItemMeta().getPersistentDataContainer().get(new NamespacedKey("airdrops", "masterwork_set"), PersistentDataType.STRING);
        // A missing tag fails the contains check, so set.equals is not reached with null; the
        // material must also match the set, diamond for dawnkeeper and netherite for starforged.
        if (!List.of("dawnkeeper", "starforged").contains(set == null ? "" : set)
                || !held.getType().name().startsWith(set.equals("dawnkeeper") ? "DIAMOND_" : "NETHERITE_")) {
            player.sendMessage(ChatColor.RED + "Hold a new exclusive armour piece."); return;
        }
        String root = ledger.root(player.getUniqueId());
        if (ledger.data.contains(root + ".recycle")) {
            player.sendMessage(ChatColor.RED + "An earlier recycle needs admin review; nothing consumed."); return;
        }
        ItemStack target = held.clone();
        int fragments = duplicateFragments();
        String now = Instant.now().toString();
        writeFor(player, data -> {
            data.set(root + ".recycle.item", target);
            data.set(root + ".recycle.time", now);
        }, () -> {
            // Comparing with the saved copy makes sure the exact item still in hand is the one
            // consumed.
            if (!player.isOnline() || !target.equals(player.getInventory().getItemInMainHand())) {
                writeFor(player, data -> data.set(root + ".recycle", null), () -> {
                    if (player.isOnline()) player.sendMessage(ChatColor.YELLOW + "Held item changed; recycle cancelled without consuming anything.");
                }); return;
            }
            // The item is removed and the player file saved before fragments are credited.
            player.getInventory().setItemInMainHand(null);
            player.saveData();
            writeFor(player, data -> {
                data.set(root + ".fragments", data.getInt(root + ".fragments") + fragments);
                data.set(root + ".recycle", null);
            }, () -> { if (player.isOnline()) player.sendMessage(ChatColor.LIGHT_PURPLE + "Recycled for " + fragments + " fragments."); });
        });
    }

    /**
     * Saves achievements, commits an empty mutation to wait for earlier writes, backs up the
     * ledger, removes achievement_ claims from every player, and only then resets achievement
     * progress, so the backup is taken before anything is deleted.
     */
    private void reset(CommandSender sender) throws Exception {
        if (!ready(sender)) return;
        plugin.getAchievements().save();
        ledger.commitAsync(data -> {}, () -> {
            try {
                Path backup = plugin.getDataFolder().toPath().resolve("backups/achievement-reset-" + System.currentTimeMillis());
                ledger.backupAsync(backup, () -> ledger.commitAsync(data -> {
                    ConfigurationSection players = data.getConfigurationSection("players");
                    if (players != null) for (String uuid : players.getKeys(false)) {
                            ConfigurationSection claims = data.getConfigurationSection("players." + uuid + ".claims");
                            // Keys are copied first because the section is changed while it is
                            // iterated.
                            if (claims != null) for (String claim : new ArrayList<>(claims.getKeys(false)))
                                if (claim.startsWith("achievement_")) claims.set(claim, null); }
                }, () -> { plugin.getAchievements().resetAll(); sender.sendMessage("Achievement progress and new achievement claims reset; backup created. Inventories, bank, salvage, packs and weeklies kept."); }, e -> commandFailure(sender, e)), e -> commandFailure(sender, e));
            } catch (Exception e) { commandFailure(sender, e); }
        }, e -> commandFailure(sender, e));
    }

    private void commandFailure(CommandSender sender, Exception e) {
        sender.sendMessage("Action stopped: " + e.getMessage());
        plugin.getLogger().log(Level.SEVERE, "Reward command stopped", e);
    }

    /**
     * Non-admins are offered only weekly, recycle and recycle's confirm; player names are those
     * online at the time of the request.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> choices = List.of(); boolean admin = sender.hasPermission("airdrop.admin");
        if (args.length == 1) choices = admin ? List.of("weekly", "give", "givegear", "fragments", "review", "resetachievements", "recycle") : List.of("weekly", "recycle");
        else if (admin && args.length == 2 && List.of("give", "givegear", "fragments", "review").contains(args[0])) choices = Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
        else if (admin && args.length == 3 && args[0].equals("give")) choices = TIERS;
        else if (admin && args.length == 3 && args[0].equals("givegear")) choices = List.of("dawnkeeper", "starforged");
        else if (admin && args.length == 4 && args[0].equals("givegear")) choices = PARTS;
        else if (args.length == 2 && (args[0].equals("recycle") || admin && args[0].equals("resetachievements"))) choices = List.of("confirm");
        // Suggestions are filtered by prefix against the last argument being typed.
        String typed = args.length == 0 ? "" : args[args.length - 1];
        return choices.stream().filter(choice -> choice.startsWith(typed)).toList();
    }

    /**
     * Closes only inventories held by a Menu, so other open inventories are left alone.
     */
    public void close() {
        ledger.saveAsync(e -> plugin.getLogger().log(Level.SEVERE, "Reward journal save stopped", e));
        for (Player player : Bukkit.getOnlinePlayers()) if (player.getOpenInventory().getTopInventory().getHolder() instanceof Menu) player.closeInventory();
    }

    /** Saves the journal, closes open reward menus and shuts the ledger down. */
    public void shutdown() {
        close();
        try {
            // A false return is reported as still blocked; the saved rewards stay on disk for the
            // next start.
            if (!ledger.shutdown()) plugin.getLogger().severe("Reward journal disk operation is still blocked at shutdown; saved rewards are retained. Wait for this server process to exit before restarting.");
        } catch (Exception e) { plugin.getLogger().log(Level.SEVERE, "Final reward journal save stopped", e); }
    }
}
