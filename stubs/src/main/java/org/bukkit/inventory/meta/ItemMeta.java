// Stand-in of the Bukkit API for the stand-in server: an item's name, lore, model, enchantments and plug-in data.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import com.google.common.collect.Multimap;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    List<String> getLore();
    void setLore(List<String> lore);
    boolean hasItemModel();
    NamespacedKey getItemModel();
    void setItemModel(NamespacedKey model);
    boolean hasEquippable();
    EquippableComponent getEquippable();
    void setEquippable(EquippableComponent equippable);
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
    boolean hasEnchants();
    Map<Enchantment, Integer> getEnchants();
    boolean setAttributeModifiers(Multimap<Attribute, AttributeModifier> modifiers);
    ItemMeta clone();
}
