/*
 * Creates and recognises two utility items: a nether-star remote and a beacon carrying attraction
 * charges. It marks them with a kind string in the persistent data container and handles
 * right-clicks with the remote. tag writes the kind, display name, lore, beacon charges and an
 * optional model in the airdrops namespace. is checks the kind tag and refreshes the model; it
 * also converts untagged items whose exact name and lore match fixed texts into tagged ones. The
 * modelsEnabled flag is read from resource-pack.yml at construction and changed by applyModels; it
 * decides whether that model is set or removed.
 */
package com.Cydetec.airdrop;

import java.util.List;
import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class AirdropItems implements Listener {
    /**
     * applyModels changes only the flag. Existing items change only the next time is, tag or
     * refreshModel touches them.
     */
    private final AirdropPlugin plugin; private final NamespacedKey kind, charges; private boolean modelsEnabled; public void applyModels(boolean enabled) { modelsEnabled = enabled; }

    /** Brings the item model of a tagged remote or beacon up to date; returns whether the item was changed. */
    boolean refreshModel(ItemStack item) {
        // Acts only when the stored kind matches the item's material. A model from another
        // namespace is left alone, and setItemMeta runs only if the model actually changed.
        if (item == null || !item.hasItemMeta()) return false; org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        String kindValue = meta.getPersistentDataContainer().get(kind, PersistentDataType.STRING);
        if (!("beacon".equals(kindValue) && item.getType() == Material.BEACON || "remote".equals(kindValue) && item.getType() == Material.NETHER_STAR)) return false;
        NamespacedKey previous = meta.getItemModel(); if (previous != null && !previous.getNamespace().equals("airdrops")) return false;
        applyModel(meta, kindValue); if (Objects.equals(previous, meta.getItemModel())) return false; item.setItemMeta(meta); return true;
    }

    /**
     * A missing enabled key in resource-pack.yml leaves models off.
     */
    public AirdropItems(AirdropPlugin plugin) { YamlConfiguration cfg = YamlConfiguration.loadConfiguration(ContentFiles.file(plugin, "resource-pack.yml")); this.modelsEnabled = cfg.getBoolean("enabled", false); this.plugin = plugin; this.kind = new NamespacedKey(plugin, "utility_item"); this.charges = new NamespacedKey(plugin, "beacon_charges"); }
    public ItemStack tag(ItemStack item, String kind) { return tag(item, kind, modelsEnabled); }
    /**
     * An item without meta is returned untouched. Any kind other than "remote" takes the beacon
     * branch. A stored charge count is kept; otherwise the configured default, clamped to 1..100,
     * is stored and shown in the lore.
     */
    ItemStack tag(ItemStack item, String kind, boolean modelsEnabled) { ItemMeta meta = item.getItemMeta(); if (meta == null) return item; meta.getPersistentDataContainer().set(this.kind, PersistentDataType.STRING, kind); if (kind.equals("remote")) { meta.setDisplayName(ChatColor.GOLD + "Airdrop Remote"); meta.setLore(List.of(ChatColor.GRAY + "Sneak + right-click air: call a random drop.", ChatColor.GRAY + "Right-click a cleared epic crate: legendary challenge.", ChatColor.YELLOW + "One use. Consumed only on success.")); } else { int current = meta.getPersistentDataContainer().getOrDefault(this.charges, PersistentDataType.INTEGER, Math.max(1, Math.min(100, plugin.getConfig().getInt("utility-items.beacon.attractions", 3)))); meta.getPersistentDataContainer().set(this.charges, PersistentDataType.INTEGER, current); meta.setDisplayName(ChatColor.LIGHT_PURPLE + "Airdrop Beacon"); meta.setLore(List.of(ChatColor.GRAY + "Place to attract drops within 10 blocks.", ChatColor.YELLOW + "Attractions remaining: " + current, ChatColor.GRAY + "Break to recover remaining charges.")); } applyModel(meta, kind, modelsEnabled); item.setItemMeta(meta); return item; }

    private void applyModel(org.bukkit.inventory.meta.ItemMeta meta, String kind) { applyModel(meta, kind, modelsEnabled); }

    /**
     * When models are disabled, only a model equal to airdrops:<kind> is removed; any other model
     * stays.
     */
    private void applyModel(org.bukkit.inventory.meta.ItemMeta meta, String kind, boolean modelsEnabled) { NamespacedKey model = new NamespacedKey("airdrops", kind); if (modelsEnabled) meta.setItemModel(model); else if (model.equals(meta.getItemModel())) meta.setItemModel(null); }

    /**
     * Tagged items return true after a model refresh. Untagged items are accepted only with the
     * exact material, name and lore texts listed here. They are then tagged in place, which also
     * stores the configured default charge count for beacons.
     */
    public boolean is(ItemStack item, String kind) { if (item == null || !item.hasItemMeta()) return false; ItemMeta meta = item.getItemMeta(); if (kind.equals(meta.getPersistentDataContainer().get(this.kind, PersistentDataType.STRING))) { NamespacedKey previous = meta.getItemModel(); applyModel(meta, kind); if (!Objects.equals(previous, meta.getItemModel())) item.setItemMeta(meta); return true; } String name = meta.hasDisplayName() ? ChatColor.stripColor(meta.getDisplayName()) : ""; java.util.List<String> lore = meta.hasLore() ? meta.getLore().stream().map(ChatColor::stripColor).toList() : java.util.List.of(); boolean legacyRemote = kind.equals("remote") && item.getType() == Material.NETHER_STAR && name.equals("Airdrop Star") && lore.contains("An exceptionally rare airdrop reward.") && lore.contains("✦ LEGENDARY AIRDROP REWARD ✦"); boolean legacyBeacon = kind.equals("beacon") && item.getType() == Material.BEACON && (name.equals("Airdrop Beacon") && lore.contains("A rare trophy recovered from an airdrop.") || name.equals("Legendary Beacon") && lore.contains("A trophy worthy of a legendary drop.")); if (legacyRemote || legacyBeacon) { tag(item, kind); return true; } return false; }

    /**
     * Falls back to 3 when no count is stored; the item must have meta.
     */
    public int charges(ItemStack item) { ItemMeta meta = item.getItemMeta(); return meta.getPersistentDataContainer().getOrDefault(charges, PersistentDataType.INTEGER, 3); }

    /**
     * Charges are written before tag is called, so tag's getOrDefault keeps them instead of the
     * config default.
     */
    public ItemStack beacon(int charges) { ItemStack item = new ItemStack(Material.BEACON); ItemMeta meta = item.getItemMeta(); meta.getPersistentDataContainer().set(this.charges, PersistentDataType.INTEGER, charges); item.setItemMeta(meta); return tag(item, "beacon"); }

    /**
     * Lowers the main-hand stack by one only after is confirms it is a remote.
     */
    public boolean consumeRemote(Player player) { ItemStack item = player.getInventory().getItemInMainHand(); if (!is(item, "remote") || item.getAmount() < 1) return false; item.setAmount(item.getAmount() - 1); return true; }

    @EventHandler(priority = EventPriority.HIGH) public void interact(PlayerInteractEvent event) {
        // Only main-hand events pass, so the off-hand event fired for the same click is ignored.
        if (event.getHand() != EquipmentSlot.HAND) return; ItemStack item = event.getItem();
        // Block clicks that another handler already denied are left alone.
        if (event.getAction() == org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK && event.useInteractedBlock() == Event.Result.DENY) return;
        if (!is(item, "remote")) return;
        if (event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_AIR && event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) return; Player player = event.getPlayer();
        // Both item use and block use are denied, so the clicked block's own action does not run.
        event.setUseItemInHand(Event.Result.DENY); event.setUseInteractedBlock(Event.Result.DENY);
        // Clicking the active drop's container block upgrades it without needing to sneak.
        // Sneaking while clicking air calls a drop, and any other click only gets the hint.
        if (event.getClickedBlock() != null && plugin.getAirdropManager().getActiveAirdrop() != null && event.getClickedBlock().equals(plugin.getAirdropManager().getActiveAirdrop().getContainerLocation().getBlock())) plugin.getAirdropManager().upgradeWithRemote(player);
        else if (player.isSneaking() && event.getAction() == org.bukkit.event.block.Action.RIGHT_CLICK_AIR) plugin.getAirdropManager().callWithRemote(player);
        else player.sendMessage(ChatColor.YELLOW + "Sneak + right-click air to call a drop, or right-click a cleared epic crate to upgrade it.");
    }
}
