// Stand-in of the Vault economy API for the stand-in server: the called members only.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    boolean isEnabled();
    String getName();
    double getBalance(OfflinePlayer player);
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
}
