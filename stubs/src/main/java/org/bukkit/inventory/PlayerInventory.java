// Stand-in of the Bukkit API for the stand-in server: a player's 36 storage slots, armour, off hand and held slot.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class PlayerInventory extends Inventory {
    private final HumanEntity owner;
    private int heldSlot;

    public PlayerInventory(HumanEntity owner) { super(41, () -> owner, "Inventory", null); this.owner = owner; }

    @Override protected int storageSize() { return 36; }
    public ItemStack[] getStorageContents() { return java.util.Arrays.copyOf(getContents(), 36); }
    /**
     * Extra items past 36 are ignored here; Bukkit throws IllegalArgumentException when more than
     * the storage size is given.
     */
    public void setStorageContents(ItemStack[] items) { for (int i = 0; i < 36; i++) setItem(i, i < items.length ? items[i] : null); }
    public HumanEntity getHolder() { return owner; }
    public int getHeldItemSlot() { return heldSlot; }
    /**
     * Any number is stored here; Bukkit rejects a slot outside 0 to 8 with
     * IllegalArgumentException.
     */
    public void setHeldItemSlot(int slot) { heldSlot = slot; }
    public ItemStack getItemInMainHand() { ItemStack item = getItem(heldSlot); return item == null ? new ItemStack(org.bukkit.Material.AIR) : item; }
    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }
    public ItemStack getItemInOffHand() { ItemStack item = getItem(40); return item == null ? new ItemStack(org.bukkit.Material.AIR) : item; }
    public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    public ItemStack getBoots() { return getItem(36); }
    public ItemStack getLeggings() { return getItem(37); }
    public ItemStack getChestplate() { return getItem(38); }
    public ItemStack getHelmet() { return getItem(39); }
    public void setBoots(ItemStack item) { setItem(36, item); }
    public void setLeggings(ItemStack item) { setItem(37, item); }
    public void setChestplate(ItemStack item) { setItem(38, item); }
    public void setHelmet(ItemStack item) { setItem(39, item); }
    public ItemStack getItem(EquipmentSlot slot) {
        return switch (slot) { case HAND -> getItemInMainHand(); case OFF_HAND -> getItemInOffHand(); case FEET -> getBoots(); case LEGS -> getLeggings();
            case CHEST -> getChestplate(); case HEAD -> getHelmet(); default -> null; };
    }
    public void setItem(EquipmentSlot slot, ItemStack item) {
        switch (slot) { case HAND -> setItemInMainHand(item); case OFF_HAND -> setItemInOffHand(item); case FEET -> setBoots(item); case LEGS -> setLeggings(item);
            case CHEST -> setChestplate(item); case HEAD -> setHelmet(item); default -> {} }
    }
}
