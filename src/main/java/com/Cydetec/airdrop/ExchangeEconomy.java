/*
 * Deposits Exchange money rewards through Vault when that plugin is enabled and its classes link;
 * otherwise connect returns a stub that reports unavailable and refuses every deposit.
 */
package com.Cydetec.airdrop;

import org.bukkit.entity.Player;

interface ExchangeEconomy {
    boolean available();
    boolean deposit(Player player, double amount);

    static ExchangeEconomy connect(AirdropPlugin plugin) {
        if (plugin.getServer().getPluginManager().isPluginEnabled("Vault")) {
            // LinkageError covers Vault classes that cannot be loaded, falling through to the
            // stub.
            try { return new VaultExchangeEconomy(plugin); }
            catch (LinkageError exception) { plugin.getLogger().warning("Vault API unavailable; Exchange money rewards disabled."); }
        }
        return new ExchangeEconomy() {
            public boolean available() { return false; }
            public boolean deposit(Player player, double amount) { return false; }
        };
    }
}
