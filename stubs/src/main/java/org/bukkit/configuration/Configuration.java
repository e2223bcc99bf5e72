// Stand-in of the Bukkit configuration API for the stand-in server.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    Configuration getDefaults();
}
