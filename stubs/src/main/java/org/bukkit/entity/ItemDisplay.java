// Stand-in of the Bukkit API for the stand-in server: a display entity showing an item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {
    enum ItemDisplayTransform { NONE, THIRDPERSON_LEFTHAND, THIRDPERSON_RIGHTHAND, FIRSTPERSON_LEFTHAND, FIRSTPERSON_RIGHTHAND, HEAD, GUI, GROUND, FIXED }
    ItemStack getItemStack();
    void setItemStack(ItemStack stack);
    ItemDisplayTransform getItemDisplayTransform();
    void setItemDisplayTransform(ItemDisplayTransform transform);
}
