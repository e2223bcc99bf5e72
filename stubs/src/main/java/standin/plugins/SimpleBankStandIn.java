// Stand-in of the SimpleBank plug-in for the stand-in server: its bank command opens the player's bank, a chest view kept in memory.
package standin.plugins;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;

public class SimpleBankStandIn extends JavaPlugin {
    private final Map<UUID, Inventory> banks = new HashMap<>();

    @Override public void onEnable() {
        getCommand("bank").setExecutor((sender, command, label, args) -> {
            if (sender instanceof Player p) p.openInventory(banks.computeIfAbsent(p.getUniqueId(), id -> getServer().createInventory(null, 27, "Bank")));
            return true;
        });
    }
}
