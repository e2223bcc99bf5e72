// Stand-in of the Bukkit API for the stand-in server: what a living entity wears and holds.
package org.bukkit.inventory;

/**
 * Unlike Bukkit, where EntityEquipment is an interface, this stub is a class that keeps items and
 * drop chances itself unless a player inventory is passed in.
 */
public class EntityEquipment {
    private final PlayerInventory inventory;
    private final ItemStack[] items = new ItemStack[EquipmentSlot.values().length];
    private final float[] dropChances = new float[EquipmentSlot.values().length];

    public EntityEquipment(PlayerInventory inventory) { this.inventory = inventory; java.util.Arrays.fill(dropChances, 0.085F); }

    public ItemStack getItem(EquipmentSlot slot) {
        if (inventory != null) return inventory.getItem(slot);
        ItemStack item = items[slot.ordinal()];
        return item == null ? new ItemStack(org.bukkit.Material.AIR) : item;
    }
    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (inventory != null) inventory.setItem(slot, item);
        else items[slot.ordinal()] = item == null ? null : item.clone();
    }
    public ItemStack getHelmet() { return getItem(EquipmentSlot.HEAD); }
    public ItemStack getChestplate() { return getItem(EquipmentSlot.CHEST); }
    public ItemStack getLeggings() { return getItem(EquipmentSlot.LEGS); }
    public ItemStack getBoots() { return getItem(EquipmentSlot.FEET); }
    public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    public void setHelmet(ItemStack item) { setItem(EquipmentSlot.HEAD, item); }
    public void setChestplate(ItemStack item) { setItem(EquipmentSlot.CHEST, item); }
    public void setLeggings(ItemStack item) { setItem(EquipmentSlot.LEGS, item); }
    public void setBoots(ItemStack item) { setItem(EquipmentSlot.FEET, item); }
    public void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }
    public float getDropChance(EquipmentSlot slot) { return dropChances[slot.ordinal()]; }
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances[slot.ordinal()] = chance; }
    public void setHelmetDropChance(float chance) { setDropChance(EquipmentSlot.HEAD, chance); }
    public void setChestplateDropChance(float chance) { setDropChance(EquipmentSlot.CHEST, chance); }
    public void setLeggingsDropChance(float chance) { setDropChance(EquipmentSlot.LEGS, chance); }
    public void setBootsDropChance(float chance) { setDropChance(EquipmentSlot.FEET, chance); }
}
