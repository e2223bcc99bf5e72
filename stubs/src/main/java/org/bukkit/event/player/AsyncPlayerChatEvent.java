// Stand-in of the Bukkit API for the stand-in server: a player chats.
package org.bukkit.event.player;

import java.util.Set;
import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerEvent {
    private String message;
    private final Set<Player> recipients;
    public AsyncPlayerChatEvent(Player who, String message, Set<Player> recipients) { super(who); this.message = message; this.recipients = recipients; }
    public String getMessage() { return message; }
    public Set<Player> getRecipients() { return recipients; }
}
