// Stand-in of the CreatorRuntime plug-in for the stand-in server: createItem(id, amount) makes a tagged item for any valid id.
package standin.plugins;

import java.util.List;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class CreatorRuntimeStandIn extends JavaPlugin {
    public ItemStack createItem(String id, int amount) {
        if (id == null || !id.matches("[a-z0-9_]{1,40}")) return null;
        ItemStack item = new ItemStack(Material.PAPER, Math.max(1, Math.min(64, amount)));
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("Creator item " + id);
        meta.setLore(List.of("CreatorRuntime stand-in item"));
        meta.getPersistentDataContainer().set(new NamespacedKey("creatorruntime", "item_id"), PersistentDataType.STRING, id);
        item.setItemMeta(meta);
        return item;
    }
}
