/*
 * Runs the /airdrop admin command and its tab completion, sending each request to the plugin's
 * airdrop, landmark, boss, event, loot, utility-item and reload services based on the first
 * argument. onCommand wraps the dispatcher. An IllegalStateException whose innermost cause is an
 * IOException becomes a console warning and a red chat message; any other exception is rethrown.
 * Every subcommand except loot returns true, so the server never prints its own usage text. Tab
 * completion follows the same argument positions as the dispatcher and filters suggestions by the
 * last typed word.
 */
package com.Cydetec.airdrop;

import com.Cydetec.airdrop.boss.BossHistory;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

public class AirdropCommand implements TabExecutor {

    private final AirdropPlugin plugin;

    public AirdropCommand(AirdropPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns false instead of throwing only when the innermost cause of the IllegalStateException
     * is an IOException. The cause chain is walked to its end, so an IOException nested at any
     * depth counts. Any other IllegalStateException is rethrown unchanged. Callers use the boolean
     * to decide whether to print their own success message.
     */
    private boolean clearSafely(CommandSender sender) {
        try { plugin.getAirdropManager().clearActiveAirdrop(); return true; }
        catch (IllegalStateException e) {
            Throwable cause = e; while (cause.getCause() != null) cause = cause.getCause();
            if (!(cause instanceof java.io.IOException)) throw e;
            plugin.getLogger().warning("Airdrop cleanup paused: " + cause.getMessage());
            sender.sendMessage(ChatColor.RED + "Cleanup paused because the terrain could not safely be restored. The backup is retained; see the console for details.");
            return false;
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Applies the same IOException-rooted filter to every subcommand, not just clear and stop.
        // A failure in any branch then reaches the sender as a message and returns true instead of
        // escaping as a command error.
        try { return executeCommand(sender, command, label, args); }
        catch (IllegalStateException e) {
            Throwable cause = e; while (cause.getCause() != null) cause = cause.getCause();
            if (!(cause instanceof java.io.IOException)) throw e;
            plugin.getLogger().warning("Airdrop operation paused: " + cause.getMessage());
            sender.sendMessage(ChatColor.RED + "The previous drop could not safely be cleared. Its terrain backup is retained; see the console for details.");
            return true;
        }
    }

    /**
     * The permission check comes before everything else, so a sender without airdrop.admin gets
     * only the refusal, even for the bare help listing.
     */
    private boolean executeCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("airdrop.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(ChatColor.YELLOW + "/airdrop loot list|give|roll | /airdrop clear");
            sender.sendMessage(ChatColor.GOLD + "===== AIRDROP =====");
            sender.sendMessage(ChatColor.YELLOW + "/airdrop start");
            sender.sendMessage(ChatColor.YELLOW + "/airdrop stop");
            sender.sendMessage(ChatColor.YELLOW + "/airdrop reload");
            sender.sendMessage(ChatColor.YELLOW + "/airdrop info");
            sender.sendMessage(ChatColor.YELLOW + "/airdrop test <rarity>");
            sender.sendMessage(ChatColor.YELLOW + "/airdrop boss spawn <boss-id>");
            sender.sendMessage(ChatColor.YELLOW + "/airdrop event start <event-id>");
            return true;
        }

        if (args[0].equalsIgnoreCase("landmark")) {
            // Needs a player sender and an id; console senders or a missing id fall through to the
            // usage line. A null catalog is handled like an unknown id. The rarity passed to
            // spawnTestAirdrop is read from the landmark's own definition, not from the command.
            if (sender instanceof Player player && args.length >= 2) { LandmarkCatalog catalog = plugin.getLandmarks(); var definition = catalog == null ? null : catalog.definition(args[1]); if (definition == null) { sender.sendMessage("Unknown landmark. Use " + "/airdrop landmarks [rarity]"); return true; } plugin.getAirdropManager().spawnTestAirdrop(definition.getString("rarity"), args[1], player); sender.sendMessage("Use /airdrop info for the placed drop location. If placement failed, the message above explains the next check."); return true; }
            sender.sendMessage("In game: /airdrop landmark <id>"); return true;
        }
        if (args[0].equalsIgnoreCase("landmarks")) {
            // Prints enabled only when a catalog exists and reports itself enabled. The optional
            // second argument is lower-cased with the root locale before it is passed to ids; with
            // no argument, ids gets null, the same value tab completion uses for the full list.
            LandmarkCatalog catalog = plugin.getLandmarks(); sender.sendMessage("Landmarks: " + (catalog != null && catalog.enabled() ? "enabled" : "disabled")); if (catalog != null) for (String id : catalog.ids(args.length > 1 ? args[1].toLowerCase(java.util.Locale.ROOT) : null)) sender.sendMessage(id); return true;
        }
        if (args[0].equalsIgnoreCase("history")) {
            BossHistory history = plugin.getBossManager().getHistory();
            // With a second argument, an id is kept if it starts with that text or if its boss
            // type equals it case-insensitively; with none, every id is kept.
            java.util.List<String> ids = history.ids().stream().filter(id -> args.length < 2 || id.startsWith(args[1]) || history.type(id).equalsIgnoreCase(args[1])).toList();
            if (ids.isEmpty()) { sender.sendMessage("No boss history found."); }
            // Only the last ten matches are shown. With 25 matches, skip(15) leaves entries 16 to
            // 25; with fewer than ten, max(0, …) keeps the skip at zero. substring(0, 8) requires
            // every id to have at least eight characters.
            for (String id : ids.stream().skip(Math.max(0, ids.size() - 10)).toList()) { sender.sendMessage(ChatColor.GOLD + history.type(id) + " #" + id.substring(0, 8) + " | " + history.status(id) + " | fights " + history.encounters(id) + " | escapes " + history.escapes(id) + " | " + history.ability(id)); sender.sendMessage(ChatColor.GRAY + "Lifetime rivals: " + String.join(", ", history.rankings(id, false))); sender.sendMessage(ChatColor.GRAY + "Last fight: " + String.join(", ", history.rankings(id, true))); sender.sendMessage(ChatColor.GRAY + history.outcome(id)); }
            return true;
        }
        if (args[0].equalsIgnoreCase("utility")) {
            // A third argument names the target, and getPlayerExact gives null for anyone not
            // online. Without it, the sender is the target if it is a player, otherwise null,
            // which is caught just below.
            Player target = args.length > 2 ? plugin.getServer().getPlayerExact(args[2]) : (sender instanceof Player player ? player : null);
            if (target == null) { sender.sendMessage("Specify an online player: /airdrop utility <remote|beacon|trophy> <player>"); return true; }
            // Runs before the item kind is checked, so a full inventory is refused even for an
            // invalid kind.
            if (target.getInventory().firstEmpty() < 0) { sender.sendMessage("Make an empty inventory slot available first."); return true; }
            // Beacon charges come from utility-items.beacon.attractions, default 3, clamped to
            // 1..100; a configured 0 gives 1 and 250 gives 100. The remote is a plain nether star
            // passed through tag. Whatever addItem cannot fit is dropped at the target's location.
            if (args.length >= 2 && (args[1].equalsIgnoreCase("remote") || args[1].equalsIgnoreCase("beacon") || args[1].equalsIgnoreCase("trophy"))) { org.bukkit.inventory.ItemStack item = args[1].equalsIgnoreCase("trophy") ? plugin.getTrophies().create() : args[1].equalsIgnoreCase("remote") ? plugin.getUtilityItems().tag(new org.bukkit.inventory.ItemStack(org.bukkit.Material.NETHER_STAR), "remote") : plugin.getUtilityItems().beacon(Math.max(1, Math.min(100, plugin.getConfig().getInt("utility-items.beacon.attractions", 3)))); for (org.bukkit.inventory.ItemStack left : target.getInventory().addItem(item).values()) target.getWorld().dropItemNaturally(target.getLocation(), left); return true; }
            sender.sendMessage("Usage: /airdrop utility <remote|beacon|trophy>"); return true;
        }
        // The loot handler's return value is passed back unchanged, unlike every other branch
        // here.
        if (args[0].equalsIgnoreCase("loot")) return new LootAdminCommand(plugin).execute(sender, args);

        if (args[0].equalsIgnoreCase("clear")) {
            if (clearSafely(sender)) sender.sendMessage(ChatColor.GREEN + "Active drop and arena cleared; automatic schedule retained.");
            return true;
        }

        if (args[0].equalsIgnoreCase("start")) {
            plugin.getAirdropManager().startCountdown();
            sender.sendMessage(ChatColor.GREEN + "Airdrop countdown started!");
            return true;
        }

        if (args[0].equalsIgnoreCase("stop")) {
            // Automatic drops are stopped before the clear is attempted. If the clear is paused,
            // the schedule is already off, and the yellow line confirms only that part.
            plugin.getAirdropManager().stopAutomaticAirdrops();
            if (clearSafely(sender)) sender.sendMessage(ChatColor.GREEN + "Airdrops and any active countdown have been stopped.");
            else sender.sendMessage(ChatColor.YELLOW + "Automatic airdrops and the countdown are stopped.");
            return true;
        }

        if (args[0].equalsIgnoreCase("test")) {
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + "Usage: /airdrop test <common|rare|epic|legendary>");
                return true;
            }
            String rarity = args[1].toLowerCase();
            // Only these four rarities are accepted; the same list is offered by tab completion
            // for loot and landmarks.
            if (!rarity.equals("common") && !rarity.equals("rare") && !rarity.equals("epic") && !rarity.equals("legendary")) {
                sender.sendMessage(ChatColor.RED + "Invalid rarity.");
                sender.sendMessage(ChatColor.YELLOW + "Use: common, rare, epic, legendary");
                return true;
            }
            plugin.getAirdropManager().spawnTestAirdrop(rarity);
            sender.sendMessage(ChatColor.GREEN + "Test " + rarity + " airdrop spawned.");
            return true;
        }
        if (args[0].equalsIgnoreCase("boss")) {
            if (args.length < 2) { sender.sendMessage(ChatColor.RED + "Usage: /airdrop boss spawn <boss-id>"); return true; }
            if (args[1].equalsIgnoreCase("spawn")) {
                if (args.length < 3) { sender.sendMessage(ChatColor.RED + "Usage: /airdrop boss spawn <boss-id>"); return true; }
                if (sender instanceof Player player) {
                    String bossId = args[2];
                    if (!plugin.getBossManager().hasBoss(bossId)) { sender.sendMessage(ChatColor.RED + "Unknown boss: " + bossId); return true; }
                    // Places the boss five blocks along the player's full look direction, vertical
                    // part included; looking straight down puts it five blocks below the player's
                    // feet.
                    org.bukkit.Location loc = player.getLocation().clone().add(player.getLocation().getDirection().normalize().multiply(5));
                    // A null result from spawnBoss means the spawn failed; the details go to the
                    // console, not the sender.
                    if (plugin.getBossManager().spawnBoss(bossId, loc) == null) { sender.sendMessage(ChatColor.RED + "Boss '" + bossId + "' could not be spawned. Check the console."); return true; }
                    sender.sendMessage(ChatColor.GREEN + "Spawned boss: " + bossId);
                } else { sender.sendMessage(ChatColor.RED + "This command must be used by a player."); }
                return true;
            }
            sender.sendMessage(ChatColor.RED + "Usage: /airdrop boss spawn <boss-id>");
            return true;
        }
        if (args[0].equalsIgnoreCase("event")) {
            if (args.length < 2) { sender.sendMessage(ChatColor.RED + "Usage: /airdrop event start <event-id>"); return true; }
            if (args[1].equalsIgnoreCase("start")) {
                if (args.length < 3) { sender.sendMessage(ChatColor.RED + "Usage: /airdrop event start <event-id>"); return true; }
                if (sender instanceof Player player) {
                    String eventId = args[2];
                    if (!plugin.getEventManager().hasEvent(eventId)) { sender.sendMessage(ChatColor.RED + "Unknown event: " + eventId); return true; }
                    org.bukkit.Location loc = player.getLocation().clone();
                    // The event starts at a copy of the player's own location, with null as the
                    // second argument. A null result means it could not start.
                    if (plugin.getEventManager().startEvent(eventId, null, loc) == null) { sender.sendMessage(ChatColor.RED + "Event '" + eventId + "' could not be started. Check the console."); return true; }
                    sender.sendMessage(ChatColor.GREEN + "Started event: " + eventId);
                } else { sender.sendMessage(ChatColor.RED + "This command must be used by a player."); }
                return true;
            }
            sender.sendMessage(ChatColor.RED + "Usage: /airdrop event start <event-id>");
            return true;
        }
        if (args[0].equalsIgnoreCase("info")) {
            Airdrop airdrop = plugin.getAirdropManager().getActiveAirdrop();
            if (airdrop == null) {
                sender.sendMessage(ChatColor.YELLOW + "There is currently no active airdrop.");
                return true;
            }
            // The world is checked for null before getName is called on it below.
            if (airdrop.getLocation().getWorld() == null) {
                sender.sendMessage(ChatColor.RED + "The airdrop world could not be found.");
                return true;
            }
            sender.sendMessage(ChatColor.GOLD + "===== ACTIVE AIRDROP =====");
            sender.sendMessage(ChatColor.YELLOW + "World: " + ChatColor.WHITE + airdrop.getLocation().getWorld().getName());
            sender.sendMessage(ChatColor.YELLOW + "X: " + ChatColor.WHITE + airdrop.getLocation().getBlockX());
            sender.sendMessage(ChatColor.YELLOW + "Y: " + ChatColor.WHITE + airdrop.getLocation().getBlockY());
            sender.sendMessage(ChatColor.YELLOW + "Z: " + ChatColor.WHITE + airdrop.getLocation().getBlockZ());
            return true;
        }
        if (args[0].equalsIgnoreCase("reload")) {
            // reloadContent returns the names of parts it could not refresh; an empty list means
            // full success. A thrown exception is reported with its message, and the green
            // confirmation is skipped.
            try { List<String> failures = plugin.reloadContent(); if (!failures.isEmpty()) { sender.sendMessage(ChatColor.YELLOW + "Content definitions reloaded; could not refresh " + String.join(", ", failures) + ". See console."); return true; } }
            catch (Exception e) { sender.sendMessage(ChatColor.RED + "Content reload rejected; running definitions retained: " + e.getMessage()); return true; }
            sender.sendMessage(ChatColor.GREEN + "Airdrop configuration reloaded!");
            return true;
        }

