// Stand-in of the GriefPrevention plug-in for the stand-in server: its data store finds the claim holding a location, from plugins/GriefPrevention/claims.yml read at start.
package standin.plugins;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class GriefPreventionStandIn extends JavaPlugin {
    public final DataStore dataStore = new DataStore();

    @Override public void onEnable() {
        ConfigurationSection claims = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "claims.yml")).getConfigurationSection("claims");
        if (claims != null) for (String id : claims.getKeys(false)) dataStore.claims.add(new Claim(id, claims.getConfigurationSection(id)));
    }

    /** A claim: a world and two x,z corners (x1, z1, x2, z2), at every height. */
    public record Claim(String id, ConfigurationSection data) {
        boolean holds(Location at) {
            int x = at.getBlockX(), z = at.getBlockZ(), x1 = data.getInt("x1"), x2 = data.getInt("x2"), z1 = data.getInt("z1"), z2 = data.getInt("z2");
            return at.getWorld().getName().equals(data.getString("world")) && x >= Math.min(x1, x2) && x <= Math.max(x1, x2) && z >= Math.min(z1, z2) && z <= Math.max(z1, z2);
        }
    }

    public static class DataStore {
        private final List<Claim> claims = new ArrayList<>();
        /** The claim holding the location, or null; claims span every height, so ignoreHeight and the cached claim change nothing. */
        public Claim getClaimAt(Location at, boolean ignoreHeight, Claim cached) { return claims.stream().filter(c -> c.holds(at)).findFirst().orElse(null); }
    }
}
