// Stand-in of the Geyser API for the stand-in server: the resource packs about to be sent to a Bedrock connection.
package org.geysermc.geyser.api.event.bedrock;

import java.util.List;
import org.geysermc.geyser.api.event.connection.ConnectionEvent;
import org.geysermc.geyser.api.pack.ResourcePack;

public interface SessionLoadResourcePacksEvent extends ConnectionEvent {
    List<ResourcePack> resourcePacks();
}
