// Stand-in of the Bukkit API for the stand-in server: something that carries plug-in data.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
