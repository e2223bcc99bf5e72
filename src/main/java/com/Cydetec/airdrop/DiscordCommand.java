/*
 * Handles /discord for players. With no argument it sends the Discord message; with reload it runs
 * the content reload for holders of airdrop.discord.admin; any other argument shows a short help
 * list.
 */
package com.Cydetec.airdrop;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DiscordCommand implements CommandExecutor {
    private final AirdropPlugin plugin;

    public DiscordCommand(AirdropPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
            return true;
        }
        // When discord.enabled is false, every use except reload is refused.
        if (!plugin.getConfig().getBoolean("discord.enabled", true)
                && !(args.length > 0 && args[0].equalsIgnoreCase("reload"))) {
            player.sendMessage(ChatColor.RED + "The Discord feature is currently disabled.");
            return true;
        }
        if (args.length == 0) {
            plugin.getDiscordManager().sendDiscordMessage(player);
            return true;
        }
        if (args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("airdrop.discord.admin")) {
                player.sendMessage(ChatColor.RED + "You do not have permission to do this.");
                return true;
            }
            try {
                // A non-empty warning list gets a yellow partial-success message, and a thrown
                // exception is shown in red with its message; only a clean reload reaches the
                // green reply.
                List<String> warnings = plugin.reloadContent();
                if (!warnings.isEmpty()) {
                    player.sendMessage(ChatColor.YELLOW
                            + "Content definitions reloaded; could not refresh "
                            + String.join(", ", warnings) + ". See console.");
                    return true;
                }
            } catch (Exception e) {
                player.sendMessage(ChatColor.RED
                        + "Content reload rejected; running definitions retained: "
                        + e.getMessage());
                return true;
            }
            player.sendMessage(ChatColor.GREEN + "Discord configuration reloaded.");
            return true;
        }
        // Any other first argument shows help, and the reload line is listed only to admins.
        player.sendMessage(ChatColor.DARK_PURPLE + "===== SKYDROP HUB =====");
        player.sendMessage(ChatColor.LIGHT_PURPLE + "/discord");
        if (sender.hasPermission("airdrop.discord.admin")) {
            player.sendMessage(ChatColor.LIGHT_PURPLE + "/discord reload");
        }
        return true;
    }
}
