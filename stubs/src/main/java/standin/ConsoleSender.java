// Stand-in server: the console as a command sender (an operator), and offline players.
package standin;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/**
 * Messages go to Console.print; offline players are online while Bukkit.getPlayer finds their id.
 */
public class ConsoleSender implements CommandSender {
    public void sendMessage(String message) { for (String line : message.split("\n")) Console.print(line); }
    public void sendMessage(Component message) { Console.print(Console.plain(message)); }
    public String getName() { return "CONSOLE"; }
    public boolean hasPermission(String permission) { return true; }

    public static OfflinePlayer offline(UUID id, String name) {
        return new OfflinePlayer() {
            public UUID getUniqueId() { return id; }
            public String getName() { return name; }
            public boolean isOnline() { return Bukkit.getPlayer(id) != null; }
        };
    }
}
