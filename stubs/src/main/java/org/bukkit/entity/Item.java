// Stand-in of the Bukkit API for the stand-in server: a dropped item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
    void setItemStack(ItemStack stack);
    void setPickupDelay(int delay);
    void setUnlimitedLifetime(boolean unlimited);
    void setCanPlayerPickup(boolean can);
    void setCanMobPickup(boolean can);
}
