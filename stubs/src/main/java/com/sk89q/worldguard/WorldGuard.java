// Stand-in of the WorldGuard API for the stand-in server: each world's regions (corners and flags) from plugins/WorldGuard/regions.yml, read on each lookup.
package com.sk89q.worldguard;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.flags.Flag;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntBinaryOperator;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class WorldGuard {
    private static final WorldGuard INSTANCE = new WorldGuard();
    public static WorldGuard getInstance() { return INSTANCE; }
    public Platform getPlatform() { return new Platform(); }

    public record Platform() { public RegionContainer getRegionContainer() { return new RegionContainer(); } }

    public record RegionContainer() {
        /** The regions naming the world and those naming none (such as __global__). */
        public RegionManager get(World world) {
            File file = new File(((JavaPlugin) Bukkit.getPluginManager().getPlugin("WorldGuard")).getDataFolder(), "regions.yml");
            ConfigurationSection all = YamlConfiguration.loadConfiguration(file).getConfigurationSection("regions");
            Map<String, Region> regions = new LinkedHashMap<>();
            String name = world.bukkit().getName();
            if (all != null) for (String id : all.getKeys(false)) if (all.getConfigurationSection(id).getString("world", name).equals(name)) regions.put(id, new Region(all.getConfigurationSection(id)));
            return new RegionManager(regions);
        }
    }

    public record RegionManager(Map<String, Region> regions) { public Map<String, Region> getRegions() { return regions; } }

    /** A region: two x,y,z corners (x1, y1, z1, x2, y2, z2) and flags by name, such as build: deny. */
    public record Region(ConfigurationSection data) {
        public BlockVector3 getMinimumPoint() { return corner(Math::min); }
        public BlockVector3 getMaximumPoint() { return corner(Math::max); }
        private BlockVector3 corner(IntBinaryOperator pick) {
            return BlockVector3.at(pick.applyAsInt(data.getInt("x1"), data.getInt("x2")), pick.applyAsInt(data.getInt("y1"), data.getInt("y2")), pick.applyAsInt(data.getInt("z1"), data.getInt("z2")));
        }
        public Object getFlag(Flag flag) { String value = data.getString(flag.name()); return value == null ? null : value.toUpperCase(Locale.ROOT); }
    }
}
