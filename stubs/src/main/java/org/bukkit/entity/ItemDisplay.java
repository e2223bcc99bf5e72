// Stand-in of the Bukkit API for the stand-in server: a display entity showing an item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {
    enum ItemDisplayTransform { FIXED }
    ItemStack getItemStack();
    void setItemStack(ItemStack stack);
    void setItemDisplayTransform(ItemDisplayTransform transform);
}
