/*
 * Plugin entry point whose enable and disable hooks do nothing.
 */
package me.cydetec.airdrops;

import org.bukkit.plugin.java.JavaPlugin;

public final class Airdrops extends JavaPlugin {

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
