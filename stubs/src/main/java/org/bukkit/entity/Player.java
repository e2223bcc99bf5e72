// Stand-in of the Bukkit API for the stand-in server: a connected player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * Extends only these two, unlike Bukkit, whose Player also extends Conversable and
 * PluginMessageRecipient.
 */
public interface Player extends HumanEntity, OfflinePlayer {
    boolean isSneaking();
    void setSneaking(boolean sneaking);
    boolean performCommand(String command);
    void updateInventory();
    void sendActionBar(String message);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void hideEntity(Plugin plugin, Entity entity);
    void showEntity(Plugin plugin, Entity entity);
    boolean canSee(Entity entity);
    void setCompassTarget(Location location);
    void chat(String message);
    void saveData();
    org.bukkit.event.player.PlayerResourcePackStatusEvent.Status getResourcePackStatus();
    void addResourcePack(java.util.UUID id, String url, byte[] hash, net.kyori.adventure.text.Component prompt, boolean force);
}
