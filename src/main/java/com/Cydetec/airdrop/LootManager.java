/*
 * Builds weighted loot tables keyed by lower-cased rarity and hands out item copies drawn from
 * them. Loading starts from the loot section of loot.yml, merges in entries from
 * legendary-custom.yml, armour-loot.yml and landmarks/loot.yml only where a rarity and key pair is
 * not already present, passes the section to LootAdditions and the creator content, and then turns
 * every entry into a LootEntry template. Items are drawn by weighted random choice, with
 * guaranteed entries kept in a separate pool from ordinary ones. A reload builds a separate
 * candidate, and its tables become live only when applyReload is called.
 */
package com.Cydetec.airdrop;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.ShulkerBox;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public class LootManager {
    private final AirdropPlugin plugin;
    /**
     * One generator is shared by rarity rolls, entry selection and stack-size rolls.
     */
    private final Random random = new Random();
    /**
     * These reload-only collaborators are set on candidates built by prepareReload; while they are
     * null, loading falls back to the plugin's current instances.
     */
    private CreatorContent reloadCreator; private LandmarkCatalog reloadLandmarks;
    private AirdropExchange reloadExchange; private VisualUpgrade reloadVisuals; private Boolean reloadModels;
    /**
     * Maps each lower-cased rarity name to its entries in config order, and that order decides
     * which entry a weighted roll lands on.
     */
    private final Map<String, List<LootEntry>> lootByRarity = new HashMap<>();

    public LootManager(AirdropPlugin plugin) {
        this(plugin, true);
    }

    /**
     * Passing load as false lets prepareReload set its overrides before the first load runs.
     */
    private LootManager(AirdropPlugin plugin, boolean load) {
        this.plugin = plugin;
        if (load) loadLoot();
    }

    public LootManager prepareReload(CreatorContent creator, LandmarkCatalog landmarks,
                                     AirdropExchange exchange, VisualUpgrade visuals, boolean models) {
        // The candidate owns its own map, so loading it leaves the live tables untouched even if
        // the load throws.
        LootManager candidate = new LootManager(plugin, false);
        candidate.reloadCreator = creator; candidate.reloadLandmarks = landmarks;
        candidate.reloadExchange = exchange; candidate.reloadVisuals = visuals; candidate.reloadModels = models;
        candidate.loadLoot(); return candidate;
    }

    /**
     * Copies the candidate's lists into this instance's existing map rather than swapping the map,
     * so this manager keeps serving from the same object.
     */
    public void applyReload(LootManager candidate) { lootByRarity.clear(); lootByRarity.putAll(candidate.lootByRarity); }

    public void loadLoot() {
        // This is a shallow snapshot. If loading throws a RuntimeException, the previous tables
        // are restored before the exception is rethrown, so a failed reload never leaves the
        // tables half-built.
        Map<String, List<LootEntry>> backup = new HashMap<>(lootByRarity);
        try { loadLootInternal(); }
        catch (RuntimeException e) { lootByRarity.clear(); lootByRarity.putAll(backup); throw e; }
    }

    private void loadLootInternal() {
        // Clearing first means the early returns below, for a missing file or a missing loot
        // section, leave the tables empty rather than stale.
        lootByRarity.clear();
        File file = ContentFiles.file(plugin, "loot.yml");
        if (!file.exists()) { ReloadInputs.warning(plugin, "loot.yml does not exist!"); return; }
        ConfigurationSection root = ContentFiles.read(plugin, file);
        ConfigurationSection lootSection = root.getConfigurationSection("loot");
        if (lootSection == null) { ReloadInputs.warning(plugin, "No 'loot' section found in loot.yml!"); return; }
        File legendaryFile = ContentFiles.file(plugin, "legendary-custom.yml");
        if (legendaryFile.exists()) {
            YamlConfiguration legendary = ContentFiles.read(plugin, legendaryFile);
            ConfigurationSection legendaryRoot = legendary.getConfigurationSection("items");
            // Merged entries never replace an entry of the same key already in loot.yml, so
            // loot.yml wins. The file is used only when its enabled flag is absent or true.
            if (legendary.getBoolean("enabled", true) && legendaryRoot != null) for (String key : legendaryRoot.getKeys(false)) if (!lootSection.contains("legendary." + key)) lootSection.set("legendary." + key, legendaryRoot.getConfigurationSection(key));
        }
        File armourFile = ContentFiles.file(plugin, "armour-loot.yml");
        if (!armourFile.exists()) {
            // The bundled default is written out when the file is missing, so the read below can
            // still find a file.
            plugin.saveResource("armour-loot.yml", false);
        }
        YamlConfiguration armour = ContentFiles.read(plugin, armourFile);
        ConfigurationSection armourRoot = armour.getConfigurationSection("loot");
        if (armour.getBoolean("enabled", true) && armourRoot != null) {
            for (String rarity : armourRoot.getKeys(false)) {
                ConfigurationSection rarityRoot = armourRoot.getConfigurationSection(rarity); if (rarityRoot == null) continue;
                // Later sources cannot override earlier ones, because each merge checks contains
                // first. For example, a common.iron_sword key in loot.yml hides one of the same
                // name in armour-loot.yml.
                for (String key : rarityRoot.getKeys(false)) if (!lootSection.contains(rarity + "." + key)) lootSection.set(rarity + "." + key, rarityRoot.getConfigurationSection(key));
            }
        }
        File landmarkFile = ContentFiles.file(plugin, "landmarks/loot.yml");
        LandmarkCatalog landmarks = reloadLandmarks != null ? reloadLandmarks : plugin.getLandmarks();
        // Landmark loot is merged only when a landmark catalog exists and reports itself enabled,
        // and only when the path is a regular file.
        if (landmarks != null && landmarks.enabled()
                && landmarkFile.isFile()) {
            ConfigurationSection landmarkRoot = ContentFiles.read(plugin, landmarkFile)
                    .getConfigurationSection("loot");
            if (landmarkRoot != null) {
                for (String rarity : landmarkRoot.getKeys(false)) {
                    ConfigurationSection rarityRoot = landmarkRoot.getConfigurationSection(rarity);
                    if (rarityRoot == null) continue;
                    for (String key : rarityRoot.getKeys(false)) {
                        if (!lootSection.contains(rarity + "." + key)) lootSection.set(rarity + "." + key, rarityRoot.getConfigurationSection(key));
                    }
                }
            }
        }
        LootAdditions.load(plugin, lootSection);
        CreatorContent creator = reloadCreator != null ? reloadCreator : plugin.getCreatorContent();
        if (creator != null) creator.addChest(lootSection);

        // Every merged source has been folded into lootSection by this point, so a single pass
        // builds all of the tables.
        for (String rarity : lootSection.getKeys(false)) {
            ConfigurationSection rarityRoot = lootSection.getConfigurationSection(rarity); if (rarityRoot == null) continue;
            List<LootEntry> entries = new ArrayList<>();
            for (String key : rarityRoot.getKeys(false)) {
                ConfigurationSection item = rarityRoot.getConfigurationSection(key); if (item == null) continue;
                LootEntry entry = createLootEntry(rarity, key, item); if (entry != null) entries.add(entry);
            }
            // Rarity names differing only in case map to the same key, and the later section
            // replaces the earlier one.
            String normalized = rarity.toLowerCase(); lootByRarity.put(normalized, entries);
            plugin.getLogger().info("Loaded " + entries.size() + " loot entries for rarity: " + normalized);
        }
    }

    /**
     * Returns null to skip an entry on a missing or unknown material, a bad weight or a failed
     * creator item. Bad amounts throw instead, but only while ReloadInputs reports preparing.
     */
    private LootEntry createLootEntry(String rarity, String key, ConfigurationSection item) {
        String materialName = item.getString("material"); if (materialName == null) { ReloadInputs.warning(plugin, "Loot item '" + key + "' in rarity '" + rarity + "' has no material."); return null; }
        Material material = Material.matchMaterial(materialName); if (material == null) { ReloadInputs.warning(plugin, "Invalid material '" + materialName + "' for loot item '" + key + "'."); return null; }
        // Explicit min-amount and max-amount take priority, then amount, then defaults. Given only
        // amount: 4, min and max are both 4. Given nothing at all, both are 1.
        int min = item.getInt("min-amount", item.getInt("amount", 1)), max = item.getInt("max-amount", item.getInt("amount", min));
        if (ReloadInputs.preparing() && (material.isAir() || !material.isItem() || min < 1 || max < min || max > 64)) throw new IllegalArgumentException("Invalid loot material/amount: " + key);
        // Outside the preparing check, bad amounts are clamped rather than rejected. For example,
        // min 0 with max -3 becomes min 1 and max 1.
        if (min <= 0) min = 1; if (max < min) max = min; int weight = item.getInt("weight", 1);
        if (weight <= 0) { ReloadInputs.warning(plugin, "Loot item '" + key + "' has an invalid weight."); return null; }
        // The template is built at the minimum amount. createItem sets the real amount each time
        // it is drawn.
        ItemStack itemStack = new ItemStack(material, min); String creatorItem = item.getString("creator-item");
        // The CreatorRuntime plugin's createItem(String, int) is called reflectively, and the
        // returned stack is cloned and replaces the material-based one. max is cut to that item's
        // max stack size and min to max, so a max of 64 on an item that stacks to 16 becomes 16.
        // Any failure logs a warning and skips the entry.
        if (creatorItem != null) { Plugin runtime = plugin.getServer().getPluginManager().getPlugin("CreatorRuntime"); try { if (runtime == null || !runtime.isEnabled()) throw new IllegalStateException("CreatorRuntime is unavailable"); if (!(runtime.getClass().getMethod("createItem", String.class, int.class).invoke(runtime, creatorItem, min) instanceof ItemStack created)) throw new IllegalStateException("Unknown Creator item "+creatorItem); itemStack = created.clone(); max=Math.min(max,itemStack.getMaxStackSize()); min=Math.min(min,max); } catch (Exception e) { plugin.getLogger().warning("Skipping legendary Creator item '" + key + "': " + e.getMessage()); return null; } }
        // Meta is applied before tagging and visuals so those later steps see the configured name,
        // lore and enchantments. The visual path is creator/<item> for creator items, otherwise
        // loot/<rarity>/<key>.
        applyCustomMeta(itemStack, item); AirdropExchange exchange=reloadExchange!=null?reloadExchange:plugin.getExchange(); if(exchange!=null) exchange.tagIngredient(itemStack,key); VisualUpgrade visuals=reloadVisuals!=null?reloadVisuals:plugin.getVisualUpgrade(); if(visuals!=null) visuals.apply(itemStack, creatorItem!=null ? "creator/"+creatorItem : "loot/"+rarity.toLowerCase(java.util.Locale.ROOT)+"/"+key);
        // When reloadModels is null, this is a live load and the single-argument tag is used. A
        // candidate passes its models flag explicitly.
        if (material==Material.END_CRYSTAL) if(reloadModels==null) plugin.getTrophies().tag(itemStack); else plugin.getTrophies().tag(itemStack,reloadModels);
        // A nether star becomes a remote utility item only when its key is nether_star or its
        // utility setting is remote.
        if (material==Material.NETHER_STAR && (key.equals("nether_star")||item.getString("utility","").equals("remote"))) if(reloadModels==null) plugin.getUtilityItems().tag(itemStack,"remote"); else plugin.getUtilityItems().tag(itemStack,"remote",reloadModels);
        if (material==Material.BEACON && (key.equals("beacon")||item.getString("utility","").equals("beacon"))) if(reloadModels==null) plugin.getUtilityItems().tag(itemStack,"beacon"); else plugin.getUtilityItems().tag(itemStack,"beacon",reloadModels);
        // Shulker contents go in last, after the box's own meta has been written.
        if (isShulkerBox(material)) loadShulkerContents(itemStack, item);
        boolean guaranteed = item.getBoolean("guaranteed", false);
        return new LootEntry(key, itemStack, min, max, weight, guaranteed);
    }

    /**
     * Color codes written with & are translated. Enchantments are added with the level-restriction
     * bypass on, so levels above vanilla limits are kept. Levels of zero or below are skipped
     * silently.
     */
    private void applyCustomMeta(ItemStack item, ConfigurationSection entry) {
        ItemMeta meta = item.getItemMeta(); if (meta == null) return;
        String name = entry.getString("name"); if (name != null) meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
        List<String> lore = entry.getStringList("lore");
        if (!lore.isEmpty()) { List<String> colored = new ArrayList<>(); for (String line : lore) colored.add(ChatColor.translateAlternateColorCodes('&', line)); meta.setLore(colored); }
        ConfigurationSection enchantments = entry.getConfigurationSection("enchantments");
        if (enchantments != null) for (String enchantmentName : enchantments.getKeys(false)) { int level = enchantments.getInt(enchantmentName, 1); if (level <= 0) continue; Enchantment enchantment = findEnchantment(enchantmentName); if (enchantment == null) { ReloadInputs.warning(plugin, "Invalid enchantment '" + enchantmentName + "'."); continue; } meta.addEnchant(enchantment, level, true); }
        item.setItemMeta(meta);
    }

    private Enchantment findEnchantment(String name) {
        // Accepts names with or without the minecraft: prefix, in any case. The lookup is always
        // in the minecraft namespace, and any exception counts as not found.
        String key = name.toLowerCase().replace("minecraft:", "");
        try { return Enchantment.getByKey(NamespacedKey.minecraft(key)); } catch (Exception e) { return null; }
    }

    private boolean isShulkerBox(Material material) { return material.name().endsWith("_SHULKER_BOX") || material == Material.SHULKER_BOX; }

    private void loadShulkerContents(ItemStack item, ConfigurationSection config) {
        // The box's block state is edited and then written back through setBlockState and
        // setItemMeta. Without those two calls the filled inventory would not reach the item.
        ConfigurationSection contents = config.getConfigurationSection("contents"); if (contents==null) return; if(!(item.getItemMeta() instanceof BlockStateMeta meta)){ReloadInputs.warning(plugin,"Could not get BlockStateMeta from shulker."); return;} if(!(meta.getBlockState() instanceof ShulkerBox shulker)){ReloadInputs.warning(plugin,"Could not get ShulkerBox state."); return;}
        // Keys must parse as slot numbers 0 to 26, the size of a shulker inventory. Entries with
        // bad slots, unknown materials or non-positive amounts are skipped, and the amount is used
        // as given.
        for(String key:contents.getKeys(false)){int slot;try{slot=Integer.parseInt(key);}catch(NumberFormatException e){ReloadInputs.warning(plugin,"Invalid shulker slot: "+key);continue;} if(slot<0||slot>=27){ReloadInputs.warning(plugin,"Shulker slot must be between 0 and 26: "+slot);continue;} ConfigurationSection itemConfig=contents.getConfigurationSection(key); if(itemConfig==null) continue; String matName=itemConfig.getString("material"); if(matName==null) continue; Material material=Material.matchMaterial(matName); if(material==null){ReloadInputs.warning(plugin,"Invalid shulker material: "+matName);continue;} int amount=itemConfig.getInt("amount",1); if(amount<=0)continue; ItemStack content=new ItemStack(material,amount); applyCustomMeta(content,itemConfig); shulker.getInventory().setItem(slot,content);} meta.setBlockState(shulker); item.setItemMeta(meta);
    }

    public ItemStack getGuaranteedLoot(String rarity) {
        // Only entries marked guaranteed take part. The result is null when the rarity is unknown,
        // empty or has no guaranteed entry.
        if(rarity==null) return null; List<LootEntry> entries=lootByRarity.get(rarity.toLowerCase()); if(entries==null||entries.isEmpty()) return null; List<LootEntry> guaranteed=new ArrayList<>(); for(LootEntry entry:entries) if(entry.isGuaranteed()) guaranteed.add(entry); if(guaranteed.isEmpty()) return null; LootEntry selected=selectWeightedEntry(guaranteed,true); return selected==null?null:selected.createItem(random);
    }

    /**
     * First rolls a rarity from the configured chances, then draws from that rarity's ordinary
     * entries.
     */
    public ItemStack getRandomLoot() { return getRandomLoot(getRandomRarity()); }

    public ItemStack getRandomLoot(String rarity) {
        // Guaranteed entries are excluded here, so a rarity made up only of guaranteed entries
        // yields null.
        if(rarity==null) return null; List<LootEntry> entries=lootByRarity.get(rarity.toLowerCase()); if(entries==null||entries.isEmpty()){ReloadInputs.warning(plugin,"No loot found for rarity: "+rarity);return null;} LootEntry selected=selectWeightedEntry(entries,false); return selected==null?null:selected.createItem(random);
    }

    public ItemStack getRandomLoot(String rarity, Set<String> usedKeys) {
        // The caller's usedKeys set is updated with each chosen key, so repeated calls with the
        // same set never repeat a key and return null once every ordinary entry has been used.
        // Passing null uses a throwaway set.
        if(rarity==null)return null; if(usedKeys==null)usedKeys=new HashSet<>(); List<LootEntry> entries=lootByRarity.get(rarity.toLowerCase()); if(entries==null||entries.isEmpty()){ReloadInputs.warning(plugin,"No loot found for rarity: "+rarity);return null;} List<LootEntry> available=new ArrayList<>(); for(LootEntry entry:entries) if(!entry.isGuaranteed()&&!usedKeys.contains(entry.getKey())) available.add(entry); if(available.isEmpty())return null; LootEntry selected=selectWeightedEntryFromAvailable(available); if(selected==null)return null; usedKeys.add(selected.getKey()); return selected.createItem(random);
    }

    private LootEntry selectWeightedEntry(List<LootEntry> entries, boolean guaranteedOnly) {
        // guaranteedOnly picks which pool counts, and the other pool is skipped in both passes.
        // With weights 3 and 1 the total is 4: rolls 0 to 2 land on the first entry, and roll 3
        // reaches 0, then -1 on the second.
        int totalWeight=0; for(LootEntry entry:entries){ if(guaranteedOnly? !entry.isGuaranteed() : entry.isGuaranteed()) continue; totalWeight+=entry.getWeight(); } if(totalWeight<=0) return null; int roll=random.nextInt(totalWeight); for(LootEntry entry:entries){ if(guaranteedOnly? !entry.isGuaranteed() : entry.isGuaranteed()) continue; roll-=entry.getWeight(); if(roll<0) return entry; } return null;
    }

    private LootEntry selectWeightedEntryFromAvailable(List<LootEntry> entries) {
        // This is the same cumulative-weight walk without filtering, used once the caller has
        // already built the candidate list.
        int totalWeight=0; for(LootEntry entry:entries) totalWeight+=entry.getWeight(); if(totalWeight<=0) return null; int roll=random.nextInt(totalWeight); for(LootEntry entry:entries){ roll-=entry.getWeight(); if(roll<0) return entry; } return null;
    }

    private String getRandomRarity() {
        // Negative chances count as 0, and a total of 0 falls back to common. With the defaults of
        // 60, 25, 10 and 5 the total is 100: a roll of 70 passes common, becomes 10, and lands in
        // rare.
        int common=plugin.getConfig().getInt("airdrop.rarity-chances.common",60), rare=plugin.getConfig().getInt("airdrop.rarity-chances.rare",25), epic=plugin.getConfig().getInt("airdrop.rarity-chances.epic",10), legendary=plugin.getConfig().getInt("airdrop.rarity-chances.legendary",5); int c=Math.max(0,common), r=Math.max(0,rare), e=Math.max(0,epic), l=Math.max(0,legendary), total=c+r+e+l; if(total<=0) return "common"; int roll=random.nextInt(total); if(roll<c) return "common"; roll-=c; if(roll<r) return "rare"; roll-=r; if(roll<e) return "epic"; return "legendary";
    }

    /**
     * Lists a rarity's entry keys in sorted order, or an empty list for an unknown rarity.
     */
    public List<String> lootKeys(String rarity) { return lootByRarity.getOrDefault(rarity.toLowerCase(java.util.Locale.ROOT), List.of()).stream().map(LootEntry::getKey).sorted().toList(); }
    /**
     * Matches the key case-insensitively and returns the first match, with a freshly rolled
     * amount.
     */
    public ItemStack lootItem(String rarity, String key) { return lootByRarity.getOrDefault(rarity.toLowerCase(java.util.Locale.ROOT), List.of()).stream().filter(e -> e.getKey().equalsIgnoreCase(key)).findFirst().map(e -> e.createItem(random)).orElse(null); }

    /**
     * Holds a template stack that is never handed out itself; each draw returns a clone.
     */
    private static class LootEntry {
        private final String key; private final ItemStack item; private final int minAmount, maxAmount, weight; private final boolean guaranteed;
        private LootEntry(String key, ItemStack item, int minAmount, int maxAmount, int weight, boolean guaranteed){this.key=key; this.item=item; this.minAmount=minAmount; this.maxAmount=maxAmount; this.weight=weight; this.guaranteed=guaranteed;}
        private String getKey(){return key;}
        private int getWeight(){return weight;}
        private boolean isGuaranteed(){return guaranteed;}
        /**
         * The amount is chosen uniformly and inclusively. With min 2 and max 5, nextInt(4) gives 0
         * to 3, so the result is 2 to 5.
         */
        private ItemStack createItem(Random random){ItemStack clone=item.clone(); clone.setAmount(minAmount==maxAmount?minAmount:minAmount+random.nextInt(maxAmount-minAmount+1)); return clone;}
    }
}
