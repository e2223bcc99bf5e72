// Stand-in of the Bukkit API for the stand-in server: how an item is worn (slot and equipment model).
package org.bukkit.inventory.meta.components;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlot;

public interface EquippableComponent {
    void setSlot(EquipmentSlot slot);
    NamespacedKey getModel();
    void setModel(NamespacedKey model);
}
