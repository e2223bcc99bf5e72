// Stand-in of the Bukkit API for the stand-in server: whoever runs a command (the console or a player).
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(String message);
    void sendMessage(Component message);
    String getName();
    boolean hasPermission(String permission);
}
