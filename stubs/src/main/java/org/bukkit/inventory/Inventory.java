// Stand-in of the Bukkit API for the stand-in server: a fixed-size list of item slots.
package org.bukkit.inventory;

import java.util.*;
import java.util.function.Supplier;
import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;

public class Inventory implements Iterable<ItemStack> {
    private final ItemStack[] slots;
    private final Supplier<InventoryHolder> holder;
    private final String title;
    private final Location location;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(int size, Supplier<InventoryHolder> holder, String title, Location location) {
        this.slots = new ItemStack[size]; this.holder = holder; this.title = title; this.location = location;
    }

    public int getSize() { return slots.length; }
    public String getTitle() { return title; }
    public InventoryHolder getHolder() { return holder == null ? null : holder.get(); }
    public Location getLocation() { return location == null ? null : location.clone(); }
    public List<HumanEntity> getViewers() { return viewers; }
    /** A stack whose amount dropped to 0 reads as an empty slot, as on a server. */
    public ItemStack getItem(int slot) { if (slots[slot] != null && slots[slot].getAmount() <= 0) slots[slot] = null; return slots[slot]; }
    public void setItem(int slot, ItemStack item) { slots[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item; }
    public ItemStack[] getContents() { for (int i = 0; i < slots.length; i++) getItem(i); return slots.clone(); }
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size; expected " + slots.length + " or less");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }
    public boolean isEmpty() { for (ItemStack item : getContents()) if (item != null) return false; return true; }
    public void clear() { Arrays.fill(slots, null); }
    public int firstEmpty() { for (int i = 0; i < storageSize(); i++) if (getItem(i) == null) return i; return -1; }
    protected int storageSize() { return slots.length; }

    /** Stacks onto similar items first, then into empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            // A null element is skipped here, while Bukkit documents an IllegalArgumentException
            // for any null element of the argument.
            if (item == null) continue;
            int remaining = item.getAmount();
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                ItemStack slot = getItem(i);
                if (slot == null || !slot.isSimilar(item)) continue;
                int add = Math.min(remaining, slot.getMaxStackSize() - slot.getAmount());
                if (add > 0) { slot.setAmount(slot.getAmount() + add); remaining -= add; }
            }
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                if (slots[i] != null) continue;
                ItemStack copy = item.clone();
                copy.setAmount(Math.min(remaining, item.getMaxStackSize()));
                slots[i] = copy; remaining -= copy.getAmount();
            }
            if (remaining > 0) { ItemStack rest = item.clone(); rest.setAmount(remaining); left.put(index, rest); }
        }
        return left;
    }

    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            int remaining = items[index].getAmount();
            for (int i = 0; i < slots.length && remaining > 0; i++) {
                if (slots[i] == null || !slots[i].isSimilar(items[index])) continue;
                int take = Math.min(remaining, slots[i].getAmount());
                remaining -= take;
                if (take == slots[i].getAmount()) slots[i] = null; else slots[i].setAmount(slots[i].getAmount() - take);
            }
            if (remaining > 0) { ItemStack rest = items[index].clone(); rest.setAmount(remaining); left.put(index, rest); }
        }
        return left;
    }

    @Override public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }
}
