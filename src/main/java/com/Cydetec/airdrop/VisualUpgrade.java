/*
 * Swaps item models and equipment models on recognised items according to bindings from
 * visual-upgrade.yml, without touching other item data. Bindings are keyed by a source string.
 * refresh works out an item's source from its persistent data tags or, failing those, from its
 * plain display name and lore. apply then writes the bound model and tags the item so later
 * refreshes take the tag path. Player events queue one refresh per player for the next tick, the
 * command refreshes immediately, and reloads build a detached instance with prepareReload and copy
 * it in with applyReload.
 */
package com.Cydetec.airdrop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class VisualUpgrade implements Listener, CommandExecutor {
    /**
     * One binding holds its source key and the only material it applies to. It also holds the item
     * model, an optional equipment model, and the legacy name and lore used to recognise untagged
     * items.
     */
    private record Binding(String source, Material material, NamespacedKey model, NamespacedKey equipment,
            String name, List<String> lore) {}
    private final AirdropPlugin plugin;
    private boolean enabled;
    private final Map<String, Binding> bindings = new LinkedHashMap<>();
    /**
     * Players with a refresh already scheduled; this collapses bursts of events into one task per
     * player.
     */
    private final Set<UUID> pending = new HashSet<>();
    /**
     * Only sourceKey is written by this class; the other three keys are only read, to derive a
     * source.
     */
    private final NamespacedKey sourceKey = new NamespacedKey("airdrops", "visual_source");
    private final NamespacedKey creatorKey = new NamespacedKey("creatorruntime", "item_id");
    private final NamespacedKey currencyKey = new NamespacedKey("airdrops", "exchange_currency");
    private final NamespacedKey utilityKey = new NamespacedKey("airdrops", "utility_item");

    public VisualUpgrade(AirdropPlugin plugin) {
        this(plugin, true);
    }

    /**
     * Passing false skips all file work, giving prepareReload an empty instance to fill.
     */
    private VisualUpgrade(AirdropPlugin plugin, boolean load) {
        this.plugin = plugin;
        if (!load) return;
        File file = ContentFiles.file(plugin, "visual-upgrade.yml");
        // The bundled default is written only when no file exists; saveResource with false never
        // overwrites.
        if (!file.exists()) plugin.saveResource("visual-upgrade.yml", false);
        YamlConfiguration configuration = ContentFiles.read(plugin, file);
        enabled = configuration.getBoolean("enabled", true);
        // Copy bindings from the bundled resource that the server file is missing.
        try (InputStream resource = plugin.getResource("visual-upgrade.yml")) {
            if (resource != null) {
                ConfigurationSection defaults = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(resource, StandardCharsets.UTF_8)).getConfigurationSection("bindings");
                boolean added = false;
                if (defaults != null) {
                    for (String key : defaults.getKeys(false)) {
                        // Only top-level binding names missing from the server file are added, so
                        // an existing binding is never merged or overwritten. The file is saved
                        // only when something was added.
                        if (!configuration.contains("bindings." + key)) {
                            configuration.set("bindings." + key, defaults.getConfigurationSection(key));
                            added = true;
                        }
                    }
                }
                if (added) configuration.save(file);
            }
        } catch (IOException ex) {
            // A read or save failure only logs; bindings still load from the in-memory
            // configuration, including any merged defaults.
            plugin.getLogger().warning("Could not save new cosmetic bindings: " + ex.getMessage());
        }
        loadBindings(configuration);
    }

    /**
     * Unlike the constructor, a reload neither writes defaults nor merges bundled bindings; it
     * reads the file as it stands. The live instance is unchanged until applyReload.
     */
    public VisualUpgrade prepareReload() {
        VisualUpgrade prepared = new VisualUpgrade(plugin, false);
        YamlConfiguration configuration = ContentFiles.read(plugin,
                ContentFiles.file(plugin, "visual-upgrade.yml"));
        prepared.enabled = configuration.getBoolean("enabled", true);
        prepared.loadBindings(configuration);
        return prepared;
    }

    public void applyReload(VisualUpgrade prepared) {
        enabled = prepared.enabled;
        // Clearing before copying makes bindings removed from the file disappear.
        bindings.clear();
        bindings.putAll(prepared.bindings);
    }

    private void loadBindings(YamlConfiguration configuration) {
        ConfigurationSection section = configuration.getConfigurationSection("bindings");
        // While ReloadInputs.preparing() is true, an enabled file without a bindings section
        // throws; otherwise a missing section just leaves no bindings.
        if (ReloadInputs.preparing() && enabled && section == null)
            throw new IllegalArgumentException("Enabled visual-upgrade.yml needs bindings");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            try {
                ConfigurationSection binding = section.getConfigurationSection(key);
                // A missing section or material name makes these lines throw, and the catch turns
                // that into a warning that skips only this entry.
                String equipment = binding.getString("equipment");
                Material material = Material.valueOf(binding.getString("material"));
                // Air and block-only materials are refused because the binding must apply to an
                // inventory item.
                if (material.isAir() || !material.isItem())
                    throw new IllegalArgumentException("Binding needs an inventory material");
                bindings.put(key, new Binding(key, material,
                        new NamespacedKey("airdrops", binding.getString("model")),
                        equipment == null ? null : new NamespacedKey("airdrops", equipment),
                        binding.getString("legacy-name"), binding.getStringList("legacy-lore")));
            } catch (RuntimeException ex) {
                ReloadInputs.warning(plugin, "Invalid visual binding " + key + ": " + ex.getMessage());
            }
        }
    }

    public boolean apply(ItemStack item, String source) {
        if (!enabled || item == null || item.getType() == Material.AIR) return false;
        Binding binding = bindings.get(source);
        if (binding == null || item.getType() != binding.material()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        // Items whose model sits in a namespace other than airdrops are left alone, so their model
        // is never replaced.
        if (meta.hasItemModel()
                && !meta.getItemModel().getNamespace().equals("airdrops")) return false;
        // changed tracks whether the model or source tag differs, so a second apply on an upgraded
        // item returns false and does not rewrite the meta.
        boolean changed = !binding.model().equals(meta.getItemModel())
                || !source.equals(meta.getPersistentDataContainer().get(sourceKey,
                        PersistentDataType.STRING));
        meta.setItemModel(binding.model());
        meta.getPersistentDataContainer().set(sourceKey, PersistentDataType.STRING, source);
        if (binding.equipment() != null) {
            var equippable = meta.getEquippable();
            changed |= !binding.equipment().equals(equippable.getModel());
            equippable.setModel(binding.equipment());
            // The slot comes from the material name: ELYTRA or names ending CHESTPLATE go to
            // chest, HELMET to head and LEGGINGS to legs. Anything else, e.g. DIAMOND_BOOTS, falls
            // through to feet.
            equippable.setSlot(item.getType() == Material.ELYTRA
                    || item.getType().name().endsWith("CHESTPLATE") ? org.bukkit.inventory.EquipmentSlot.CHEST
                    : item.getType().name().endsWith("HELMET") ? org.bukkit.inventory.EquipmentSlot.HEAD
                    : item.getType().name().endsWith("LEGGINGS") ? org.bukkit.inventory.EquipmentSlot.LEGS
                    : org.bukkit.inventory.EquipmentSlot.FEET);
            meta.setEquippable(equippable);
        }
        if (changed) item.setItemMeta(meta);
        return changed;
    }

    boolean refresh(ItemStack slot) {
        if (!enabled || slot == null || !slot.hasItemMeta()) return false;
        ItemMeta meta = slot.getItemMeta();
        PersistentDataContainer data = meta.getPersistentDataContainer();
        String utility = data.get(utilityKey, PersistentDataType.STRING);
        // Utility beacons and remotes are handed to the utility items service and never matched
        // against bindings.
        if (("beacon".equals(utility) && slot.getType() == Material.BEACON)
                || ("remote".equals(utility) && slot.getType() == Material.NETHER_STAR))
            return plugin.getUtilityItems() != null && plugin.getUtilityItems().refreshModel(slot);
        // Tags are tried in order: the stored source, then the creator id with a creator/ prefix,
        // then the currency with a currency/ prefix. The first present tag decides, and apply
        // returns false if no binding has that key.
        String source = data.get(sourceKey, PersistentDataType.STRING);
        if (source != null) return apply(slot, source);
        String creator = data.get(creatorKey, PersistentDataType.STRING);
        if (creator != null) return apply(slot, "creator/" + creator);
        String currency = data.get(currencyKey, PersistentDataType.STRING);
        if (currency != null) return apply(slot, "currency/" + currency);
        // This is the last resort for untagged items. After colour codes are stripped, the name
        // and the whole lore list must equal a binding's legacy values exactly and in order. The
        // first match in binding order wins.
        if (!meta.hasDisplayName()) return false;
        String name = ChatColor.stripColor(meta.getDisplayName());
        List<String> lore = meta.hasLore()
                ? meta.getLore().stream().map(ChatColor::stripColor).toList() : List.of();
        for (Binding binding : bindings.values())
            if (binding.material() == slot.getType()
                    && name.equals(binding.name()) && lore.equals(binding.lore()))
                return apply(slot, binding.source());
        return false;
    }

    public int refresh(Player player) {
        int count = 0;
        PlayerInventory inventory = player.getInventory();
        for (int index = 0; index < inventory.getSize(); index++) {
            ItemStack slot = inventory.getItem(index);
            // refresh edits the stack's meta in place; setItem writes the stack back so the
            // inventory holds the change.
            if (!refresh(slot)) continue;
            inventory.setItem(index, slot);
            count++;
        }
        return count;
    }

    private void later(Player player) {
        // A false return from add means a task is already queued for this player, so repeated
        // events add nothing.
        if (!enabled || !pending.add(player.getUniqueId())) return;
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                // Runs on a later tick, after the triggering event has finished, and is skipped if
                // the player has left.
                if (player.isOnline()) refresh(player);
            } finally {
                // The pending mark is cleared even if refresh throws, so the player can be queued
                // again.
                pending.remove(player.getUniqueId());
            }
        });
    }

    @EventHandler public void join(PlayerJoinEvent event) { later(event.getPlayer()); }
    @EventHandler public void held(PlayerItemHeldEvent event) { later(event.getPlayer()); }
    @EventHandler public void close(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player player) later(player);
    }
    /**
     * MONITOR with ignoreCancelled means only pickups that went through trigger a refresh.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR) public void pickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player) later(player);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Without a name argument the sender refreshes themselves; a console sender then has no
        // target and gets the prompt below.
        Player target = sender instanceof Player player ? player : null;
        if (args.length > 0 && !args[0].equalsIgnoreCase("refresh")) {
            sender.sendMessage("/advisuals refresh [online-player]");
            return true;
        }
        if (args.length > 2) {
            sender.sendMessage("/advisuals refresh [online-player]");
            return true;
        }
        if (args.length == 2) {
            if (!sender.hasPermission("airdrop.admin")) {
                sender.sendMessage("No permission.");
                return true;
            }
            // Naming a player needs airdrop.admin, and an unknown or offline name leaves the
            // target null.
            target = Bukkit.getPlayerExact(args[1]);
        }
        if (target == null) {
            sender.sendMessage("Choose an online player: /advisuals refresh <player>");
            return true;
        }
        if (!enabled) {
            sender.sendMessage("Visual upgrade is disabled in visual-upgrade.yml.");
            return true;
        }
        // The reported count is the number of slots whose item actually changed, not the number of
        // recognised items.
        int changed = refresh(target);
        sender.sendMessage(ChatColor.GREEN + "Updated visuals on " + changed
                + " recognised item(s). Stats and abilities unchanged.");
        return true;
    }
}
