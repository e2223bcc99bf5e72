// Stand-in of the Bukkit API for the stand-in server: a dropped item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
    void setItemStack(ItemStack stack);
    int getPickupDelay();
    void setPickupDelay(int delay);
    void setUnlimitedLifetime(boolean unlimited);
    boolean isUnlimitedLifetime();
    boolean canPlayerPickup();
    void setCanPlayerPickup(boolean can);
    boolean canMobPickup();
    void setCanMobPickup(boolean can);
}
