/*
 * Sends players a clickable community invite, either when one player asks for it or to everyone
 * online on a repeating timer. Switches, invite and message text are re-read from the plugin
 * config on every use. sendDiscordMessage serves one player, and the timer set up by
 * startAutomaticAnnouncements runs broadcastDiscordAnnouncement, which calls sendAnnouncement for
 * each online player. Both paths use built-in text when their configured line list is empty, and
 * otherwise pass each line through sendClickableLine. announcementTask is the only shared state:
 * it is cancelled before each reschedule, so no more than one timer runs.
 */
package com.Cydetec.airdrop;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class DiscordManager {

    private final AirdropPlugin plugin;
    /**
     * Handle of the repeating announcement timer, or null when none is scheduled.
     */
    private BukkitTask announcementTask;
    public DiscordManager(AirdropPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Expects the config as it was before the reload and compares the three scheduling keys, using
     * the same defaults as startAutomaticAnnouncements, so a missing key and its default value
     * count as equal.
     */
    public void reloadScheduling(FileConfiguration previousConfig) {
        FileConfiguration current = plugin.getConfig();

        boolean discordEnabledUnchanged =
                previousConfig.getBoolean("discord.enabled", true)
                        == current.getBoolean("discord.enabled", true);

        boolean announcementsEnabledUnchanged =
                previousConfig.getBoolean("discord.announcements.enabled", true)
                        == current.getBoolean("discord.announcements.enabled", true);

        boolean intervalUnchanged =
                previousConfig.getLong("discord.announcements.interval-minutes", 60L)
                        == current.getLong("discord.announcements.interval-minutes", 60L);

        // only restart the timer when a scheduling setting actually changed
        if (discordEnabledUnchanged && announcementsEnabledUnchanged && intervalUnchanged)
            return;

        // Restarting also resets the timer phase, so the next announcement comes one full interval
        // after the reload.
        startAutomaticAnnouncements();
    }

    public void startAutomaticAnnouncements() {
        // Cancelling first keeps repeated calls and reloads from stacking timers.
        stopAutomaticAnnouncements();

        if (!plugin.getConfig().getBoolean("discord.enabled", true)
                || !plugin.getConfig().getBoolean("discord.announcements.enabled", true)) {
            plugin.getLogger().info("Automatic Discord announcements are disabled.");
            return;
        }

        long intervalMinutes = plugin.getConfig().getLong("discord.announcements.interval-minutes", 60L);
        // A zero or negative interval would give an invalid timer period, so it falls back to 60
        // minutes.
        if (intervalMinutes <= 0L) intervalMinutes = 60L;

        // Converts minutes to server ticks at 20 per second, so 60 minutes gives 60 * 60 * 20 =
        // 72000. It is used as both delay and period, so the first broadcast comes one interval
        // after scheduling.
        long ticks = intervalMinutes * 60L * 20L;

        announcementTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                this::broadcastDiscordAnnouncement,
                ticks,
                ticks
        );

        plugin.getLogger().info("Automatic Discord announcements enabled. Interval: " + intervalMinutes + " minutes.");
    }

    public void stopAutomaticAnnouncements() {
        if (announcementTask != null) {
            announcementTask.cancel();
            announcementTask = null;
        }
    }

    public void sendDiscordMessage(Player player) {
        if (player == null) return;

        if (!plugin.getConfig().getBoolean("discord.enabled", true)) {
            player.sendMessage(color("&cThe Discord feature is currently disabled."));
            return;
        }

        String invite = plugin.getConfig().getString(
                "discord.invite",
                "https://invite.example/community"
        );

        // A key that is present but empty or whitespace-only stops here with a message instead of
        // sending a link with no target.
        if (invite == null || invite.isBlank()) {
            player.sendMessage(color("&cThe Discord invite has not been configured."));
            return;
        }

        // Each configured line becomes its own clickable message. An empty or absent list switches
        // to the built-in block.
        String[] lines = plugin.getConfig()
                .getStringList("discord.command.message")
                .toArray(new String[0]);

        if (lines.length == 0) {
            sendDefaultDiscordMessage(player, invite);
            return;
        }

        for (String line : lines) {
            sendClickableLine(player, line, invite);
        }
    }

    /**
     * Runs on the main thread from the timer. Both switches and the invite are checked on every
     * run, so an invite change takes effect without rescheduling.
     */
    private void broadcastDiscordAnnouncement() {
        if (!plugin.getConfig().getBoolean("discord.enabled", true)) return;
        if (!plugin.getConfig().getBoolean("discord.announcements.enabled", true)) return;

        String invite = plugin.getConfig().getString(
                "discord.invite",
                "https://invite.example/community"
        );

        if (invite == null || invite.isBlank()) return;

        for (Player player : Bukkit.getOnlinePlayers()) {
            sendAnnouncement(player, invite);
        }
    }

    /**
     * The announcement list is read again for each player, so every recipient in one broadcast
     * gets the same text.
     */
    private void sendAnnouncement(Player player, String url) {
        String[] lines = plugin.getConfig()
                .getStringList("discord.announcements.message")
                .toArray(new String[0]);

        if (lines.length == 0) {
            player.sendMessage(
                    Component.text(ChatColor.DARK_PURPLE + "" + "💜 Skyforge Guild" + ChatColor.RESET + " » " + ChatColor.LIGHT_PURPLE + "Join our Discord!")
                            .clickEvent(ClickEvent.openUrl(url))
                            .hoverEvent(HoverEvent.showText(
                                    Component.text("Click to join Skyforge Guild Discord!")
                            ))
            );
            return;
        }

        for (String line : lines) {
            sendClickableLine(player, line, url);
        }
    }
    /**
     * Null entries are skipped. '&' colour codes are translated, and every line opens the same URL
     * and shows the same hover text.
     */
    private void sendClickableLine(Player player, String line, String url) {
        if (line == null) return;

        player.sendMessage(
                Component.text(ChatColor.translateAlternateColorCodes('&', line))
                        .clickEvent(ClickEvent.openUrl(url))
                        .hoverEvent(HoverEvent.showText(
                                Component.text(ChatColor.LIGHT_PURPLE + "Click to join Skyforge Guild Discord!")
                        ))
        );
    }

    /**
     * Only the middle line is clickable; the rest are plain coloured text.
     */
    private void sendDefaultDiscordMessage(Player player, String url) {
        player.sendMessage(color("&5&l════════════════════════════"));
        player.sendMessage(color("&d&l💜 SKYFORGE GUILD"));
        player.sendMessage(color("&7Minecraft Plugin Development Community"));
        player.sendMessage(color("&f"));
        player.sendMessage(
                Component.text(ChatColor.LIGHT_PURPLE + "🔗 Click here to join our Discord!")
                        .clickEvent(ClickEvent.openUrl(url))
                        .hoverEvent(HoverEvent.showText(
                                Component.text(ChatColor.LIGHT_PURPLE + "Join Skyforge Guild")
                        ))
        );
        player.sendMessage(color("&7Plugin Updates &8• &7Beta Testing &8• &7Support"));
        player.sendMessage(color("&5&l════════════════════════════"));
    }

    /**
     * '&' acts as the colour prefix, so "&c" becomes the red chat code.
     */
    private String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
