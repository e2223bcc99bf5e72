/*
 * Connects server entity events to the boss history, achievements and airdrop events. Hits from a
 * player or a player's projectile are credited to the history, to achievements and to the event's
 * damage tally. Any damage to a tracked boss schedules a bar and health refresh for the next tick.
 * A boss death rewards this fight's opponents, unregisters the boss, announces the top three
 * damage dealers and passes the event on. Every handler runs at MONITOR and skips cancelled
 * events, so it sees only damage and deaths that actually go through.
 */
package com.Cydetec.airdrop.boss;

import com.Cydetec.airdrop.AirdropPlugin;
import com.Cydetec.airdrop.event.EventInstance;
import com.Cydetec.airdrop.event.EventManager;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;

public class BossListener implements Listener {

    private final AirdropPlugin plugin;
    private final BossManager bossManager;
    private final EventManager eventManager;

    public BossListener(AirdropPlugin plugin, BossManager bossManager, EventManager eventManager) {
        this.plugin = plugin;
        this.bossManager = bossManager;
        this.eventManager = eventManager;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBossDamagedByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        // Only entities currently registered as bosses are tracked.
        if (bossManager.getActiveBoss(entity.getUniqueId()) == null) return;

        EventInstance instance = eventManager.getEventByBoss(entity.getUniqueId());
        // Damage done before the event starts or after it ends earns no credit.
        if (instance == null || !instance.isActive()) return;

        Player attacker = null;
        // Melee hits and projectiles shot by a player count; any other damager, such as a mob or a
        // block, earns nothing.
        if (event.getDamager() instanceof Player player) attacker = player;
        else if (event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            attacker = shooter;
        }
        if (attacker == null) return;

        // Count only the damage the boss could actually lose
        double damage = Math.min(event.getFinalDamage(), entity.getHealth());
        // All three tallies receive the same capped value; the history ignores it if the entity
        // has no bound identity.
        bossManager.getHistory().damage(entity.getUniqueId(), attacker.getUniqueId(), attacker.getName(), damage);
        plugin.getAchievements().award(attacker.getUniqueId(), "damage", damage);
        instance.addDamageContribution(attacker.getUniqueId(), damage);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBossDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        BossInstance activeBoss = bossManager.getActiveBoss(entity.getUniqueId());
        if (activeBoss == null) return;

        // Health is only updated after the event, so read it on the next tick
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The instance captured at damage time is refreshed, not looked up again.
            activeBoss.updateBossBarProgress();
            eventManager.handleBossHealthUpdate(entity.getUniqueId());
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBossDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        BossInstance activeBoss = bossManager.getActiveBoss(entity.getUniqueId());
        if (activeBoss == null) return;

        EventInstance instance = eventManager.getEventByBoss(entity.getUniqueId());
        // Achievements are given only when the boss belongs to an event.
        if (instance != null) {
            String identity = bossManager.getHistory().identity(entity.getUniqueId());
            // This is a revenge kill when the identity had escaped at least once; an unbound
            // entity gives a null identity and so 0 escapes.
            boolean revenge = bossManager.getHistory().escapes(identity) > 0;
            // Opponents come from the history's current-fight totals, so everyone with credited
            // damage is rewarded, not just the top three.
            for (UUID player : bossManager.getHistory().currentOpponents(entity.getUniqueId())) {
                plugin.getAchievements().award(player, "bosses", 1.0);
                if (revenge) plugin.getAchievements().award(player, "veterans", 1.0);
            }
        }

        // The instance is marked defeated and its bar refreshed before the manager drops the boss.
        activeBoss.setDefeated(true);
        activeBoss.updateBossBarProgress();
        bossManager.unregisterBoss(entity.getUniqueId());

        plugin.getLogger().info("Boss '" + activeBoss.getDefinition().getId() + "' was defeated.");

        if (instance != null) {
            Bukkit.broadcastMessage(ChatColor.DARK_GRAY + "==============================");
            Bukkit.broadcastMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "TOP BOSS DAMAGE");

            // A one-element array is used because the lambda can only capture an effectively final
            // variable but needs to increment the rank.
            final int[] rank = {1};
            instance.getDamageContributions().entrySet().stream()
                    .sorted(Map.Entry.<UUID, Double>comparingByValue().reversed())
                    .limit(3)
                    .forEachOrdered(entry -> {
                        OfflinePlayer offline = Bukkit.getOfflinePlayer(entry.getKey());
                        // The UUID text is shown when the server has no name for that player.
                        String name = offline.getName() != null ? offline.getName() : entry.getKey().toString();
                        Bukkit.broadcastMessage(
                                ChatColor.GOLD + "#" + rank[0] + " "
                                        + ChatColor.YELLOW + name
                                        + ChatColor.GRAY + " - "
                                        + ChatColor.WHITE + String.format(Locale.ROOT, "%.1f", entry.getValue())
                                        + ChatColor.RED + " damage"
                        );
                        rank[0]++;
                    });
            Bukkit.broadcastMessage(ChatColor.DARK_GRAY + "==============================");
        }

        if (instance != null) {
            // The event is handed to the event manager last, after the history reads and the
            // broadcast.
            eventManager.handleBossDefeated(instance, entity.getUniqueId());
        }
    }
}
