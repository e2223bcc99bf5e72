/*
 * Runs a chest-menu exchange where players spend tagged currency items and landmark ingredient
 * items on wallet money, item bundles, armour, or an item supplied by another plugin; it also
 * rolls currency drops for airdrop encounters. The constructor loads offers from three YAML
 * sources in a fixed order: the base exchange file, the expansion file and the ingredient config.
 * Ids already claimed by an earlier source are stripped from the later ones. Every screen is a
 * 54-slot inventory whose holder is a Menu recording its mode, page and context, and the click
 * handler defers each click to the next tick and dispatches on that mode. Purchases go through
 * buy, which checks everything first, computes the new inventory, journals the start in the
 * history, swaps the inventory and then closes the record as COMPLETED, FAILED or REVIEW. A reload
 * builds a second instance with prepareReload and copies its offer state in with applyReload.
 */
package com.Cydetec.airdrop;

import com.Cydetec.airdrop.eclipse.EclipseModule;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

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
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Exchange shop that trades airdrop currencies and landmark salvage for rewards. */
public final class AirdropExchange
        implements Listener, CommandExecutor, TabCompleter {
    private final AirdropPlugin plugin;
    /**
     * Set only on instances built by prepareReload, so items made while loading offers use the
     * incoming visual upgrade; when null, visuals() falls back to the plugin's current one.
     */
    private VisualUpgrade reloadVisuals;
    private VisualUpgrade visuals() {
        return reloadVisuals == null
            ? plugin.getVisualUpgrade()
            : reloadVisuals;
    }
    /**
     * Persistent-data key under which token() stores a currency id and from which currency() reads
     * it back; a matching display name alone is never treated as currency.
     */
    private final NamespacedKey key;
    private YamlConfiguration config;
    private final ExchangeEconomy economy;
    private final ExchangeHistory history;
    private LandmarkIngredients ingredients;
    /**
     * Players with a buy in progress; buy adds the UUID before doing anything and removes it in
     * its finally block, so a second buy for the same player while one runs returns at once.
     */
    private final Set<UUID> purchasing = new HashSet<>();
    /**
     * Offers in load order (base file, expansion, ingredient config); browse pages and rotation
     * groups follow this order.
     */
    private final List<Offer> offers = new ArrayList<>();
    /**
     * Offer id to "permanent", "daily" or "weekly", validated in loadOffers and read by active and
     * schedule; ids missing here count as permanent.
     */
    private final Map<String, String> rotations = new HashMap<>();
    /**
     * Defaults used when the expansion file is disabled; otherwise they are read from it and
     * clamped to 0..28.
     */
    private int dailyCount = 3, weeklyCount = 2;

    /**
     * Order matters: rollDrop walks this list reversed, and tradeIds and the wallet panel list the
     * tokens in this order.
     */
    private static final List<String> TOKENS =
            List.of("salvage", "charged_shard", "ancient_core");

    /**
     * One exchange trade; costs maps a trade id to a whole amount from 1 to 2304. loadOffers only
     * builds an Offer when exactly one of money, creator and items is set.
     */
    private record Offer(String id, String name, Material icon,
            Map<String, Integer> costs,
            double money, String creator,
            List<ItemStack> items,
            List<String> description) {}

    /**
     * Holder that marks an inventory as an exchange screen. Mode picks the click branch, queued
     * blocks overlapping clicks until the deferred task ends, consumed stops a second confirm on
     * the same preview, and opened is the start of the 60-second confirm window.
     */
    private static final class Menu implements InventoryHolder {
        final UUID owner;
        final int page;
        boolean queued, consumed;
        Inventory inventory;
        boolean all;
        String group = "";
        int returnPage;
        List<Offer> entries = List.of();
        String mode = "catalog";
        Offer offer;
        UUID historyOwner;
        long opened = System.currentTimeMillis();
        Menu(UUID owner, int page) {
            this.owner = owner;
            this.page = page;
        }
        public Inventory getInventory() {
            return inventory;
        }
    }
    /**
     * First load: no previous instance, so a new economy connection and history journal are
     * created.
     */
    public AirdropExchange(AirdropPlugin plugin) {
        this(plugin, null, null);
    }
    /**
     * When previous is non-null, its economy connection and history journal are reused, so a
     * reload neither reconnects nor opens a second journal.
     */
    private AirdropExchange(AirdropPlugin plugin,
            AirdropExchange previous, VisualUpgrade visuals) {
        this.reloadVisuals = visuals;
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin,
                "exchange_currency");
        // Copies the bundled default into place on first run, before reading it.
        File file = ContentFiles.file(plugin,
                "exchange.yml");
        if (!file.exists())
            plugin.saveResource("exchange.yml", false);
        this.config = ContentFiles.read(plugin, file);
        this.economy = previous == null
                ? ExchangeEconomy.connect(plugin)
                : previous.economy;
        this.history = previous == null
                ? new ExchangeHistory(
                ContentFiles.path(plugin, "exchange-history"))
                : previous.history;
        this.ingredients = new LandmarkIngredients(plugin);
        // Base offers load first, so they take precedence over any duplicate id in the later
        // sources.
        loadOffers(config.getConfigurationSection("offers"));
        File expansionFile = ContentFiles.file(plugin,
                "exchange-expansion.yml");
        if (!expansionFile.exists())
            plugin.saveResource("exchange-expansion.yml", false);
        YamlConfiguration expansion =
                ContentFiles.read(plugin, expansionFile);
        // The expansion file can override the rotation sizes and add offers; when disabled, both
        // counts keep their defaults of 3 and 2.
        if (expansion.getBoolean("enabled", true)) {
            dailyCount = Math.clamp(
                    expansion.getInt("rotation.daily-count", 3), 0, 28);
            weeklyCount = Math.clamp(
                    expansion.getInt("rotation.weekly-count", 2), 0, 28);
            ConfigurationSection workshopOffers =
                    expansion.getConfigurationSection("offers");
            // Every key in the base offers section, valid or not, is removed from the in-memory
            // expansion section. This means an expansion offer can never replace a base offer with
            // the same id.
            if (workshopOffers != null) {
                ConfigurationSection baseOffers =
                        config.getConfigurationSection("offers");
                if (baseOffers != null)
                    for (String baseId : baseOffers.getKeys(false))
                        workshopOffers.set(baseId, null);
            }
            loadOffers(workshopOffers);
        }
        // Ingredient-config offers are loaded last. Any id that is already loaded, or that appears
        // in the base or expansion offers section, is removed first. This applies even when the
        // expansion file is disabled.
        if (ingredients.config.getBoolean("enabled", true)) {
            ConfigurationSection handCrafted =
                    ingredients.config.getConfigurationSection("offers");
            if (handCrafted != null) {
                for (Offer offer : offers)
                    handCrafted.set(offer.id(), null);
            }
            if (handCrafted != null) {
                for (YamlConfiguration source :
                        List.of(config, expansion)) {
                    ConfigurationSection section =
                            source.getConfigurationSection("offers");
                    if (section != null) {
                        for (String id : section.getKeys(false))
                            handCrafted.set(id, null);
                    }
                }
            }
            loadOffers(handCrafted);
        }
    }

    /**
     * Builds a complete replacement from the files on disk without touching this instance;
     * per-offer errors only produce warnings, and nothing changes here until applyReload.
     */
    public AirdropExchange prepareReload(VisualUpgrade visuals) {
        return new AirdropExchange(plugin, this, visuals);
    }

    /**
     * Copies the reloaded content into this live instance, so the registered listener and command
     * executor keep working. Economy, history, the purchasing set and reloadVisuals stay as they
     * were.
     */
    public void applyReload(AirdropExchange loaded) {
        this.config = loaded.config;
        this.ingredients = loaded.ingredients;
        this.dailyCount = loaded.dailyCount;
        this.weeklyCount = loaded.weeklyCount;
        offers.clear();
        offers.addAll(loaded.offers);
        rotations.clear();
        rotations.putAll(loaded.rotations);
    }

    public void tagIngredient(ItemStack item, String id) {
        if (ingredients != null) ingredients.tag(item, id);
    }

    /**
     * && binds tighter than ||, so this is true for a built-in token, or for a known ingredient
     * when ingredients is set.
     */
    private boolean tradeId(String id) {
        return TOKENS.contains(id)
                || ingredients != null
                && ingredients.contains(id);
    }

    /**
     * Tokens first, then ingredient ids; this order drives the salvage pages and the third
     * tab-completion argument.
     */
    private List<String> tradeIds() {
        List<String> result = new ArrayList<>(TOKENS);
        if (ingredients != null)
            result.addAll(ingredients.ids());
        return result;
    }

    /**
     * Each child key is one offer. Any RuntimeException while building it, including a bad
     * material name, a malformed number or a missing ":" in an item entry, logs a warning and
     * skips only that offer.
     */
    private void loadOffers(ConfigurationSection root) {
        if (root == null) return;
        for (String id : root.getKeys(false)) {
            try {
                ConfigurationSection offer =
                        root.getConfigurationSection(id);
                // Non-section entries and offers with enabled: false are skipped without a
                // warning.
                if (offer == null
                        || !offer.getBoolean("enabled", true))
                    continue;
                ConfigurationSection cost =
                        offer.getConfigurationSection("cost");
                if (cost == null)
                    throw new IllegalArgumentException("Missing price");
                Map<String, Integer> costs = new LinkedHashMap<>();
                // Each cost must be a whole number. For example, 2.5 gives doubleValue 2.5 and
                // intValue 2, so it is rejected, and a quoted "3" is not a Number, so it is
                // rejected too.
                for (String token : cost.getKeys(false)) {
                    if (!(cost.get(token) instanceof Number number)
                            || number.doubleValue()
                            != number.intValue())
                        throw new IllegalArgumentException("Price must be a whole number");
                    int amount = cost.getInt(token);
                    // The key must be a built-in token or a known ingredient, and the amount must
                    // be from 1 to 2304.
                    if (!tradeId(token) || amount < 1 || amount > 2304)
                        throw new IllegalArgumentException("Invalid price");
                    costs.put(token, amount);
                }
                // Guards a present but empty cost section, which would otherwise make a free
                // offer.
                if (costs.isEmpty())
                    throw new IllegalArgumentException("Empty price");
                double money = offer.getDouble("money", 0D);
                String creator = offer.getString("creator-item");
                List<ItemStack> items = new ArrayList<>();
                ConfigurationSection salvageRewards =
                        offer.getConfigurationSection("ingredient-rewards");
                // Ingredient rewards are built now, with the reload-aware visuals, and stored as
                // ready ItemStacks.
                if (salvageRewards != null)
                    for (String salvage : salvageRewards.getKeys(false)) {
                        if (ingredients == null
                                || !ingredients.contains(salvage))
                            throw new IllegalArgumentException("Unknown ingredient reward");
                        items.add(ingredients.create(salvage,
                                salvageRewards.getInt(salvage), visuals()));
                    }
                // Entries use MATERIAL:amount, e.g. "DIAMOND:3" gives three diamonds. The material
                // must match the enum name exactly, and parts after a second ":" are ignored.
                for (String raw : offer.getStringList("items")) {
                    String[] parts = raw.split(":");
                    Material material = Material.valueOf(parts[0]);
                    int amount = Integer.parseInt(parts[1]);
                    // Air and non-item materials are rejected, as are amounts outside 1..64, so
                    // each entry fits in a single stack.
                    if (material.isAir()
                            || !material.isItem()
                            || amount < 1 || amount > 64)
                        throw new IllegalArgumentException("Invalid bundle item");
                    ItemStack item = new ItemStack(material, amount);
                    if (visuals() != null)
                        visuals().apply(item, "supply/"
                                + material.name().toLowerCase(
                                        Locale.ROOT));
                    items.add(item);
                }
                ConfigurationSection gear =
                        offer.getConfigurationSection("equipment");
                // Each child of equipment is one armour piece, and its key becomes the default
                // display name and part of the visual key.
                if (gear != null)
                    for (String piece : gear.getKeys(false)) {
                        ConfigurationSection spec =
                                gear.getConfigurationSection(piece);
                        if (spec == null)
                            throw new IllegalArgumentException("Bad equipment definition");
                        Material material = Material.valueOf(
                                spec.getString("material", "AIR"));
                        // String.matches needs the whole name to match: IRON_HELMET passes, while
                        // TURTLE_HELMET and ELYTRA fail, as does the AIR default used when
                        // material is missing.
                        if (!material.name().matches(
                                "(LEATHER|CHAINMAIL|IRON|GOLDEN|DIAMOND|NETHERITE)"
                                + "_(HELMET|CHESTPLATE|LEGGINGS|BOOTS)"))
                            throw new IllegalArgumentException("Expected armour material");
                        ItemStack item = icon(material,
                                spec.getString("name", piece),
                                spec.getStringList("lore"));
                        ConfigurationSection enchants =
                                spec.getConfigurationSection(
                                "enchantments");
                        if (enchants != null)
                            for (String enchant
                                    : enchants.getKeys(false)) {
                                // Keys are looked up in the minecraft namespace, e.g.
                                // "protection". An unknown key, a level outside 1..max or an
                                // enchantment that cannot go on this piece rejects the whole
                                // offer.
                                Enchantment enchantment = org.bukkit.Registry
                                        .ENCHANTMENT
                                        .get(NamespacedKey.minecraft(
                                                enchant));
                                int level = enchants.getInt(enchant);
                                if (enchantment == null || level < 1
                                        || level > enchantment
                                        .getMaxLevel()
                                        || !enchantment
                                        .canEnchantItem(item))
                                    throw new IllegalArgumentException(
                                        "Invalid armour enchantment: "
                                                    + enchant);
                                item.addEnchantment(enchantment, level);
                            }
                        // Tags the piece with a set id for the masterwork set handling.
                        if (spec.contains("set-id"))
                            MasterworkSets.tag(item,
                                    spec.getString("set-id"));
                        if (visuals() != null)
                            visuals().apply(item,
                                    "shop/" + id + "/" + piece);
                        items.add(item);
                    }
                String rotation = offer.getString("rotation", "permanent");
                if (!List.of("permanent", "daily", "weekly")
                        .contains(rotation))
                    throw new IllegalArgumentException("Unknown rotation");
                // Exactly one reward kind must be present. For example, money 50 plus items counts
                // 2 and is rejected, and no reward counts 0 and is rejected. NaN or negative money
                // counts as one kind but then fails the finite and sign checks.
                if ((money != 0 ? 1 : 0)
                        + (creator != null ? 1 : 0)
                        + (!items.isEmpty() ? 1 : 0) != 1
                        || !Double.isFinite(money)
                        || money < 0
                        || money > 100_000)
                    throw new IllegalArgumentException("Use one valid reward type");
                // A missing icon defaults to CHEST; air and non-item materials would not show in a
                // menu and are rejected.
                Material icon = Material.valueOf(
                        offer.getString("icon", "CHEST"));
                if (icon.isAir() || !icon.isItem())
                    throw new IllegalArgumentException("Icon must be a visible inventory item");
                // The rotation is recorded only after every check has passed, so a rejected offer
                // leaves no entry in rotations.
                rotations.put(id, rotation);
                // Map.copyOf does not keep the LinkedHashMap order, so cost iteration order in
                // lore is unspecified; ingredientMenu sorts its own copy by id.
                offers.add(new Offer(id,
                        offer.getString("name", id), icon,
                        Map.copyOf(costs), money, creator,
                        List.copyOf(items),
                        offer.getStringList("description")));
            } catch (RuntimeException failure) {
                ReloadInputs.warning(plugin,
                        "Exchange offer " + id + " invalid: "
                                + failure.getMessage());
            }
        }
    }
    /**
     * Ingredient ids are delegated to the ingredient config with the plugin's current visual
     * upgrade. Built-in tokens are limited to one stack of 1..64, so the give command splits
     * larger amounts. Anything else throws IllegalArgumentException.
     */
    public ItemStack token(String id, int amount) {
        if (ingredients != null && ingredients.contains(id))
            return ingredients.create(id, amount,
                    plugin.getVisualUpgrade());
        if (TOKENS.contains(id) && amount >= 1 && amount <= 64) {
            // The default branch covers "salvage", the only other entry in TOKENS.
            Material material = switch (id) {
                case "charged_shard" ->
                        Material.PRISMARINE_CRYSTALS;
                case "ancient_core" -> Material.ECHO_SHARD;
                default -> Material.COPPER_INGOT;
            };
            ItemStack item = icon(material,
                    "&6" + name(id),
                    List.of("&7Airdrop Exchange currency",
                            "&7Trade through /adexchange",
                            "&8Keep this item to pay for rewards."));
            // The persistent tag is what currency() recognises; the name and lore are display
            // only.
            ItemMeta meta = item.getItemMeta();
            meta.getPersistentDataContainer()
                    .set(key, PersistentDataType.STRING, id);
            item.setItemMeta(meta);
            item.setAmount(amount);
            if (plugin.getVisualUpgrade() != null)
                plugin.getVisualUpgrade().apply(item,
                        "currency/" + id);
            return item;
        }
        throw new IllegalArgumentException("Invalid token");
    }
    /**
     * Identifies the trade id of a stack. A tag holding a built-in token wins; otherwise the
     * ingredient config gets a chance to identify it. Null, meta-less and unrecognised stacks give
     * null. ExchangeWallet.prepare uses this as its classifier.
     */
    String currency(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return null;
        String token = item.getItemMeta()
                .getPersistentDataContainer()
                .get(key, PersistentDataType.STRING);
        // A null tag is swapped for "" because contains(null) on a List.of list throws
        // NullPointerException.
        return TOKENS.contains(token == null ? "" : token)
                ? token
                : ingredients == null
                ? null
                : ingredients.identify(item);
    }
    private String name(String id) {
        if (ingredients != null
                && ingredients.contains(id))
            return ingredients.name(id);
        return switch (id) {
            case "charged_shard" -> "Charged Shard";
            case "ancient_core" -> "Ancient Core";
            default -> "Salvage";
        };
    }
    /**
     * Reads the per-encounter drop cap, defaulting to 6 and clamped into 0..64; e.g. 100 becomes
     * 64 and -3 becomes 0.
     */
    public int dropLimit() {
        return Math.max(0, Math.min(64,
                config.getInt("drops.max-per-encounter", 6)));
    }
    /**
     * Returns at most one currency item of amount 1, or null when drops are off or the bundle has
     * no chance section. The bundle name is lowercased to form the config path.
     */
    public ItemStack rollDrop(String bundle) {
        if (!config.getBoolean("enabled", true)
                || !config.getBoolean("drops.enabled", true))
            return null;
        ConfigurationSection chances =
                config.getConfigurationSection(
                "drops.chances."
                        + bundle.toLowerCase(Locale.ROOT));
        if (chances == null)
            return null;
        // One roll in [0,1) is spent down the chances in reversed order: ancient_core, then
        // charged_shard, then salvage. With chances 0.05, 0.2 and 0.5 and a roll of 0.18, the
        // result is 0.13, then -0.07, so a charged shard drops. A roll of 0.8 ends at 0.05, so
        // nothing drops.
        double roll = ThreadLocalRandom.current()
                .nextDouble();
        List<String> ordered = new ArrayList<>(TOKENS).reversed();
        for (String token : ordered) {
            double chance = chances.getDouble(token, 0D);
            // Non-finite chances are skipped, and the rest are clamped to 0..1; if the clamped
            // chances add up to 1 or more, a drop is certain.
            if (!Double.isFinite(chance)) continue;
            roll -= Math.max(0, Math.min(1, chance));
            if (roll < 0) return token(token, 1);
        }
        return null;
    }
    public void open(Player player) {
        home(player, "home");
    }

    /**
     * Requires the eclipse module to exist and be enabled, and the player to have airdrop.eclipse.
     * An IllegalArgumentException from opening it is shown to the player as a red message.
     */
    private void openEclipse(Player player) {
        EclipseModule eclipse = plugin.getEclipse();
        if (eclipse == null || !eclipse.enabled()
                || !player.hasPermission("airdrop.eclipse")) {
            player.sendMessage(ChatColor.RED + "Eclipse is unavailable.");
            return;
        }
        try {
            eclipse.open(player);
        } catch (IllegalArgumentException exception) {
            player.sendMessage(ChatColor.RED + exception.getMessage());
        }
    }

    /**
     * Picks the shop section for an offer: the highest rarity among its ingredient costs, or
     * "currency" if none. For example, salvage plus a rare and an epic ingredient gives "epic".
     * Unknown rarity strings have index -1 and never win, so each offer lands in exactly one of
     * five sections.
     */
    private String section(Offer offer) {
        String result = "currency";
        int order = -1;
        List<String> rarities =
                List.of("common", "rare", "epic", "legendary");
        for (String token : offer.costs().keySet()) {
            if (!ingredients.contains(token)) continue;
            String rarity = ingredients.config.getString(
                    "ingredients." + token + ".rarity", "common");
            int value = rarities.indexOf(rarity);
            if (value > order) {
                order = value;
                result = rarity;
            }
        }
        return result;
    }

    /**
     * Draws either the home screen or, for any other section value, the rarity chooser. The slots
     * used here are the ones the "home" and "rarities" branches of click expect.
     */
    private void home(Player player, String section) {
        if (!config.getBoolean("enabled", true)
                || !player.hasPermission("airdrop.exchange")) {
            player.sendMessage(ChatColor.RED + "Exchange unavailable.");
            return;
        }
        Menu menu = new Menu(player.getUniqueId(), 0);
        menu.mode = section;
        menu.inventory = Bukkit.createInventory(menu, 54,
                section.equals("rarities")
                        ? "Landmark Salvage by Rarity"
                        : "Airdrop Exchange");
        if (section.equals("home")) {
            menu.inventory.setItem(11, icon(Material.EMERALD,
                    "&aCurrency Shop", List.of("&7Uses Salvage, Charged Shards and Ancient Cores",
                            "&7No landmark ingredients in this section")));
            // The salvage button is only placed when ingredients exist; click ignores empty slots,
            // so a hidden button cannot be triggered.
            if (!ingredients.ids().isEmpty())
                menu.inventory.setItem(13, icon(Material.CRAFTING_TABLE,
                        "&bLandmark Salvage",
                        List.of("&7Choose Common, Rare, Epic or Legendary",
                                "&7All recipes needing landmark ingredients live here",
                                "&7Mixed-rarity recipes use their highest rarity")));
            if (plugin.getRewardPacks().enabled())
                menu.inventory.setItem(15, icon(Material.ENDER_CHEST,
                        "&6Reward Packs",
                        List.of("&7Earned packs, exact odds and exclusive armour")));
            if (plugin.getRewardPacks().enabled())
                menu.inventory.setItem(29, icon(Material.CLOCK,
                        "&eWeekly Challenges",
                        List.of("&7Harder objectives for earned reward packs")));
            menu.inventory.setItem(31, icon(Material.CHEST,
                    "&eMy Salvage", List.of("&7Your carried ingredients and where to spend them")));
            menu.inventory.setItem(33, icon(Material.BOOK,
                    "&eHow It Works", List.of(
                            "&f1. Fight airdrop encounters for currencies",
                            "&f2. Find landmark salvage in landmark loot",
                            "&f3. Choose a shop section and preview a trade",
                            "&f4. Costs show required, held and missing items",
                            "&f5. Confirm to buy; browsing never spends items",
                            "&f6. Claim achievement packs in Achievements")));
            // Slot 22 is only filled when the eclipse module is enabled; openEclipse rechecks this
            // and the permission on click.
            if (plugin.getEclipse() != null
                    && plugin.getEclipse().enabled())
                menu.inventory.setItem(22, icon(
                        Material.PRISMARINE_CRYSTALS,
                        "&5Eclipse Night Market",
                        List.of("&7Night-event currency and exclusive gear")));
            menu.inventory.setItem(48, icon(Material.BOOK,
                    "&eAchievements", List.of("&7Browse and claim 48 achievement rewards")));
        } else {
            int slot = 0;
            // Rarity buttons land on slots 11, 13, 15 and 17, and click maps them back with (slot
            // - 11) / 2.
            for (String rarity : List.of("common", "rare", "epic", "legendary")) {
                menu.inventory.setItem(11 + slot++ * 2, icon(Material.CRAFTING_TABLE,
                        "&6" + rarity, List.of("&7Themed recipes and this rarity's armour",
                                "&7Click to browse costs and rewards")));
            }
            menu.inventory.setItem(48, icon(Material.ARROW, "&eBack", List.of()));
        }
        menu.inventory.setItem(50, icon(Material.BARRIER, "&cClose", List.of()));
        player.openInventory(menu.inventory);
    }

    /**
     * Lists every trade id with the amount the player carries, 28 per page. The last page index is
     * (n - 1) / 28, so 30 ids give pages 0 and 1, and an empty list still gives page 0.
     */
    private void salvage(Player player, int page) {
        List<String> ids = tradeIds();
        int max = Math.max(0, (ids.size() - 1) / 28);
        // Clamping makes Previous on the first page and Next on the last page redraw the same page
        // instead of failing.
        int clamped = Math.clamp(page, 0, max);
        Menu menu = new Menu(player.getUniqueId(), clamped);
        menu.mode = "salvage";
        menu.inventory = Bukkit.createInventory(menu, 54,
                "My Salvage " + (clamped + 1));
        for (int slot = 0; slot < 28
                && clamped * 28 + slot < ids.size(); slot++) {
            String id = ids.get(clamped * 28 + slot);
            int held = 0;
            // Only storage contents are counted, matching what buy can spend. Empty slots yield a
            // null currency and never match.
            for (ItemStack stack
                    : player.getInventory().getStorageContents())
                if (id.equals(currency(stack)))
                    held += stack.getAmount();
            String section = ingredients.contains(id)
                    ? ingredients.config.getString(
                    "ingredients." + id + ".rarity", "common")
                    : "currency";
            // Maps 0..27 onto rows 1-4 and columns 1-7: slot 0 goes to 10, slot 7 to 19, and slot
            // 27 to 43, leaving the border free for buttons.
            menu.inventory.setItem(10 + slot / 7 * 9 + slot % 7,
                    icon(Material.PAPER, "&e" + name(id),
                            List.of("&fCarrying: " + held,
                                    "&7Spend in: " + section
                                    + " section",
                                    "&7Only carried items count towards purchases")));
        }
        menu.inventory.setItem(45, icon(Material.ARROW, "&ePrevious", List.of()));
        menu.inventory.setItem(53, icon(Material.ARROW, "&eNext", List.of()));
        menu.inventory.setItem(48, icon(Material.ARROW, "&eBack", List.of()));
        player.openInventory(menu.inventory);
    }

    /**
     * Permanent offers are always active. For a rotating offer, the group is every offer with the
     * same rotation, in load order, and ExchangeRotation.select picks dailyCount or weeklyCount
     * ids for the current period. This is evaluated on every call, so the shop changes at period
     * boundaries without a reload.
     */
    private boolean active(Offer offer) {
        String rotation = rotations.getOrDefault(offer.id(), "permanent");
        if (rotation.equals("permanent")) return true;
        List<String> group = offers.stream()
                .filter(candidate -> rotation.equals(
                        rotations.get(candidate.id())))
                .map(Offer::id)
                .toList();
        int count = rotation.equals("daily") ? dailyCount : weeklyCount;
        return ExchangeRotation.select(group, count,
                ExchangeRotation.period(rotation, Instant.now()))
                .contains(offer.id());
    }

    /**
     * Builds the lore line showing whether a rotating offer is active now and when its rotation
     * next changes.
     */
    private String schedule(Offer offer) {
        String rotation = rotations.getOrDefault(offer.id(), "permanent");
        if (rotation.equals("permanent")) return "&7Always available";
        return (active(offer) ? "&aActive " : "&cNot active: ") + rotation
                + " offer; next rotation "
                + ExchangeRotation.next(rotation, Instant.now());
    }

    private void open(Player player, int page) {
        open(player, page, false);
    }

    private void open(Player player, int page, boolean all) {
        open(player, page, all, "currency");
    }

    private static String recipeGroup(String id) {
        if (id.startsWith("masterwork_")) return "masterwork";
        for (String rarity : List.of("common", "rare", "epic", "legendary"))
            if (id.startsWith("landmark_" + rarity + "_"))
                return rarity;
        return "";
    }

    /**
     * Browse screen for one section. With all set, inactive rotating offers are listed too, for
     * inspection. The filtered list is stored on the menu, so a click resolves against exactly
     * what was drawn even if a rotation changes in between.
     */
    private void open(Player player, int page, boolean all, String group) {
        if (!config.getBoolean("enabled", true)
                || !player.hasPermission("airdrop.exchange")) {
            player.sendMessage(ChatColor.RED + "Airdrop Exchange is unavailable.");
            return;
        }
        List<Offer> visible = offers.stream()
                .filter(offer -> all || active(offer))
                .filter(offer -> group.equals(section(offer)))
                .toList();
        // Rounds up to whole pages of 28 with a minimum of one: 0 offers give 1 page, 28 give 1,
        // and 29 give 2.
        int maxPage = Math.max(1, (visible.size() + 27) / 28);
        int clamped = Math.clamp(page, 0, maxPage - 1);
        Menu menu = new Menu(player.getUniqueId(), clamped);
        menu.all = all;
        menu.group = group;
        menu.entries = visible;
        Inventory inventory = Bukkit.createInventory(menu, 54,
                (group.equals("currency")
                        ? "Currency Shop "
                        : group + " Salvage ")
                        + (clamped + 1) + "/" + maxPage);
        menu.inventory = inventory;
        // Glass panes fill the whole screen first; clicks on them fall through to the grid check
        // in click and hit no entry.
        for (int slot = 0; slot < 54; slot++)
            inventory.setItem(slot, icon(Material.GRAY_STAINED_GLASS_PANE,
                    " ", List.of()));
        for (int slot = 0; slot < 28
                && clamped * 28 + slot < visible.size(); slot++) {
            Offer offer = visible.get(clamped * 28 + slot);
            List<String> lore = new ArrayList<>(offer.description());
            lore.add(schedule(offer));
            if (offer.money() > 0)
                lore.add("&fWallet money: " + offer.money());
            for (ItemStack reward : offer.items())
                lore.add("&f" + reward.getAmount() + " x "
                        + reward.getType().name()
                        .toLowerCase(Locale.ROOT)
                        .replace('_', ' '));
            // At most four cost lines, with a pointer to the full ingredient list when there are
            // more.
            lore.addAll(compactPrice(player, offer));
            if (!available(offer))
                lore.add("&cRequired reward provider unavailable");
            else lore.add(active(offer)
                    ? "&aClick to preview and confirm"
                    : "&eClick to inspect this future offer");
            inventory.setItem(10 + slot / 7 * 9 + slot % 7,
                    icon(offer.icon(), "&6" + offer.name(), lore));
        }
        // The wallet panel counts only the built-in tokens, not landmark ingredients.
        List<String> wallet = new ArrayList<>();
        for (String token : TOKENS) {
            int held = 0;
            for (ItemStack stack : player.getInventory().getStorageContents())
                if (token.equals(currency(stack)))
                    held += stack.getAmount();
            wallet.add("&e" + name(token) + ": " + held);
        }
        inventory.setItem(4, icon(Material.CHEST, "&6Your trade items", wallet));
        inventory.setItem(45, icon(Material.ARROW, "&ePrevious", List.of()));
        inventory.setItem(53, icon(Material.ARROW, "&eNext", List.of()));
        inventory.setItem(46, icon(Material.COMPASS,
                all ? "&eShow available offers" : "&eTradables Catalogue",
                List.of("&7Browse every reward, including future rotations.")));
        inventory.setItem(47, icon(Material.GOLD_INGOT, "&eSimpleBank",
                List.of("&7Open your bank; exchange money pays your wallet.")));
        inventory.setItem(48, icon(Material.ARROW, "&eShop sections", List.of()));
        inventory.setItem(49, icon(Material.WRITABLE_BOOK, "&ePurchase history",
                List.of("&7Your latest 200 transactions.")));
        inventory.setItem(50, icon(Material.BARRIER, "&cClose", List.of()));
        inventory.setItem(51, icon(Material.CRAFTING_TABLE, "&b" + group + " trades",
                List.of("&7Every trade appears in one section only",
                        "&7Back returns to shop sections")));
        player.openInventory(inventory);
    }

    /**
     * Asks the creator plugin, looked up by name, for one item with the given id through a
     * reflective createItem(String, int) call. A disabled or missing plugin, a non-ItemStack or
     * air result, or any reflective or runtime failure gives null. The result is a clone with
     * visuals applied.
     */
    private ItemStack creatorItem(String id) {
        Plugin creator = plugin.getServer().getPluginManager()
                .getPlugin("CreatorRuntime");
        if (creator == null || !creator.isEnabled()) return null;
        try {
            Object value = creator.getClass()
                    .getMethod("createItem", String.class, int.class)
                    .invoke(creator, id, 1);
            if (!(value instanceof ItemStack item)
                    || item.getType().isAir())
                return null;
            ItemStack clean = item.clone();
            if (plugin.getVisualUpgrade() != null)
                plugin.getVisualUpgrade().apply(clean,
                        "creator/" + id);
            return clean;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * Money offers depend on the economy connection and creator offers on a live creator lookup;
     * item-bundle offers are always available.
     */
    private boolean available(Offer offer) {
        return offer.money() > 0
                ? economy.available()
                : offer.creator() == null || creatorItem(offer.creator()) != null;
    }

    /**
     * Plain-text reward lines, written into the history journal by buy and shown in the preview's
     * reward book.
     */
    private List<String> rewardSummary(Offer offer) {
        List<String> lines = new ArrayList<>();
        if (offer.money() > 0)
            lines.add("Wallet money: " + offer.money());
        if (offer.creator() != null)
            lines.add("Creator item: " + offer.creator() + " x 1");
        for (ItemStack reward : offer.items())
            lines.add(reward.getAmount() + " x " + reward.getType().name());
        return lines;
    }

    /**
     * One line per cost, green when the carried amount meets the requirement and red otherwise.
     * Only storage contents are counted, as in buy.
     */
    private List<String> priceLore(Player player, Offer offer) {
        List<String> lore = new ArrayList<>();
        for (Map.Entry<String, Integer> price
                : offer.costs().entrySet()) {
            int held = 0;
            for (ItemStack item
                    : player.getInventory().getStorageContents())
                if (price.getKey().equals(currency(item)))
                    held += item.getAmount();
            lore.add((held >= price.getValue() ? "&a" : "&c") + name(price.getKey()) + ": "
                    + price.getValue() + " required / " + held + " held");
        }
        return lore;
    }

    /**
     * For example, six cost lines become the first four, then "+ 2 more ingredient types", then a
     * hint line.
     */
    private List<String> compactPrice(Player player, Offer offer) {
        List<String> full = priceLore(player, offer);
        if (full.size() <= 4) return full;
        List<String> compact = new ArrayList<>(full.subList(0, 4));
        compact.add("&e+ " + (full.size() - 4) + " more ingredient types");
        compact.add("&bPreview > Required ingredients for the full list.");
        return compact;
    }

    /**
     * Paged list of every cost of one offer. Costs are sorted by id through a TreeMap so the pages
     * are stable. returnPage and section are carried along so Back can rebuild the preview and,
     * from there, the browse page.
     */
    private void ingredientMenu(Player player, Offer offer, int page,
            int returnPage, boolean all, String section) {
        if (!player.hasPermission("airdrop.exchange")
                || !config.getBoolean("enabled", true)) return;
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(
                new TreeMap<>(offer.costs()).entrySet());
        int maxPage = Math.max(1, (entries.size() + 27) / 28);
        int clamped = Math.clamp(page, 0, maxPage - 1);
        Menu menu = new Menu(player.getUniqueId(), clamped);
        menu.mode = "ingredients";
        menu.offer = offer;
        menu.returnPage = returnPage;
        menu.all = all;
        menu.group = section;
        Inventory inventory = Bukkit.createInventory(menu, 54,
                "Ingredients " + (clamped + 1) + "/" + maxPage);
        menu.inventory = inventory;
        for (int slot = 0; slot < 54; slot++)
            inventory.setItem(slot, icon(
                    Material.GRAY_STAINED_GLASS_PANE, " ", List.of()));
        inventory.setItem(4, icon(offer.icon(), "&6" + offer.name(),
                List.of("&7Every listed ingredient is required.",
                        "&7Nothing is spent on this screen.")));
        for (int slot = 0; slot < 28
                && clamped * 28 + slot < entries.size(); slot++) {
            Map.Entry<String, Integer> price = entries.get(clamped * 28 + slot);
            int held = 0;
            for (ItemStack item : player.getInventory().getStorageContents())
                if (price.getKey().equals(currency(item)))
                    held += item.getAmount();
            // A one-item token is used as the display icon; its name and lore are then replaced
            // with the required, held and missing counts.
            ItemStack item = token(price.getKey(), 1);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&e" + name(price.getKey())));
            meta.setLore(List.of(ChatColor.YELLOW + "Required: " + price.getValue(),
                    (held >= price.getValue() ? ChatColor.GREEN : ChatColor.RED) + "Held: " + held,
                    ChatColor.GRAY + "Missing: " + Math.max(0, price.getValue() - held)));
            item.setItemMeta(meta);
            inventory.setItem(10 + slot / 7 * 9 + slot % 7, item);
        }
        inventory.setItem(45, icon(Material.ARROW, "&ePrevious", List.of()));
        inventory.setItem(53, icon(Material.ARROW, "&eNext", List.of()));
        inventory.setItem(48, icon(Material.ARROW, "&eBack to preview", List.of()));
        inventory.setItem(50, icon(Material.BARRIER, "&cClose", List.of()));
        player.openInventory(inventory);
    }

    /**
     * The menu's page field holds the browse page to return to, not a page of this screen. The
     * Menu constructor sets opened, which starts the 60-second confirm window.
     */
    private void preview(Player player, Offer offer, int returnPage, boolean all, String section) {
        if (!player.hasPermission("airdrop.exchange") || !config.getBoolean("enabled", true)) return;
        Menu menu = new Menu(player.getUniqueId(), returnPage);
        menu.mode = "preview";
        menu.offer = offer;
        menu.all = all;
        menu.group = section;
        Inventory inventory = Bukkit.createInventory(menu, 54, "Preview & Confirm");
        menu.inventory = inventory;
        for (int slot = 0; slot < 54; slot++) inventory.setItem(slot,
                icon(Material.GRAY_STAINED_GLASS_PANE, " ", List.of()));
        List<String> description = new ArrayList<>(offer.description());
        description.addAll(compactPrice(player, offer));
        description.add(schedule(offer));
        description.add("&7Nothing is charged until you confirm.");
        description.add("&7Confirmation expires after 60 seconds.");
        inventory.setItem(4, icon(offer.icon(), "&6" + offer.name(), description));
        List<ItemStack> rewards = new ArrayList<>(offer.items());
        // The creator item is fetched fresh for display; if the plugin cannot supply it, the
        // preview shows no creator reward.
        if (offer.creator() != null) {
            ItemStack custom = creatorItem(offer.creator());
            if (custom != null) rewards.add(custom);
        }
        for (int index = 0; index < Math.min(28, rewards.size()); index++)
            inventory.setItem(10 + index / 7 * 9 + index % 7, rewards.get(index).clone());
        if (offer.money() > 0) inventory.setItem(22, icon(Material.GOLD_INGOT,
                "&6" + offer.money() + " wallet money",
                List.of("&7Bank it using STORE in SimpleBank.")));
        List<String> full = new ArrayList<>(rewardSummary(offer));
        full.add("&7Custom item lore above comes from CreatorRuntime.");
        inventory.setItem(45, icon(Material.CHEST, "&bRequired ingredients",
                List.of("&7Open the paged list of required and held amounts.")));
        inventory.setItem(46, icon(Material.BOOK, "&eFull reward contents", full));
        inventory.setItem(48, icon(Material.ARROW, "&eBack - no charge", List.of()));
        // The button only reflects the current state; buy repeats the rotation and provider checks
        // when slot 49 is clicked.
        boolean ready = active(offer) && available(offer);
        inventory.setItem(49, icon(ready ? Material.LIME_CONCRETE : Material.BARRIER,
                ready ? "&aConfirm purchase" : "&cNot currently available", compactPrice(player, offer)));
        inventory.setItem(50, icon(Material.BARRIER, "&cClose", List.of()));
        player.openInventory(inventory);
    }

    /**
     * Players may view their own history with airdrop.exchange, and another player's only with
     * airdrop.admin as well; otherwise this returns without a message. A read failure is reported
     * to the player and logged.
     */
    private void openHistory(Player player, UUID owner, int page) {
        if (!player.hasPermission("airdrop.exchange")
                || (!owner.equals(player.getUniqueId())
                && !player.hasPermission("airdrop.admin")))
            return;
        List<ExchangeHistory.Entry> entries;
        try {
            entries = history.recent(owner);
        } catch (IOException exception) {
            player.sendMessage(ChatColor.RED
                    + "History could not be read. Ask an admin to check the server log.");
            plugin.getLogger().warning(exception.toString());
            return;
        }
        int max = Math.max(1, (entries.size() + 27) / 28);
        int clamped = Math.clamp(page, 0, max - 1);
        Menu menu = new Menu(player.getUniqueId(), clamped);
        menu.mode = "history";
        menu.historyOwner = owner;
        Inventory inventory = Bukkit.createInventory(menu, 54,
                "Purchase History " + (clamped + 1) + "/" + max);
        menu.inventory = inventory;
        for (int slot = 0; slot < 54; slot++)
            inventory.setItem(slot, icon(Material.GRAY_STAINED_GLASS_PANE, " ", List.of()));
        inventory.setItem(4, icon(Material.WRITABLE_BOOK, "&6Latest 200 transactions",
                List.of("&7Owner: " + owner,
                        "&7Pending/review entries need admin checks.",
                        "&7Viewing history never repeats a payment.")));
        for (int slot = 0; slot < 28
                && clamped * 28 + slot < entries.size(); slot++) {
            ExchangeHistory.Entry record = entries.get(clamped * 28 + slot);
            List<String> lore = new ArrayList<>();
            lore.add("&eStatus: " + record.status());
            lore.add("&7Player: " + record.playerName());
            lore.add("&7UTC: " + java.time.Instant.ofEpochMilli(record.time()));
            lore.add("&7ID: " + record.id());
            for (Map.Entry<String, Integer> cost : record.cost().entrySet())
                lore.add("&ePrice: " + cost.getValue() + " " + name(cost.getKey()));
            for (String reward : record.rewards())
                lore.add("&f" + reward);
            // Anything other than FAILED or COMPLETED, such as an unfinished or REVIEW record, is
            // shown as uncertain.
            lore.add(record.status().equals("FAILED")
                    ? "&7Trade did not complete; payment rejected."
                    : record.status().equals("COMPLETED")
                    ? "&aPurchase completed."
                    : "&cOutcome uncertain: ask an admin. Do not retry blindly.");
            inventory.setItem(10 + slot / 7 * 9 + slot % 7,
                    icon(record.status().equals("COMPLETED") ? Material.EMERALD : Material.PAPER,
                            "&6" + record.name(), lore));
        }
        if (entries.isEmpty())
            inventory.setItem(22, icon(Material.PAPER,
                    "&eNo purchases recorded yet", List.of("&7History starts with this update.")));
        inventory.setItem(45, icon(Material.ARROW, "&ePrevious", List.of()));
        inventory.setItem(53, icon(Material.ARROW, "&eNext", List.of()));
        inventory.setItem(48, icon(Material.CHEST, "&eBack to exchange", List.of()));
        inventory.setItem(50, icon(Material.BARRIER, "&cClose", List.of()));
        player.openInventory(inventory);
    }

    /**
     * Closes a journal record with the given status. If writing fails, the record keeps its begun
     * state, the error is logged as severe, and the player is given the record id.
     */
    private void finishRecord(Player player, ExchangeHistory.Entry record, String status) {
        try {
            history.finish(record, status);
        } catch (IOException exception) {
            plugin.getLogger().severe("Exchange record " + record.id()
                    + " could not be finalized as " + status + ": " + exception);
            player.sendMessage(ChatColor.RED + "Receipt needs admin review: " + record.id()
                    + ". Do not repeat the purchase to fix it.");
        }
    }

    /**
     * Order matters. Every check that can refuse runs before anything changes. The journal record
     * is begun before the inventory swap, so a changed inventory always has a record behind it.
     * After the swap, a failed deposit restores the earlier contents and marks FAILED. An
     * exception after begin marks REVIEW, because the swap may or may not have happened.
     */
    private void buy(Player player, Offer offer) {
        // purchasing.add returns false when the player already has a buy running, so overlapping
        // buys return here; the finally block frees the slot on every later return.
        if (!player.hasPermission("airdrop.exchange")
                || !config.getBoolean("enabled", true)
                || !purchasing.add(player.getUniqueId())) return;
        ExchangeHistory.Entry record = null;
        try {
            if (!active(offer)) {
                player.sendMessage(ChatColor.YELLOW + "This rotating offer is not active. Nothing charged.");
                return;
            }
            List<ItemStack> result = new ArrayList<>(offer.items());
            if (offer.creator() != null) {
                ItemStack custom = creatorItem(offer.creator());
                if (custom == null) {
                    player.sendMessage(ChatColor.RED + "That Creator item is unavailable. Nothing charged.");
                    return;
                }
                result.add(custom);
            }
            if (offer.money() > 0 && !economy.available()) {
                player.sendMessage(ChatColor.RED + "Economy unavailable. Nothing charged.");
                return;
            }
            // prepare returns new contents with the costs removed and the rewards added, or null
            // when items are missing or there is no room. The live inventory is untouched until
            // setStorageContents.
            ItemStack[] current = player.getInventory().getStorageContents();
            ItemStack[] next = ExchangeWallet.prepare(current,
                    offer.costs(), result, this::currency);
            if (next == null) {
                player.sendMessage(ChatColor.RED + "You need the listed trade items and room for the reward.");
                return;
            }
            // If the journal cannot be written, the purchase stops here, before the inventory is
            // changed.
            try {
                record = history.begin(player.getUniqueId(), player.getName(),
                        offer.id(), offer.name(), offer.costs(), rewardSummary(offer));
            } catch (IOException exception) {
                plugin.getLogger().severe("Exchange journal unavailable: " + exception);
                player.sendMessage(ChatColor.RED + "Purchases temporarily unavailable. Nothing charged.");
                return;
            }
            player.getInventory().setStorageContents(next);
            // Money offers add no items, so the swap only removes the costs, and the deposit comes
            // after it.
            if (offer.money() > 0 && !economy.deposit(player, offer.money())) {
                player.getInventory().setStorageContents(current);
                player.saveData();
                finishRecord(player, record, "FAILED");
                player.sendMessage(ChatColor.RED + "Payment failed; your trade items were returned.");
                return;
            }
            player.saveData();
            finishRecord(player, record, "COMPLETED");
            plugin.getLogger().info("Exchange purchase " + record.id() + ": " + player.getUniqueId()
                    + " -> " + offer.id() + " cost=" + offer.costs());
            player.sendMessage(ChatColor.GREEN + "Received " + offer.name() + "! View your receipt in Purchase history.");
        } catch (RuntimeException failure) {
            // A non-null record means the swap may already have happened, so the outcome is marked
            // for admin review rather than FAILED.
            if (record != null) {
                finishRecord(player, record, "REVIEW");
                plugin.getLogger().severe("Exchange outcome uncertain " + record.id() + ": " + failure);
                player.sendMessage(ChatColor.RED + "Purchase interrupted. Ask an admin to check receipt "
                        + record.id() + " before trying again.");
            } else {
                plugin.getLogger().warning("Exchange preparation failed: " + failure);
                player.sendMessage(ChatColor.RED + "Purchase unavailable. Nothing charged.");
            }
        } finally {
            purchasing.remove(player.getUniqueId());
        }
    }
    /**
     * Builds a menu item whose title and each lore line have & colour codes translated, e.g.
     * "&aConfirm" becomes green.
     */
    private static ItemStack icon(Material material, String title,
            List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.translateAlternateColorCodes(
                '&', title));
        meta.setLore(lore.stream()
                .map(line -> ChatColor.translateAlternateColorCodes(
                        '&', line)).toList());
        item.setItemMeta(meta);
        return item;
    }
    /**
     * Every click is cancelled while an exchange menu is on top, including clicks in the player's
     * own inventory. Only the owner's plain left clicks on the 54 top slots are acted on. The work
     * runs one tick later, and queued blocks further clicks on this menu until it ends.
     */
    @EventHandler
    public void click(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder()
                instanceof Menu menu)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)
                || !player.getUniqueId().equals(menu.owner)
                || menu.queued
                || !event.isLeftClick()
                || event.isShiftClick()) return;
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= 54) return;
        menu.queued = true;
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                // By the time the task runs, the player may have left or opened another screen;
                // only the exact menu that was clicked is handled.
                if (!player.isOnline()
                        || player.getOpenInventory()
                        .getTopInventory()
                        .getHolder() != menu) return;
                // Slot 50 is Close on every screen, and it is checked before the permission so a
                // player who lost access can still close.
                if (slot == 50) { player.closeInventory(); return; }
                if (!player.hasPermission("airdrop.exchange")) {
                    player.closeInventory();
                    return;
                }
                if (menu.mode.equals("home")) {
                    ItemStack clicked =
                            menu.inventory.getItem(slot);
                    if (clicked == null
                            || clicked.getType().isAir()) return;
                    if (slot == 22) {
                        openEclipse(player); return;
                    }
                    if (slot == 11) {
                        open(player, 0, false,
                                "currency");
                        return;
                    }
                    if (slot == 13) {
                        home(player, "rarities"); return;
                    }
                    if (slot == 15) {
                        plugin.getRewardPacks().open(player); return;
                    }
                    if (slot == 29) {
                        player.performCommand(
                                "adrewards weekly"); return;
                    }
                    if (slot == 31) {
                        salvage(player, 0); return;
                    }
                    if (slot == 48) {
                        plugin.getAchievements()
                                .open(player); return;
                    }
                    return;
                }
                if (menu.mode.equals("rarities")) {
                    if (slot == 48) { open(player); return; }
                    if (List.of(11, 13, 15, 17)
                            .contains(slot))
                        open(player, 0, false,
                                List.of("common", "rare", "epic", "legendary")
                                        .get((slot - 11) / 2));
                    return;
                }
                if (menu.mode.equals("salvage")) {
                    if (slot == 48) { open(player); return; }
                    if (slot != 45 && slot != 53) return;
                    salvage(player, menu.page
                            + (slot == 45 ? -1 : 1)); return;
                }
                if (menu.mode.equals("ingredients")) {
                    if (slot == 48) {
                        preview(player, menu.offer,
                                menu.returnPage, menu.all, menu.group); return;
                    }
                    if (slot != 45 && slot != 53) return;
                    ingredientMenu(player, menu.offer, menu.page
                            + (slot == 45 ? -1 : 1),
                            menu.returnPage, menu.all, menu.group); return;
                }
                if (menu.mode.equals("history")) {
                    if (slot == 48) { open(player); return; }
                    if (slot != 45 && slot != 53) return;
                    openHistory(player, menu.historyOwner,
                            menu.page + (slot == 45 ? -1 : 1)); return;
                }
                if (menu.mode.equals("preview")) {
	            // The ingredient list always starts at page 0, and the browse page is passed on as
	            // its return page.
	            if (slot == 45) {
	                ingredientMenu(player, menu.offer,
	                        0, menu.page, menu.all, menu.group); return;
	            }
                    if (slot == 48) {
                        open(player, menu.page, menu.all, menu.group); return;
                    }
                    // consumed is set before the expiry check, so a preview can reach buy at most
                    // once; further clicks on 49 do nothing until a new preview opens.
                    if (slot != 49 || menu.consumed) return;
	            menu.consumed = true;
	            // Previews older than 60 seconds are not honoured; the player is sent back to the
	            // browse page to reopen the offer and see current prices.
	            if (System.currentTimeMillis()
	                    - menu.opened > 60_000L) {
	                player.sendMessage(ChatColor.YELLOW
	                        + "Preview expired. Please select the reward again.");
	                open(player, menu.page, menu.all, menu.group);
	                return;
	            }
	            buy(player, menu.offer);
                    // After a buy, the browse page is redrawn so held counts and the wallet panel
                    // reflect the new inventory.
                    open(player, menu.page, menu.all, menu.group);
                    return;
                }
                // The remaining slots belong to the browse screen, whose mode keeps the default
                // "catalog".
                if (slot == 51) { home(player, "rarities"); return; }
                // Toggles between active-only and the full catalogue and restarts at page 0.
                if (slot == 46) { open(player, 0, !menu.all, menu.group); return; }
                if (slot == 47) {
                    // Opens the bank through its namespaced command, but only when that plugin is
                    // enabled and the player has its permission.
                    if (plugin.getServer().getPluginManager().isPluginEnabled("SimpleBank") && player.hasPermission("simplebank.use"))
                        player.performCommand("simplebank:bank");
                    else player.sendMessage(ChatColor.RED + "SimpleBank is unavailable or you do not have permission.");
                    return;
                }
                if (slot == 49) { openHistory(player, player.getUniqueId(), 0); return; }
                if (slot == 48) { open(player); return; }
                if (slot == 45 || slot == 53) {
                    open(player, menu.page + (slot == 45 ? -1 : 1), menu.all, menu.group);
                    return;
                }
                // Reverses the grid layout: slot 20 gives row 1 and column 1, so the index is page
                // * 28 + 8. Border slots such as 9 give column -1 and are ignored.
                int row = slot / 9 - 1;
                int column = slot % 9 - 1;
                int index = menu.page * 28 + row * 7 + column;
                if (row >= 0 && row < 4
                        && column >= 0 && column < 7
                        && index < menu.entries.size())
                    preview(player, menu.entries.get(index), menu.page, menu.all, menu.group);
            } finally { menu.queued = false; }
        });
    }
    /**
     * Drags are cancelled in every exchange menu so no item can be placed into one.
     */
    @EventHandler
    public void drag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder()
                instanceof Menu) event.setCancelled(true);
    }
    /**
     * No arguments opens the home screen. "tradables" opens the currency catalogue with inactive
     * offers included. "history" shows journal entries. Anything else needs airdrop.admin, and
     * only "give" is handled for admins.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command,
            String label, String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player player) open(player);
            else sender.sendMessage("Use this menu in game.");
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("tradables")) {
            if (sender instanceof Player player)
                open(player, 0, true);
            else sender.sendMessage("Open the catalogue in game with /adexchange tradables.");
            return true;
        }
        if (args[0].equalsIgnoreCase("history")) {
            UUID owner;
            // Another player's history needs airdrop.admin; the second argument is tried as an
            // exact online name first, then parsed as a UUID.
            if (args.length == 1 && sender instanceof Player player) owner = player.getUniqueId();
            else if (args.length == 2 && sender.hasPermission("airdrop.admin")) {
                Player target = Bukkit.getPlayerExact(args[1]);
                try { owner = target != null ? target.getUniqueId() : UUID.fromString(args[1]); }
                catch (IllegalArgumentException exception) {
                    sender.sendMessage("Use an online player name or an offline player's UUID.");
                    return true;
                }
            } else {
                sender.sendMessage("/adexchange history [online-player|UUID] "
                        + "(other players require airdrop.admin)");
                return true;
            }
            // Players get the paged menu, while the console gets plain text limited to the ten
            // entries returned first.
            if (sender instanceof Player player) openHistory(player, owner, 0);
            else try {
                List<ExchangeHistory.Entry> recent = history.recent(owner);
                sender.sendMessage("Latest transactions for " + owner + " (up to 10 shown):");
                recent.stream().limit(10).forEach(entry -> sender.sendMessage(
                        entry.id() + " | " + java.time.Instant.ofEpochMilli(entry.time())
                                + " | " + entry.status() + " | " + entry.offer()
                                + " | cost=" + entry.cost() + " | rewards=" + entry.rewards()));
            } catch (IOException exception) { sender.sendMessage("Cannot read history: "
                    + exception.getMessage()); }
            return true;
        }
        if (!sender.hasPermission("airdrop.admin")) {
            sender.sendMessage("No permission."); return true;
        }
        // A NumberFormatException from the amount is an IllegalArgumentException, so it falls
        // through to the usage message like the other rejected inputs.
        if (args.length == 4 && args[0].equalsIgnoreCase("give")) {
            try {
                Player target =
                        Bukkit.getPlayerExact(args[1]);
                int amount =
                        Integer.parseInt(args[3]);
                if (target == null
                        || !tradeId(args[2])
                        || amount < 1
                        || amount > 2304)
                    throw new IllegalArgumentException();
                List<ItemStack> bundle = new ArrayList<>();
                // Splits the amount into stacks of at most 64, since token() accepts no more; 150
                // becomes 64, 64 and 22.
                for (;amount > 0; amount -= 64)
                    bundle.add(token(args[2],
                            Math.min(64, amount)));
                // With no costs, prepare only checks that every stack fits; on null nothing is
                // given.
                ItemStack[] next = ExchangeWallet.prepare(
                        target.getInventory()
                        .getStorageContents(), Map.of(),
                        bundle, this::currency);
                if (next == null) {
                    sender.sendMessage("Player needs more inventory room. Nothing given.");
                    return true;
                }
                target.getInventory()
                        .setStorageContents(next);
                target.saveData();
                sender.sendMessage(
                        "Trade items given to "
                                + target.getName() + ".");
                return true;
            } catch (IllegalArgumentException ignored) {}
        }
        sender.sendMessage("/adexchange history [online-player|UUID] | "
                + "/adexchange give <online-player> <currency-or-landmark-ID> <1-2304>");
        return true;
    }
    @Override
    public List<String> onTabComplete(CommandSender sender,
            Command command, String label, String[] args) {
        // Non-admins only get the first-argument subcommands they can use, filtered by lowercase
        // prefix.
        if (!sender.hasPermission("airdrop.admin")) return args.length == 1
                ? List.of("history", "tradables").stream().filter(value -> value.startsWith(args[0].toLowerCase(Locale.ROOT))).toList()
                : List.of();
        List<String> result = switch (args.length) {
            case 1 -> List.of("give", "history", "tradables");
            case 2 -> Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName).toList();
            case 3 -> tradeIds();
            case 4 -> List.of("1", "16", "64");
            default -> List.of();
        };
        // Candidates are filtered case-insensitively against the last argument; with no arguments
        // the filter is empty and keeps everything.
        String current = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return result.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(current)).toList();
    }
    /**
     * Closes any exchange menu that an online player has open, whichever instance created it,
     * because only the holder type is checked.
     */
    public void close() {
        for (Player player : Bukkit.getOnlinePlayers())
            if (player.getOpenInventory().getTopInventory()
                    .getHolder() instanceof Menu) player.closeInventory();
    }
}
