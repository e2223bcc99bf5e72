// Stand-in of the Bukkit API for the stand-in server: a player answers a resource pack offer.
package org.bukkit.event.player;

import java.util.UUID;
import org.bukkit.entity.Player;

public class PlayerResourcePackStatusEvent extends PlayerEvent {
    public enum Status { SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED, DOWNLOADED, INVALID_URL, FAILED_RELOAD, DISCARDED }
    private final UUID id;
    private final Status status;
    public PlayerResourcePackStatusEvent(Player who, UUID id, Status status) { super(who); this.id = id; this.status = status; }
    public UUID getID() { return id; }
    public Status getStatus() { return status; }
}
