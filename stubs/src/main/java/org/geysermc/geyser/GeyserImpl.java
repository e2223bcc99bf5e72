// Stand-in of Geyser for the stand-in server: the running Geyser instance and its configuration.
package org.geysermc.geyser;

import org.bukkit.Bukkit;
import org.geysermc.geyser.configuration.GeyserConfig;

public interface GeyserImpl {
    static GeyserImpl getInstance() { return (GeyserImpl) Bukkit.getPluginManager().getPlugin("Geyser-Spigot"); }
    GeyserConfig config();
}
