// Stand-in of the Bukkit API for the stand-in server: a stack of items with its meta.
package org.bukkit.inventory;

import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import standin.ItemMetaImpl;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMetaImpl meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) {
        if (type == null) throw new IllegalArgumentException("Material cannot be null");
        this.type = type; this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta == null ? ItemMetaImpl.forMaterial(type) : meta.clone(); }
    public boolean setItemMeta(ItemMeta itemMeta) {
        // This always returns true, while Bukkit returns false when the meta is not applicable to
        // the item's type; a meta of another implementation fails the cast here with
        // ClassCastException.
        meta = itemMeta == null ? null : ItemMetaImpl.convert((ItemMetaImpl) itemMeta, type);
        return true;
    }

    public void addEnchantment(Enchantment enchantment, int level) {
        if (!enchantment.canEnchantItem(this)) throw new IllegalArgumentException("Specified enchantment cannot be applied to this itemstack");
        if (level < enchantment.getStartLevel() || level > enchantment.getMaxLevel()) throw new IllegalArgumentException("Enchantment level is either too low or too high (given " + level + ")");
        addUnsafeEnchantment(enchantment, level);
    }
    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        ItemMeta m = getItemMeta(); m.addEnchant(enchantment, level, true); setItemMeta(m);
    }

    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && Objects.equals(hasItemMeta() ? meta : null, other.hasItemMeta() ? other.meta : null);
    }
    @Override public boolean equals(Object o) { return o instanceof ItemStack s && amount == s.amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null); }
    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    /** Stand-in of ConfigurationSerializable, as YAML files store items: type, amount and the meta values the stand-in keeps. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        // The class-name key is put into the map here; in Bukkit, serialize leaves it out and
        // saving to YAML adds it.
        map.put("==", "org.bukkit.inventory.ItemStack");
        map.put("type", type.name());
        map.put("amount", amount);
        if (hasItemMeta()) map.put("meta", meta.serialize());
        return map;
    }
    public static ItemStack deserialize(Map<?, ?> map) {
        ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")), ((Number) map.get("amount")).intValue());
        if (map.get("meta") instanceof Map<?, ?> values) item.setItemMeta(ItemMetaImpl.deserialize(item.type, values));
        return item;
    }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }
}
