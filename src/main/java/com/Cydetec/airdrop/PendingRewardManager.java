/*
 * Keeps per-player lists of reward strings in a YAML file under a data folder, so rewards can be
 * held for later delivery. load must run first. Until it succeeds, adds are logged and dropped,
 * reads return empty lists, and clears and saves do nothing. Every add or clear rewrites the whole
 * file straight away.
 */
package com.Cydetec.airdrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class PendingRewardManager {
    private final JavaPlugin plugin;
    private final File dataFolder;
    private final File rewardsFile;

    private YamlConfiguration rewardsConfig;

    public PendingRewardManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.dataFolder = ContentFiles.file(plugin,"data");
        this.rewardsFile = new File(dataFolder, "pending-rewards.yml");
    }

    /**
     * Creates the folder and an empty file if they are absent. Any failure returns early and
     * leaves rewardsConfig null.
     */
    public void load() {
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create Airdrops data folder.");
            return;
        }

        if (!rewardsFile.exists()) {
            try {
                if (!rewardsFile.createNewFile()) {
                    plugin.getLogger().warning("Could not create pending-rewards.yml.");
                    return;
                }
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to create pending-rewards.yml.");
                e.printStackTrace();
                return;
            }
        }

        rewardsConfig = YamlConfiguration.loadConfiguration(rewardsFile);
    }

    public void addPendingRewards(UUID playerId, List<String> rewards) {
        if (playerId == null || rewards == null || rewards.isEmpty()) {
            return;
        }

        if (rewardsConfig == null) {
            plugin.getLogger().warning("Cannot store pending rewards because pending-rewards.yml is not loaded.");
            return;
        }

        // Entries sit under players.<uuid>.items. New rewards are appended to the stored list, so
        // repeated calls accumulate and duplicates are kept.
        String path = "players." + playerId + ".items";
        List<String> currentRewards = new ArrayList<>(rewardsConfig.getStringList(path));

        currentRewards.addAll(rewards);

        rewardsConfig.set(path, currentRewards);
        save();
    }

    public List<String> getPendingRewards(UUID playerId) {
        if (playerId == null || rewardsConfig == null) {
            return new ArrayList<>();
        }

        String path = "players." + playerId + ".items";
        // Returns a fresh list, so changes the caller makes never touch the loaded config.
        return new ArrayList<>(rewardsConfig.getStringList(path));
    }

    public void clearPendingRewards(UUID playerId) {
        if (playerId == null || rewardsConfig == null) {
            return;
        }

        // Setting null removes the player's whole section, not just the items key.
        String path = "players." + playerId;
        rewardsConfig.set(path, null);
        save();
    }

    /**
     * A failed write is only logged, and the in-memory config keeps the change.
     */
    public void save() {
        if (rewardsConfig == null) {
            return;
        }

        try {
            rewardsConfig.save(rewardsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save pending-rewards.yml.");
            e.printStackTrace();
        }
    }
}
