// Stand-in of the Geyser API for the stand-in server: the running Geyser, its event bus and live Bedrock connections.
package org.geysermc.geyser.api;

import java.util.UUID;
import org.bukkit.Bukkit;
import org.geysermc.api.connection.Connection;
import org.geysermc.event.bus.OwnedEventBus;

public interface GeyserApi {
    static GeyserApi api() { return (GeyserApi) Bukkit.getPluginManager().getPlugin("Geyser-Spigot"); }
    OwnedEventBus eventBus();
    /** The live Bedrock connection of the player with this Java UUID, or null. */
    Connection connectionByUuid(UUID javaUuid);
}
