// Stand-in of the Bukkit API for the stand-in server: keyed lookups.
package org.bukkit;

import org.bukkit.enchantments.Enchantment;

public interface Registry<T> {
    Registry<Enchantment> ENCHANTMENT = Enchantment::getByKey;

    T get(NamespacedKey key);
}
