// Stand-in of the Bukkit API for the stand-in server: a loaded plug-in.
package org.bukkit.plugin;

import java.util.logging.Logger;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    boolean isEnabled();
    Logger getLogger();
    PluginDescriptionFile getDescription();
    FileConfiguration getConfig();
    void onEnable();
    void onDisable();
}
