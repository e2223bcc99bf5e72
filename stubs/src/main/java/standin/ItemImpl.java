// Stand-in server: dropped items (pickup by nearby players, merging, despawning after five minutes) with their events.
package standin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.inventory.ItemStack;

public class ItemImpl extends EntityImpl implements Item {
    private ItemStack stack = new ItemStack(Material.STONE);
    private int pickupDelay = 10;
    private boolean unlimited, playerPickup = true, mobPickup = true;

    ItemImpl(Location at) { super(EntityType.ITEM, at); }

    public ItemStack getItemStack() { return stack.clone(); }
    public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
    public void setPickupDelay(int delay) { pickupDelay = delay; }
    public void setUnlimitedLifetime(boolean unlimited) { this.unlimited = unlimited; }
    public void setCanPlayerPickup(boolean can) { playerPickup = can; }
    public void setCanMobPickup(boolean can) { mobPickup = can; }

    @Override public java.util.Map<String, Object> save() { java.util.Map<String, Object> map = super.save(); map.put("item", stack.serialize()); return map; }
    @Override void restore(java.util.Map<?, ?> map) { super.restore(map); stack = ItemStack.deserialize((java.util.Map<?, ?>) map.get("item")); }

    @Override public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay < 32767) pickupDelay--;
        if (!unlimited && ticksLived >= 6000) {
            ItemDespawnEvent event = new ItemDespawnEvent(this);
            Bukkit.getServer().getPluginManager().callEvent(event);
            if (!event.isCancelled()) { remove(); return; }
            ticksLived = 0;
        }
        if (ticksLived % 20 == 0) for (Entity other : getNearbyEntities(0.5, 0.5, 0.5))
            if (other instanceof ItemImpl item && item.isValid() && item.stack.isSimilar(stack) && item.stack.getAmount() + stack.getAmount() <= stack.getMaxStackSize()) {
                ItemMergeEvent event = new ItemMergeEvent(item, this);
                Bukkit.getServer().getPluginManager().callEvent(event);
                if (!event.isCancelled()) { stack.setAmount(stack.getAmount() + item.stack.getAmount()); item.remove(); }
            }
        // Only players pick up items here. The mob-pickup flag is stored, but mobs never take an
        // item, unlike in the game.
        if (pickupDelay > 0 || !playerPickup || !isValid()) return;
        for (Player player : getWorld().getPlayers()) {
            // Reach here is a 1.5-block radius from the player's feet, not the game's enlarged
            // player hitbox.
            if (player.getLocation().distanceSquared(getLocation()) > 2.25 || player.isDead() || player.getGameMode() == org.bukkit.GameMode.SPECTATOR) continue;
            int room = 0;
            for (ItemStack slot : player.getInventory().getStorageContents())
                room += slot == null ? stack.getMaxStackSize() : slot.isSimilar(stack) ? Math.max(0, slot.getMaxStackSize() - slot.getAmount()) : 0;
            int remaining = Math.max(0, stack.getAmount() - room);
            EntityPickupItemEvent event = new EntityPickupItemEvent(player, this);
            if (remaining == stack.getAmount()) continue;
            Bukkit.getServer().getPluginManager().callEvent(event);
            if (event.isCancelled()) continue;
            player.getInventory().addItem(withAmount(stack, stack.getAmount() - remaining));
            Console.receive(player, "pickup", Console.describe(withAmount(stack, stack.getAmount() - remaining)));
            if (remaining == 0) { remove(); return; }
            stack.setAmount(remaining);
        }
    }
    private static ItemStack withAmount(ItemStack item, int amount) { ItemStack copy = item.clone(); copy.setAmount(amount); return copy; }
}
