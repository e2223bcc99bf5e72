/*
 * Runs the plugin's lifecycle by building each module in a fixed order during onEnable, holding
 * one reference per module, and handing them to other code through getters. getConfig returns a
 * staged YamlConfiguration once applyMainConfig has set one, and reloadConfig drops it again.
 * onEnable installs content, optionally migrates the layout and replays interrupted terrain work
 * before anything can spawn encounters. A failure in either of those steps disables the plugin and
 * returns early, so later fields stay null, which is why onDisable checks each one before use.
 */
package com.Cydetec.airdrop;

import com.Cydetec.airdrop.boss.BossListener;
import com.Cydetec.airdrop.boss.BossManager;
import com.Cydetec.airdrop.boss.PendingRewardListener;
import com.Cydetec.airdrop.eclipse.EclipseModule;
import com.Cydetec.airdrop.event.EventManager;
import com.Cydetec.airdrop.event.EventMobListener;
import com.Cydetec.airdrop.integration.ProviderRegistry;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class AirdropPlugin extends JavaPlugin {

    /**
     * Staged configuration that takes precedence over the file Bukkit loaded; null means no staged
     * config is active.
     */
    private FileConfiguration liveConfig;
    private EclipseModule eclipse;
    private RecoveryTransaction terrainRecovery;
    private DropDelivery delivery;
    private DropDashboard dashboard; private CreatorContent creatorContent; private PlacementProtection placementProtection;
    private EncounterMobCleanup mobCleanup;
    private AirdropExchange exchange;
    private LandmarkCatalog landmarks;
    private AirdropTrophies trophies; private MobCosmetics mobCosmetics;
    private AirdropItems utilityItems; private BeaconAttractors beaconAttractors;
    private RewardPacks rewardPacks; private AchievementMenu achievements; private VisualUpgrade visualUpgrade; private PlacedItemVisuals placedItemVisuals;
    private LootManager lootManager;
    private AirdropManager airdropManager;
    private AirdropListener airdropListener;
    private DiscordManager discordManager;
    private PendingRewardManager pendingRewardManager;
    private ProviderRegistry providerRegistry;
    private BossManager bossManager;
    private EventManager eventManager;

    @Override
    public FileConfiguration getConfig() {
        // Until applyMainConfig stores a staged config, callers get Bukkit's file-backed config;
        // after that they get the staged object.
        return liveConfig == null ? super.getConfig() : liveConfig;
    }

    @Override
    public void reloadConfig() {
        super.reloadConfig();
        // Clearing the staged config after Bukkit rereads the file makes getConfig fall back to
        // the fresh file contents, so a plain reload discards staged values.
        liveConfig = null;
    }

    /**
     * Only the reference is stored, so later changes to the staged object show through getConfig
     * without anything being written to disk.
     */
    void applyMainConfig(YamlConfiguration staged) {
        liveConfig = staged;
    }

    public List<String> reloadContent() throws Exception {
        return ContentReload.run(this);
    }

    public EclipseModule getEclipse() { return eclipse; }
    RecoveryTransaction getTerrainRecovery() { return terrainRecovery; }
    public DropDelivery getDelivery() { return delivery; }

    public CreatorContent getCreatorContent() { return creatorContent; }
    public PlacementProtection getPlacementProtection() { return placementProtection; }
    public EncounterMobCleanup getMobCleanup() { return mobCleanup; }

    public AirdropExchange getExchange() { return exchange; }

    /**
     * Reloading the exchange reloads everything ContentReload.run handles, not the exchange alone.
     */
    public void reloadExchange() throws Exception { reloadContent(); }
    public LandmarkCatalog getLandmarks() { return landmarks; }
    public AirdropTrophies getTrophies() { return trophies; }
    public MobCosmetics getMobCosmetics() { return mobCosmetics; }
    public AirdropItems getUtilityItems() { return utilityItems; }
    public BeaconAttractors getBeaconAttractors() { return beaconAttractors; }
    public RewardPacks getRewardPacks() { return rewardPacks; }
    public AchievementMenu getAchievements() { return achievements; }
    public PlacedItemVisuals getPlacedItemVisuals() { return placedItemVisuals; }
    public VisualUpgrade getVisualUpgrade() { return visualUpgrade; }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        // Every saveResource call on this plugin, including the ones in onEnable, goes through
        // ContentFiles.resource instead of Bukkit's default copy into the data folder.
        ContentFiles.resource(this, resourcePath, replace);
    }

    @Override
    public void onEnable() {
        // Checked before saveDefaultConfig can create files, so the result reflects the data
        // folder as it was at startup.
        boolean newInstall = ContentInstall.fresh(getDataFolder().toPath());
        // Apply config updates before any module reads configuration values.
        saveDefaultConfig();
        reloadConfig();
        if (newInstall) ContentInstall.initialiseFresh(this);

        ContentInstall.core(this);
        // Compact layout migration is opt-in through the config.
        if (getConfig().getBoolean("content-layout.compact", false)) {
            try {
                ContentLayout.migrate(getDataFolder().toPath());
            } catch (Exception e) {
                getLogger().severe("Content migration stopped: " + e.getMessage());
                // Disabling and then returning stops the rest of enable, leaving every later
                // module field null.
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
        }
        // Terrain recovery runs before any airdrop scheduler can start.
        terrainRecovery = new RecoveryTransaction(getDataFolder().toPath().resolve("state/terrain-recovery.bin"));
        try {
            // The callback replays each saved plan through
            // TerrainRecoveryReplay.restoreWithTickets; the info line is logged only when recover
            // returns true.
            if (terrainRecovery.recover(plan -> TerrainRecoveryReplay.restoreWithTickets(plan, this)))
                getLogger().info("Restored interrupted airdrop terrain before enabling encounters.");
        } catch (Exception e) {
            getLogger().severe("Terrain recovery stopped: " + e.getMessage() + ". Saved recovery data retained; resolve before enabling AirDrops.");
            getServer().getPluginManager().disablePlugin(this); return;
        }
        placementProtection = new PlacementProtection(this);
        mobCleanup = new EncounterMobCleanup(this);
        getServer().getPluginManager().registerEvents(mobCleanup, this);
        // scanLoaded is deferred to a later server tick through the scheduler instead of running
        // inline during enable.
        getServer().getScheduler().runTask(this, mobCleanup::scanLoaded);
        // Install and load landmark rules before encounters can start.
        landmarks = new LandmarkCatalog(this); landmarks.installAndLoad();
        // Defaults are written only when the file is missing, so edits made on the server survive
        // restarts.
        if (!ContentFiles.file(this, "resource-pack.yml").exists()) saveResource("resource-pack.yml", false);
        if (!ContentFiles.file(this, "mob-cosmetics.yml").exists()) saveResource("mob-cosmetics.yml", false);
        mobCosmetics = new MobCosmetics(this);
        trophies = new AirdropTrophies(this);
        getServer().getPluginManager().registerEvents(trophies, this);
        // Restore trophy visuals on chunks already loaded by server startup.
        getServer().getScheduler().runTask(this, trophies::refreshLoadedDisplays);
        utilityItems = new AirdropItems(this); beaconAttractors = new BeaconAttractors(this);
        getServer().getPluginManager().registerEvents(utilityItems, this); getServer().getPluginManager().registerEvents(beaconAttractors, this);
        if (!ContentFiles.file(this, "legendary-custom.yml").exists()) saveResource("legendary-custom.yml", false);
        visualUpgrade = new VisualUpgrade(this); getServer().getPluginManager().registerEvents(visualUpgrade, this);
        // getCommand returns null for a command absent from plugin.yml, so this command and the
        // other unguarded ones must be declared there or setExecutor throws.
        getCommand("advisuals").setExecutor(visualUpgrade);
        placedItemVisuals = new PlacedItemVisuals(this); getServer().getPluginManager().registerEvents(placedItemVisuals, this); placedItemVisuals.start(); MasterworkSets.start(this);
        exchange = new AirdropExchange(this);
        getServer().getPluginManager().registerEvents(exchange, this);
        getCommand("adexchange").setExecutor(exchange);
        getCommand("adexchange").setTabCompleter(exchange);
        rewardPacks = new RewardPacks(this); getServer().getPluginManager().registerEvents(rewardPacks, this);
        getCommand("adrewards").setExecutor(rewardPacks); getCommand("adrewards").setTabCompleter(rewardPacks);
        achievements = new AchievementMenu(this); getServer().getPluginManager().registerEvents(achievements, this);
        // Players get the menu, while any other sender gets a text reply; returning true in both
        // cases keeps Bukkit from printing the usage message.
        if (getCommand("airdropachievements") != null) getCommand("airdropachievements").setExecutor((sender, command, label, args) -> { if (sender instanceof Player player) achievements.open(player); else sender.sendMessage("Open this menu in game."); return true; });
        // Install shipped structures that are missing from the data folder.
        for (String shippedStructure : List.of("supply_landing", "field_camp", "arcane_outpost", "guardian_arena"))
            if (!ContentFiles.file(this, "structures/" + shippedStructure + ".schem").exists())
                saveResource("structures/" + shippedStructure + ".schem", false);
        // 600 ticks is 30 seconds at 20 ticks per second, and the first run also waits 600 ticks.
        // bossManager is null-checked because it is assigned after this timer is scheduled and
        // stays null if enable stops before that point.
        getServer().getScheduler().runTaskTimer(this, () -> { achievements.save(); if (bossManager != null) bossManager.getHistory().save(); }, 600L, 600L);
        // No existence check comes first here, so whether an existing loot.yml is kept depends on
        // how ContentFiles.resource treats replace set to false.
        saveResource("loot.yml", false);
        providerRegistry = new ProviderRegistry(this);
        // Providers are registered before EventManager, which receives this registry.
        providerRegistry.registerDefaultProviders();
        bossManager = new BossManager(this); bossManager.loadBosses();
        pendingRewardManager = new PendingRewardManager(this); pendingRewardManager.load();
        getServer().getPluginManager().registerEvents(new PendingRewardListener(pendingRewardManager), this);
        // EventManager is handed the same BossManager and ProviderRegistry instances, so both must
        // already exist.
        eventManager = new EventManager(this, bossManager, providerRegistry); eventManager.loadEvents(); eventManager.startProgressHints();
        getServer().getPluginManager().registerEvents(eventManager.getSpawnAnimations(), this); getServer().getPluginManager().registerEvents(eventManager, this);
        creatorContent = new CreatorContent(this); getServer().getPluginManager().registerEvents(creatorContent, this);
        lootManager = new LootManager(this);
        airdropManager = new AirdropManager(this);
        discordManager = new DiscordManager(this);
        // Register delivery and dashboard before any automatic encounter can spawn.
        delivery = new DropDelivery(this); getServer().getPluginManager().registerEvents(delivery, this);
        dashboard = new DropDashboard(this); getServer().getPluginManager().registerEvents(dashboard, this);
        getCommand("addrops").setExecutor(dashboard);
        getCommand("adadmin").setExecutor(dashboard);
        airdropManager.startAutomaticAirdrops();

        airdropListener = new AirdropListener(this);
        getServer().getPluginManager().registerEvents(new LandmarkProtection(this), this);
        getServer().getPluginManager().registerEvents(airdropListener, this);
        // These two listeners share the bossManager and eventManager instances created above, so
        // encounter state is seen the same way from every path.
        getServer().getPluginManager().registerEvents(new BossListener(this, bossManager, eventManager), this); getServer().getPluginManager().registerEvents(new EventMobListener(eventManager), this);

        if (getCommand("airdrop") != null) {
            getCommand("airdrop").setExecutor(new AirdropCommand(this));
        }

        if (getCommand("discord") != null) {
            DiscordCommand discordCommand = new DiscordCommand(this);
            getCommand("discord").setExecutor(discordCommand);
            if (getCommand("dc") != null) {
                getCommand("dc").setExecutor(discordCommand);
            }
        }

        // Announcements start only after discordManager exists and the discord commands are wired.
        discordManager.startAutomaticAnnouncements();
        // A failing Eclipse module is logged but does not disable the plugin.
        try { eclipse = new EclipseModule(this); } catch (Exception e) { getLogger().severe("Eclipse module not started: " + e.getMessage()); }

        getLogger().info("Airdrop plugin has been enabled!");
        // A missing key counts as enabled; here the value only chooses which log line is printed.
        if (getConfig().getBoolean("discord.enabled", true)) {
            getLogger().info("Discord integration enabled.");
        } else {
            getLogger().info("Discord integration disabled.");
        }
    }

    @Override
    public void onDisable() {
        // Stop producing and mutating state before the final saves below.
        if (delivery != null) delivery.close();
        // Achievements and boss history are saved here as well as by the 30-second timer, so
        // changes since the last timer run are kept.
        if (eclipse != null) eclipse.close(); if (placedItemVisuals != null) placedItemVisuals.stop(); if (exchange != null) exchange.close(); if (mobCosmetics != null) mobCosmetics.close(); if (achievements != null) achievements.save(); if (rewardPacks != null) rewardPacks.shutdown();
        if (airdropManager != null) airdropManager.stopAutomaticAirdrops(); // Stop new delayed encounters before active cleanup.
        if (airdropManager != null) {
            // A RuntimeException from cleanup is caught so the saves below still run; the journal
            // stays on disk for recover at the next enable.
            try { airdropManager.clearActiveAirdrop(); }
            catch (RuntimeException e) { getLogger().severe("Terrain cleanup incomplete at shutdown; keeping recovery journal: " + e.getMessage()); }
        }
        LandingAreaLoader.closeAll(this); // Release landing area loaders after cleanup completes.
        // Pending rewards are saved before events and bosses are torn down.
        if (pendingRewardManager != null) pendingRewardManager.save();
        if (eventManager != null) eventManager.stopAllEvents();
        if (bossManager != null) bossManager.removeAllActiveBosses();
        // Boss history is saved after active bosses are removed, so changes made by that removal
        // are included.
        if (bossManager != null) bossManager.getHistory().save();
        if (discordManager != null) discordManager.stopAutomaticAnnouncements();
        getLogger().info("Airdrop plugin has been disabled!");
    }

    public LootManager getLootManager() {
        return lootManager;
    }

    public AirdropManager getAirdropManager() {
        return airdropManager;
    }

    public AirdropListener getAirdropListener() {
        return airdropListener;
    }

    public DiscordManager getDiscordManager() {
        return discordManager;
    }

    public ProviderRegistry getProviderRegistry() { return providerRegistry; }
    public BossManager getBossManager() { return bossManager; }
    public EventManager getEventManager() { return eventManager; }
    public PendingRewardManager getPendingRewardManager() { return pendingRewardManager; }
}
