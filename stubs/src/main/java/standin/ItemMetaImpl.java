// Stand-in server: the item meta kinds the stand-in items carry (public, because the plug-in finds setItemModel by reflection).
package standin;

import java.util.*;
import com.google.common.collect.Multimap;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMetaImpl implements ItemMeta {
    final Material material;
    String displayName;
    List<String> lore;
    NamespacedKey itemModel;
    Equippable equippable;
    Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    PersistentDataContainer data = new PersistentDataContainer();
    boolean modifiersCleared;
    ArmorTrim trim;
    Color color;
    ItemStack[] contents;

    ItemMetaImpl(Material material) { this.material = material; }

    /**
     * Only armor and containers get their own meta kind here. Bukkit gives many other materials
     * their own kind, such as PotionMeta for potions, which this returns as plain meta.
     */
    public static ItemMetaImpl forMaterial(Material m) {
        String n = m.name();
        boolean armor = n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS");
        if (armor && n.startsWith("LEATHER_")) return new Leather(m);
        if (armor) return new Armor(m);
        if (Tile.isContainer(m)) return new StateMeta(m);
        return new ItemMetaImpl(m);
    }
    public static ItemMetaImpl convert(ItemMetaImpl from, Material type) {
        ItemMetaImpl to = forMaterial(type);
        to.displayName = from.displayName; to.lore = from.lore == null ? null : new ArrayList<>(from.lore);
        to.itemModel = from.itemModel; to.equippable = from.equippable == null ? null : from.equippable.copy();
        to.enchants = new LinkedHashMap<>(from.enchants); to.data = from.data.copy(); to.modifiersCleared = from.modifiersCleared;
        if (to instanceof ArmorMeta) to.trim = from.trim;
        if (to instanceof LeatherArmorMeta) to.color = from.color;
        if (to instanceof BlockStateMeta && from.contents != null) to.contents = copy(from.contents);
        return to;
    }

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName == null ? "" : displayName; }
    public void setDisplayName(String name) { displayName = name == null || name.isEmpty() ? null : name; }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public boolean hasItemModel() { return itemModel != null; }
    public NamespacedKey getItemModel() { return itemModel; }
    public void setItemModel(NamespacedKey model) { itemModel = model; }
    public boolean hasEquippable() { return equippable != null; }
    public EquippableComponent getEquippable() { return equippable == null ? new Equippable(defaultSlot(material), null) : equippable.copy(); }
    public void setEquippable(EquippableComponent component) { equippable = component == null ? null : ((Equippable) component).copy(); }
    /**
     * Bukkit also refuses a level below the enchantment's start level unless restrictions are
     * ignored. Here only the maximum is checked, so level 0 is accepted.
     */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && level > enchantment.getMaxLevel()) return false;
        return !Objects.equals(enchants.put(enchantment, level), level);
    }
    public boolean hasEnchants() { return !enchants.isEmpty(); }
    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }
    /**
     * The modifiers themselves are dropped and only whether the map was null or empty is kept,
     * unlike Bukkit, which stores them.
     */
    public boolean setAttributeModifiers(Multimap<Attribute, AttributeModifier> modifiers) { modifiersCleared = modifiers == null || modifiers.isEmpty(); return true; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public void setTrim(ArmorTrim trim) { this.trim = trim; }
    public Color getColor() { return color == null ? Color.fromRGB(0xA06540) : color; }
    public void setColor(Color color) { this.color = color; }
    public boolean hasBlockState() { return contents != null; }
    public BlockState getBlockState() {
        Container state = Tile.unplaced(material);
        if (contents != null) state.getInventory().setContents(copy(contents));
        return state;
    }
    /**
     * Only the inventory contents are kept, whereas Bukkit keeps the whole block state.
     */
    public void setBlockState(BlockState state) {
        if (!(state instanceof Container container) || state.getType() != material) throw new IllegalArgumentException("Invalid blockState for " + material);
        contents = copy(container.getInventory().getContents());
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && itemModel == null && equippable == null && enchants.isEmpty() && data.isEmpty()
                && !modifiersCleared && trim == null && color == null && (contents == null || Arrays.stream(contents).allMatch(Objects::isNull));
    }
    private static ItemStack[] copy(ItemStack[] items) { return Arrays.stream(items).map(i -> i == null ? null : i.clone()).toArray(ItemStack[]::new); }
    static EquipmentSlot defaultSlot(Material m) {
        String n = m.name();
        return n.endsWith("_HELMET") ? EquipmentSlot.HEAD : n.endsWith("_CHESTPLATE") || m == Material.ELYTRA ? EquipmentSlot.CHEST
                : n.endsWith("_LEGGINGS") ? EquipmentSlot.LEGS : n.endsWith("_BOOTS") ? EquipmentSlot.FEET : EquipmentSlot.HAND;
    }

    /** Name, lore, model, enchantments and plug-in data (single values, each with its type) as plain values. */
    public Map<String, Object> serialize() {
        // Equippable, trim, colour, container contents and attribute modifiers are left out,
        // though Bukkit's serialized meta keeps them, so deserialize brings them back empty.
        Map<String, Object> map = new LinkedHashMap<>(), levels = new LinkedHashMap<>(), values = data.serialize();
        if (displayName != null) map.put("display-name", displayName);
        if (lore != null) map.put("lore", new ArrayList<>(lore));
        if (itemModel != null) map.put("item-model", itemModel.toString());
        enchants.forEach((e, level) -> levels.put(e.getKey().toString(), level));
        if (!levels.isEmpty()) map.put("enchants", levels);
        if (!values.isEmpty()) map.put("data", values);
        return map;
    }
    public static ItemMetaImpl deserialize(Material material, Map<?, ?> map) {
        ItemMetaImpl meta = forMaterial(material);
        meta.displayName = (String) map.get("display-name");
        if (map.get("lore") instanceof List<?> lines) meta.lore = lines.stream().map(String::valueOf).collect(java.util.stream.Collectors.toList());
        if (map.get("item-model") != null) meta.itemModel = NamespacedKey.fromString((String) map.get("item-model"));
        if (map.get("enchants") instanceof Map<?, ?> levels) levels.forEach((k, v) -> meta.enchants.put(Enchantment.getByKey(NamespacedKey.fromString((String) k)), ((Number) v).intValue()));
        if (map.get("data") instanceof Map<?, ?> values) meta.data.deserialize(values);
        return meta;
    }

    @Override public ItemMetaImpl clone() { return convert(this, material); }
    @Override public boolean equals(Object o) {
        return o instanceof ItemMetaImpl m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && Objects.equals(itemModel, m.itemModel) && Objects.equals(equippable, m.equippable) && enchants.equals(m.enchants)
                && data.equals(m.data) && modifiersCleared == m.modifiersCleared && Objects.equals(trim, m.trim) && Objects.equals(color, m.color)
                && Arrays.equals(contents, m.contents);
    }
    @Override public int hashCode() { return Objects.hash(displayName, lore, itemModel); }
    @Override public String toString() {
        return "meta{" + (displayName == null ? "" : "name=" + displayName) + (lore == null ? "" : ", lore=" + lore)
                + (itemModel == null ? "" : ", model=" + itemModel) + (enchants.isEmpty() ? "" : ", enchants=" + enchants.size()) + "}";
    }

    public static class Armor extends ItemMetaImpl implements ArmorMeta { Armor(Material m) { super(m); } }
    public static class Leather extends ItemMetaImpl implements ArmorMeta, LeatherArmorMeta { Leather(Material m) { super(m); } }
    public static class StateMeta extends ItemMetaImpl implements BlockStateMeta { StateMeta(Material m) { super(m); } }

    public static final class Equippable implements EquippableComponent {
        private EquipmentSlot slot;
        private NamespacedKey model;
        Equippable(EquipmentSlot slot, NamespacedKey model) { this.slot = slot; this.model = model; }
        public void setSlot(EquipmentSlot slot) { this.slot = slot; }
        public NamespacedKey getModel() { return model; }
        public void setModel(NamespacedKey model) { this.model = model; }
        Equippable copy() { return new Equippable(slot, model); }
        @Override public boolean equals(Object o) { return o instanceof Equippable e && e.slot == slot && Objects.equals(e.model, model); }
        @Override public int hashCode() { return Objects.hash(slot, model); }
    }
}
