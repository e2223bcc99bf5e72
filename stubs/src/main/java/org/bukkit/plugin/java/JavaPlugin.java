// Stand-in of the Bukkit API for the stand-in server: base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder, file;
    private URLClassLoader loader;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    /** Stand-in hook: the server hands the plug-in its place before enabling it. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file, URLClassLoader loader) {
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.file = file; this.loader = loader;
        this.logger = standin.Console.pluginLogger(description.getName());
    }

    public final String getName() { return description.getName(); }
    public final PluginDescriptionFile getDescription() { return description; }
    public final Server getServer() { return server; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return logger; }
    public final boolean isEnabled() { return enabled; }
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }
    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}
    public PluginCommand getCommand(String name) { return server.getPluginCommand(this, name); }

    public InputStream getResource(String name) {
        try {
            URL url = loader.findResource(name);
            if (url == null) return null;
            var connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) { return null; }
    }
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
            File out = new File(dataFolder, resourcePath);
            out.getParentFile().mkdirs();
            if (!out.exists() || replace) Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
        } catch (IOException e) { logger.log(Level.SEVERE, "Could not save " + resourcePath + " to " + dataFolder, e); }
    }

    public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
    }
    public void saveDefaultConfig() { if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false); }
    public void saveConfig() {
        try { getConfig().save(new File(dataFolder, "config.yml")); }
        catch (IOException e) { logger.log(Level.SEVERE, "Could not save config to " + new File(dataFolder, "config.yml"), e); }
    }
    @Override public String toString() { return description.getFullName(); }
}
