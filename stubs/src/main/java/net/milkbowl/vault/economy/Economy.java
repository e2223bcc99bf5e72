// Stand-in of the Vault economy API for the stand-in server: the called members only.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    boolean isEnabled();
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
