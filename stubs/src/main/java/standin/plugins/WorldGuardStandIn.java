// Stand-in of the WorldGuard plug-in for the stand-in server: its presence enables the region lookups of com.sk89q.worldguard (plugins/WorldGuard/regions.yml).
package standin.plugins;

public class WorldGuardStandIn extends org.bukkit.plugin.java.JavaPlugin {}
