// Stand-in of the WorldEdit plug-in for the stand-in server: its presence enables schematic pastes.
package standin.plugins;

public class WorldEditStandIn extends org.bukkit.plugin.java.JavaPlugin {}
