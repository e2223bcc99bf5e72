// Stand-in of Geyser for the stand-in server: the posted event carrying the packs offered to a Bedrock connection.
package org.geysermc.geyser.event.type;

import java.util.List;
import org.geysermc.api.connection.Connection;
import org.geysermc.geyser.api.event.bedrock.SessionLoadResourcePacksEvent;
import org.geysermc.geyser.api.pack.ResourcePack;

public record SessionLoadResourcePacksEventImpl(Connection connection, List<ResourcePack> resourcePacks) implements SessionLoadResourcePacksEvent {}
