// Stand-in of the Bukkit API for the stand-in server: whoever runs a command (the console or a player).
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import org.bukkit.Server;

public interface CommandSender {
    void sendMessage(String message);
    default void sendMessage(String... messages) { for (String message : messages) sendMessage(message); }
    void sendMessage(Component message);
    String getName();
    boolean hasPermission(String permission);
    boolean isOp();
    default Server getServer() { return org.bukkit.Bukkit.getServer(); }
}