        sender.sendMessage(ChatColor.RED + "Unknown command. Use /airdrop for help.");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without the admin permission get no suggestions at all.
        if (!sender.hasPermission("airdrop.admin")) return List.of();
        List<String> values = List.of();
        if (args.length == 1) {
            values = List.of("start", "stop", "reload", "info", "test", "boss", "event", "history", "utility", "loot", "clear", "landmarks", "landmark");

        } else if (args.length == 2 && args[0].equalsIgnoreCase("landmark") && plugin.getLandmarks() != null) {
            // Landmark ids are offered only when a catalog exists; otherwise this branch is
            // skipped and later branches are tried.
            values = plugin.getLandmarks().ids(null);
        } else if (args.length == 2 && args[0].equalsIgnoreCase("landmarks")) {
            values = List.of("common", "rare", "epic", "legendary");
        } else if (args[0].equalsIgnoreCase("loot")) {
            // Loot arguments are positional: action, then rarity, then loot key for give or count
            // for roll, then an online player name for give or roll.
            if (args.length == 2) values = List.of("list", "give", "roll");
            else if (args.length == 3) values = List.of("common", "rare", "epic", "legendary");
            else if (args.length == 4 && args[1].equalsIgnoreCase("give")) values = plugin.getLootManager().lootKeys(args[2].toLowerCase(java.util.Locale.ROOT));
            else if (args.length == 4 && args[1].equalsIgnoreCase("roll")) values = List.of("1", "5", "10");
            else if (args.length == 5 && (args[1].equalsIgnoreCase("give") || args[1].equalsIgnoreCase("roll"))) values = plugin.getServer().getOnlinePlayers().stream().map(Player::getName).toList();
        } else if (args[0].equalsIgnoreCase("utility")) {
            if (args.length == 2) values = List.of("remote", "beacon", "trophy");
            else if (args.length == 3) values = plugin.getServer().getOnlinePlayers().stream().map(Player::getName).toList();
        }
        // Suggestions are matched case-insensitively against the last typed word; for example,
        // "Le" keeps "legendary".
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(java.util.Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(java.util.Locale.ROOT).startsWith(prefix)).toList();
    }
}
