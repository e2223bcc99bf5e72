// Stand-in of the Floodgate API for the stand-in server: the running Floodgate and whether a player came from Bedrock.
package org.geysermc.floodgate.api;

import java.util.UUID;
import org.bukkit.Bukkit;

public interface FloodgateApi {
    static FloodgateApi getInstance() { return (FloodgateApi) Bukkit.getPluginManager().getPlugin("floodgate"); }
    boolean isFloodgatePlayer(UUID uuid);
}
