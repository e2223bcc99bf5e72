/*
 * Adapts the Vault economy service to the ExchangeEconomy interface. It looks up the registered
 * provider on every call rather than caching it, so a provider registered or replaced later is
 * picked up.
 */
package com.Cydetec.airdrop;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

final class VaultExchangeEconomy implements ExchangeEconomy {
    private final AirdropPlugin plugin;

    VaultExchangeEconomy(AirdropPlugin plugin) {
        this.plugin = plugin;
    }

    private Economy provider() {
        RegisteredServiceProvider<Economy> registration = plugin.getServer().getServicesManager()
                .getRegistration(Economy.class);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    public boolean available() {
        Economy provider = provider();
        return provider != null && provider.isEnabled();
    }

    @Override
    public boolean deposit(Player player, double amount) {
        Economy provider = provider();
        // A deposit counts only when a provider exists, reports itself enabled and returns a
        // successful transaction; every other case yields false.
        return provider != null && provider.isEnabled()
                && provider.depositPlayer(player, amount).transactionSuccess();
    }
}
