/*
 * Marks armour pieces with a masterwork set name stored in persistent data, and grants potion
 * effects while a player wears a full matching set. equipped accepts a set only when all four
 * armour slots carry the same known tag and each piece has the material that set requires. A timer
 * started by start runs refresh for every online player once per 20 ticks, topping up short
 * effects so they stay active while the set is worn.
 */
package com.Cydetec.airdrop;

import java.util.Collection;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

final class MasterworkSets {
    private static final NamespacedKey KEY = new NamespacedKey("airdrops", "masterwork_set");
    /**
     * Each set name maps to the material prefix its pieces must have. For example, riftwarden
     * pieces must be NETHERITE_HELMET, NETHERITE_CHESTPLATE and so on.
     */
    private static final Map<String, String> MATERIALS = Map.of("trailblazer", "IRON", "wayfinder", "DIAMOND",
            "tidebound", "DIAMOND", "riftwarden", "NETHERITE", "dawnkeeper", "DIAMOND", "starforged", "NETHERITE");

    static void tag(ItemStack item, String set) {
        // Unknown set names are rejected before anything is written to the item.
        if (!MATERIALS.containsKey(set)) throw new IllegalArgumentException("Unknown masterwork set");
        ItemMeta meta = item.getItemMeta(); meta.getPersistentDataContainer().set(KEY, PersistentDataType.STRING, set); item.setItemMeta(meta);
    }

    static String equipped(Player player) {
        PlayerInventory inv = player.getInventory();
        // Slot order here must match the parts array below, because index i pairs a worn piece
        // with its expected suffix.
        ItemStack[] worn = {inv.getHelmet(), inv.getChestplate(), inv.getLeggings(), inv.getBoots()};
        String set = null; String[] parts = {"HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS"};
        for (int i = 0; i < worn.length; i++) {
            if (worn[i] == null || !worn[i].hasItemMeta()) return null;
            String tag = worn[i].getItemMeta().getPersistentDataContainer().get(KEY, PersistentDataType.STRING);
            // An untagged piece, an unknown tag, or a tag on the wrong material ends the check. A
            // wayfinder tag on an IRON_HELMET fails, because DIAMOND_HELMET is expected.
            if (tag == null || !MATERIALS.containsKey(tag) || !worn[i].getType().name().equals(MATERIALS.get(tag) + "_" + parts[i])) return null;
            // Mixing pieces from two sets returns null even when each piece is valid on its own.
            if (set != null && !set.equals(tag)) return null; set = tag;
        }
        return set;
    }

    static void refresh(Player player) {
        // Dead and spectating players are skipped, so no effects are added to them.
        if (player.isDead() || player.getGameMode() == GameMode.SPECTATOR) return;
        String set = equipped(player); if (set == null) return;
        switch (set) {
            case "trailblazer" -> effect(player, PotionEffectType.HASTE);
            case "wayfinder" -> effect(player, PotionEffectType.SPEED);
            case "tidebound" -> { effect(player, PotionEffectType.WATER_BREATHING); effect(player, PotionEffectType.DOLPHINS_GRACE); }
            case "riftwarden" -> effect(player, PotionEffectType.RESISTANCE);
            case "dawnkeeper" -> { effect(player, PotionEffectType.HASTE); effect(player, PotionEffectType.JUMP_BOOST); }
            case "starforged" -> { effect(player, PotionEffectType.FIRE_RESISTANCE); effect(player, PotionEffectType.LUCK); }
        }
    }

    // Tops up the set effect only when no stronger, infinite or longer-lasting effect is active.
    private static void effect(Player player, PotionEffectType type) {
        PotionEffect current = player.getPotionEffect(type);
        // Each effect lasts 60 ticks and the timer runs every 20, so an effect added with 60 ticks
        // has 40 left at the next run and is renewed. Removing the set lets it expire within about
        // three seconds.
        if (current == null || (current.getAmplifier() <= 0 && !current.isInfinite() && current.getDuration() <= 40))
            player.addPotionEffect(new PotionEffect(type, 60, 0, true, false, true));
    }

    /**
     * The first run comes after a 20-tick delay, and later runs follow every 20 ticks for as long
     * as the plugin's scheduler keeps the task.
     */
    static void start(AirdropPlugin plugin) { plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
        for (Player player : plugin.getServer().getOnlinePlayers()) refresh(player);
    }, 20L, 20L); }
}
