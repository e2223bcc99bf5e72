// Stand-in of the floodgate plug-in for the stand-in server: players connected through the Geyser stand-in are Floodgate players.
package standin.plugins;

import java.util.UUID;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.geyser.api.GeyserApi;

public class FloodgateStandIn extends JavaPlugin implements FloodgateApi {
    public boolean isFloodgatePlayer(UUID uuid) { return GeyserApi.api().connectionByUuid(uuid) != null; }
}
