// Stand-in of the Vault plug-in for the stand-in server: registers an in-memory economy in the services manager.
package standin.plugins;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class VaultStandIn extends JavaPlugin implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    @Override public void onEnable() { getServer().getServicesManager().register(Economy.class, this, this, ServicePriority.Normal); }
    public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) return new EconomyResponse(EconomyResponse.ResponseType.FAILURE);
        balances.merge(player.getUniqueId(), amount, Double::sum);
        standin.Console.print("[Vault] " + player.getName() + " +" + amount + " (balance " + getBalance(player) + ")");
        // The response carries only its type here, whereas Vault's EconomyResponse also reports
        // the amount, the new balance and an error message.
        return new EconomyResponse(EconomyResponse.ResponseType.SUCCESS);
    }
}
