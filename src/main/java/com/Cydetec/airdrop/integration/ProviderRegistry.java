/*
 * Keeps an insertion-ordered set of provider names, stored trimmed and upper-cased, so that
 * adding, removing and checking a name all ignore case and surrounding spaces.
 */
package com.Cydetec.airdrop.integration;

import com.Cydetec.airdrop.AirdropPlugin;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class ProviderRegistry {

    private final AirdropPlugin plugin;
    private final Set<String> registeredProviders = new LinkedHashSet<>();

    public ProviderRegistry(final AirdropPlugin plugin) {
        this.plugin = plugin;
    }

    public void registerDefaultProviders() {
        // Clearing first also drops any providers registered earlier, so only the two defaults
        // remain afterwards.
        registeredProviders.clear();
        registerProvider("VANILLA");
        registerProvider("AIRDROPS");
    }

    /**
     * Returns false for a null or blank name or one already present, for example " vanilla " after
     * the defaults, and logs only for a new name.
     */
    public boolean registerProvider(final String provider) {
        if (provider == null || provider.isBlank()) {
            return false;
        }
        final String normalized = normalizeProvider(provider);
        final boolean added = registeredProviders.add(normalized);
        if (added) {
            plugin.getLogger().info("Registered Airdrops provider: " + normalized);
        }
        return added;
    }

    public boolean unregisterProvider(final String provider) {
        if (provider == null || provider.isBlank()) {
            return false;
        }
        return registeredProviders.remove(normalizeProvider(provider));
    }

    public boolean isProviderAvailable(final String provider) {
        if (provider == null || provider.isBlank()) {
            return false;
        }
        return registeredProviders.contains(normalizeProvider(provider));
    }

    /**
     * A read-only view, so later registrations show through it, but callers can't change the set
     * with it.
     */
    public Set<String> getRegisteredProviders() {
        return Collections.unmodifiableSet(registeredProviders);
    }

    private String normalizeProvider(final String provider) {
        return provider.trim().toUpperCase(Locale.ROOT);
    }
}
