/*
 * Runs each airdrop feature from its first command to its visible result on a test server, sending
 * console-style commands through run and matching the printed lines. Most tests use bootLegacy,
 * while a few use plain boot for the core install. Helpers read the active drop's crate and loot,
 * format positions offset from a block, and fight through an encounter. The tests cover the
 * automatic timer, admin commands, loot and utility items, claims and contests, expiry, remotes,
 * beacons, landmarks and their protection, terrain recovery after a crash, placement checks,
 * shutdown, and crate resistance.
 */
package com.Cydetec.airdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Each airdrop job of issue 5, run from its start through console lines on the stand-in server. */
class AirdropJobsTest extends StandInTest {
    /**
     * Returns the container position of the active drop, which the drop may set apart from its
     * location.
     */
    Location crate() { return plugin.getAirdropManager().getActiveAirdrop().getContainerLocation(); }
    /**
     * Reads the inventory from the block's current state, so each call sees the crate's contents
     * at that moment.
     */
    Inventory loot() { return ((Container) crate().getBlock().getState()).getInventory(); }
    Player player(String name) { return server.server().getPlayerExact(name); }
    /**
     * Produces the block coordinates of l shifted by the offsets, as the space-separated text that
     * tp, use, break and place take; a crate at 0 64 14 with dx 1 gives "1 64 14".
     */
    static String at(Location l, int dx, int dy, int dz) { return (l.getBlockX() + dx) + " " + (l.getBlockY() + dy) + " " + (l.getBlockZ() + dz); }
    static boolean holds(Inventory inventory, Material type) { return Arrays.stream(inventory.getContents()).anyMatch(i -> i != null && i.getType() == type); }

    /** Hits every mob until the drop's encounter ends (at most ten rounds). */
    List<String> clearEncounter(String who) {
        List<String> out = new ArrayList<>();
        // Stops once the drop is no longer event-locked, or after ten rounds. Each round first
        // waits 60 ticks so mobs can appear, then hits every living entity that is neither a
        // player nor an armor stand for 10000.
        for (int round = 0; round < 10 && plugin.getAirdropManager().getActiveAirdrop().isEventLocked(); round++) {
            out.addAll(run("tick 60"));
            for (Entity e : player(who).getWorld().getEntities())
                if (e instanceof LivingEntity && !(e instanceof Player) && !(e instanceof org.bukkit.entity.ArmorStand)) out.addAll(run("hit " + who + " " + e.getEntityId() + " 10000"));
        }
        // One last 60-tick wait runs after the loop, so the caller sees the state after the final
        // hits.
        out.addAll(run("tick 60"));
        return out;
    }

    @Test
    void automaticTimerCountsDownThenPlacesAFilledDrop() throws Exception {
        bootLegacy();
        // The long wait lets the automatic schedule fire; the following 800 ticks cover the
        // 30-second countdown (600 ticks at 20 per second) and the landing.
        List<String> out = run("join Alex op", "tick 36000", "tick 800");
        assertPrinted(out, "An airdrop is incoming in 30 seconds!");
        assertPrinted(out, "Airdrop in 1 seconds!");
        assertPrinted(out, "World: world | Location: X:");
        // A placed drop must already hold loot.
        assertFalse(loot().isEmpty());
        run("stop");
        // Core install: a bare chest descends and stays, even far from any player.
        Files.walk(dir).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        boot();
        // Here the drop is started by command, and 1000 ticks in all cover the countdown and the
        // descent.
        assertPrinted(run("join Alex op", "airdrop start", "tick 800", "tick 200"), "The reward crate has touched down!");
        assertEquals(Material.CHEST, crate().getBlock().getType());
        assertFalse(loot().isEmpty());
    }

    @Test
    void adminCommandsHelpTestInfoStartStopClearAndTabCompletion() throws Exception {
        bootLegacy();
        run("join Alex op", "join Bob");
        // Bob joined without op, so the command refuses him before any subcommand runs.
        assertPrinted(run("as Bob airdrop test rare"), "[Bob] chat: You do not have permission to use this command.");
        assertPrinted(run("airdrop"), "/airdrop test <rarity>");
        assertPrinted(run("airdrop test mythic"), "Invalid rarity.");
        assertPrinted(run("airdrop test"), "Usage: /airdrop test <common|rare|epic|legendary>");
        assertPrinted(run("airdrop info"), "There is currently no active airdrop.");
        assertPrinted(run("airdrop start"), "An airdrop is incoming in 30 seconds!");
        assertPrinted(run("airdrop stop"), "The airdrop countdown has been cancelled.");
        // 700 ticks is longer than the 600-tick countdown, so the absence of a drop shows that
        // stop really cancelled it.
        run("tick 700");
        assertNull(plugin.getAirdropManager().getActiveAirdrop());
        assertPrinted(run("airdrop test rare"), "Test rare airdrop spawned.");
        Location crate = crate();
        // The info output includes the active drop's block X.
        assertPrinted(run("airdrop info"), "X: " + plugin.getAirdropManager().getActiveAirdrop().getLocation().getBlockX());
        assertPrinted(run("airdrop clear"), "Active drop and arena cleared; automatic schedule retained.");
        // Clearing removes the crate block while, as the message says, keeping the automatic
        // schedule.
        assertTrue(crate.getBlock().getType().isAir());
        assertPrinted(run("airdrop bogus"), "Unknown command. Use /airdrop for help.");
        // Tab completion is checked for subcommands, for the loot entry names of a rarity, and for
        // utility names filtered by the typed prefix.
        assertPrinted(run("tab airdrop "), "landmarks, landmark]");
        assertPrinted(run("tab airdrop loot give common "), "weathered_gear");
        assertPrinted(run("tab airdrop utility b"), "[beacon]");
    }

    @Test
    void lootListGiveAndRoll() throws Exception {
        bootLegacy();
        run("join Alex op");
        // The bad arguments come first: page 2 of a one-page pool, an unknown rarity, an unknown
        // entry, a give with no player, and a roll count of 0.
        List<String> out = run("airdrop loot list legendary", "airdrop loot list legendary 2", "airdrop loot list mythic", "airdrop loot give rare nope Alex",
                "airdrop loot give rare diamond", "airdrop loot roll epic 0 Alex", "airdrop loot give rare diamond Alex", "airdrop loot roll epic 3 Alex");
        for (String text : List.of("legendary loot (1/1)", "ancient_sigil", "Choose a page from 1 to 1", "Unknown or empty loot pool: mythic",
                "Unknown loot entry. Use /airdrop loot list rare", "Specify an online player as the last argument.", "Rolls must be between 1 and 54.",
                "Gave 1 loot roll(s) to Alex.", "Gave 3 loot roll(s) to Alex.")) assertPrinted(out, text);
        // The valid give put a diamond in Alex's inventory.
        assertTrue(holds(player("Alex").getInventory(), Material.DIAMOND));
        // Rolling 54 needs 54 empty slots; Alex already holds items from the earlier gives and
        // rolls, so the whole command is refused.
        assertPrinted(run("airdrop loot roll epic 54 Alex"), "Make 54 empty inventory slots available; nothing was given.");
    }

    @Test
    void utilityItemsAreGiven() throws Exception {
        bootLegacy();
        run("join Alex op");
        assertPrinted(run("airdrop utility remote"), "Specify an online player");
        assertPrinted(run("airdrop utility cake Alex"), "Usage: /airdrop utility <remote|beacon|trophy>");
        run("airdrop utility remote Alex", "airdrop utility beacon Alex", "as Alex airdrop utility trophy");
        Inventory inventory = player("Alex").getInventory();
        // The three utilities land in slots 0, 1 and 2 in the order given, and the beacon starts
        // with 3 charges.
        assertTrue(plugin.getUtilityItems().is(inventory.getItem(0), "remote"));
        assertEquals(3, plugin.getUtilityItems().charges(inventory.getItem(1)));
        assertEquals(Material.END_CRYSTAL, inventory.getItem(2).getType());
        // 2112 stone is 33 stacks of 64, which with the three utilities fills all 36 main
        // inventory slots.
        run("give Alex STONE 2112");
        assertPrinted(run("airdrop utility remote Alex"), "Make an empty inventory slot available first.");
    }

    @Test
    void claimFinishesAndOnlyTheOwnerRemovesTheEmptiedDrop() throws Exception {
        bootLegacy();
        run("join Alex op", "join Bob", "airdrop test rare");
        Location crate = crate();
        run("tp Alex " + at(crate, 1, 0, 0), "tp Bob " + at(crate, -1, 0, 0));
        // Alex, one block east, uses the crate, and 240 ticks (12 seconds) let the claim complete.
        List<String> out = run("use Alex " + at(crate, 0, 0, 0), "tick 240");
        assertPrinted(out, "[Alex] bossbar: ⚔ Alex is claiming the airdrop!");
        assertPrinted(out, "Claiming Airdrop... 1s");
        assertPrinted(out, "Alex has claimed the airdrop!");
        // Once the drop is claimed, only Alex may open or break the crate, and breaking it first
        // needs an empty crate.
        assertPrinted(run("use Bob " + at(crate, 0, 0, 0)), "[Bob] chat: This airdrop belongs to Alex!");
        assertPrinted(run("break Bob " + at(crate, 0, 0, 0)), "[Bob] chat: Only the claimant can remove this airdrop");
        assertPrinted(run("break Alex " + at(crate, 0, 0, 0)), "Take all the loot first");
        run("use Alex " + at(crate, 0, 0, 0));
        // A single chest has 27 slots, and clicking each one takes its loot out.
        for (int slot = 0; slot < 27; slot++) run("click Alex " + slot);
        run("close Alex");
        assertPrinted(run("break Alex " + at(crate, 0, 0, 0)), "You removed your claimed airdrop and restored the ground.");
        assertNull(plugin.getAirdropManager().getActiveAirdrop());
        // After the break, both the crate block and the block under it read as air.
        assertTrue(crate.getBlock().getType().isAir() && crate.getBlock().getRelative(0, -1, 0).getType().isAir());
        // Opening the crate by another route also starts a claim.
        run("airdrop test rare");
        run("tp Alex " + at(crate(), 1, 0, 0));
        // Opening the inventory directly, without the use command, still has to start a claim on
        // the next tick.
        player("Alex").openInventory(loot());
        assertPrinted(run("tick 1"), "Alex is claiming the airdrop!");
    }

    @Test
    void contestHandoverOnQuitAndWalkingAway() throws Exception {
        bootLegacy();
        run("join Alex op", "join Bob", "join Cy", "airdrop test rare");
        Location crate = crate();
        // Alex starts a claim and Bob uses the crate 40 ticks later, which contests it.
        run("tp Alex " + at(crate, 1, 0, 0), "tp Bob " + at(crate, -1, 0, 0), "use Alex " + at(crate, 0, 0, 0), "tick 40");
        assertPrinted(run("use Bob " + at(crate, 0, 0, 0)), "⚔ The airdrop is now CONTESTED!");
        // A third player cannot join a contest that is already under way.
        assertPrinted(run("use Cy " + at(crate, 0, 0, 0)), "[Cy] chat: This airdrop is already being contested!");
        assertPrinted(run("tick 20"), "AIRDROP CONTESTED");
        // Bob moving 30 blocks away ends the contest, and Alex keeps the claim.
        assertPrinted(run("tp Bob " + at(crate, 30, 0, 0), "tick 20"), "[Alex] chat: The contest has ended. Your claim continues!");
        run("tp Bob " + at(crate, -1, 0, 0), "use Bob " + at(crate, 0, 0, 0));
        // When the claimant quits, the remaining contestant takes over the claim.
        assertPrinted(run("quit Alex"), "[Bob] chat: You have taken over the airdrop claim!");
        // Walking 30 blocks away loses the claim, which leaves the crate open to Cy.
        assertPrinted(run("tp Bob " + at(crate, 30, 0, 0), "tick 40"), "[Bob] chat: You moved too far away from the airdrop!");
        run("tp Cy " + at(crate, 0, 0, 1), "use Cy " + at(crate, 0, 0, 0));
        assertPrinted(run("tick 240"), "Cy has claimed the airdrop!");
    }

    @Test
    void expiredDropIsClearedAndAnnounced() throws Exception {
        bootLegacy();
        run("join Alex op", "airdrop test rare");
        Location crate = crate();
        // There is no expiry within 29990 ticks but there is one within the next 20, so the drop
        // lasts between 29990 and 30010 ticks, about 25 minutes at 20 ticks per second.
        assertFalse(run("tick 29990").stream().anyMatch(line -> line.contains("expired")));
        assertPrinted(run("tick 20"), "The airdrop has expired.");
        assertNull(plugin.getAirdropManager().getActiveAirdrop());
        assertTrue(crate.getBlock().getType().isAir());
    }

    @Test
    void remoteCallsADropAndIsConsumedOnlyOnSuccess() throws Exception {
        bootLegacy();
        // The two remotes stack in slot 0.
        run("join Alex op", "airdrop utility remote Alex", "airdrop utility remote Alex");
        // Without sneaking, the remote only explains how to use it.
        assertPrinted(run("useair Alex"), "Sneak + right-click air to call a drop");
        assertPrinted(run("sneak Alex on", "useair Alex"), "Searching for a landing site. Keep the remote in your main hand.");
        assertPrinted(run("tick 100"), "[Alex] chat: Remote used: airdrop requested!");
        assertNotNull(plugin.getAirdropManager().getActiveAirdrop());
        // A successful call spends one remote, leaving 1; the refused use that follows leaves the
        // count unchanged.
        assertEquals(1, player("Alex").getInventory().getItem(0).getAmount());
        assertPrinted(run("useair Alex"), "Wait until the current drop or countdown finishes.");
        assertEquals(1, player("Alex").getInventory().getItem(0).getAmount());
    }

    @Test
    void remoteUpgradesAClearedEpicCrateRefillingOnSuccessAndReturningEpicLootOnFailure() throws Exception {
        bootLegacy();
        run("join Alex op", "join Bob", "airdrop utility remote Alex", "airdrop utility remote Alex", "airdrop test epic");
        run("tp Alex " + at(crate(), 2, 0, 0), "tp Bob " + at(crate(), -2, 0, 0));
        // The epic drop is held by its event, so Bob cannot open it and Alex's remote refuses
        // until the event is cleared.
        assertPrinted(run("use Bob " + at(crate(), 0, 0, 0)), "[Bob] chat: ⚔ This airdrop is protected by an active event!");
        assertPrinted(run("use Alex " + at(crate(), 0, 0, 0)), "Clear an epic event first");
        clearEncounter("Alex");
        // The epic contents are cloned before the upgrade so the crate's own later changes cannot
        // alter the snapshot.
        List<ItemStack> epic = Arrays.stream(loot().getContents()).map(i -> i == null ? null : i.clone()).toList();
        // Upgrading empties the crate and spends one of the two remotes.
        assertPrinted(run("use Alex " + at(crate(), 0, 0, 0)), "The epic airdrop has become a legendary challenge!");
        assertTrue(loot().isEmpty());
        assertEquals(1, player("Alex").getInventory().getItem(0).getAmount());
        // Leaving the legendary challenge unfought for 18100 ticks lets it time out, after which
        // the crate holds exactly the earlier snapshot.
        assertPrinted(run("tick 18100"), "failed: Event timed out.");
        assertEquals(epic, Arrays.asList(loot().getContents()));
        // A second epic drop is cleared, upgraded with the last remote, and its legendary
        // challenge is then cleared as well.
        run("airdrop clear", "airdrop test epic", "tp Alex " + at(crate(), 2, 0, 0));
        clearEncounter("Alex");
        run("use Alex " + at(crate(), 0, 0, 0));
        clearEncounter("Alex");
        // The finished challenge leaves a black shulker box and no purple one, and no remote
        // remains in Alex's inventory.
        assertTrue(holds(loot(), Material.BLACK_SHULKER_BOX) && !holds(loot(), Material.PURPLE_SHULKER_BOX));
        assertFalse(Arrays.stream(player("Alex").getInventory().getContents()).anyMatch(i -> plugin.getUtilityItems().is(i, "remote")));
    }

    @Test
    void beaconDrawsDropsSpendsChargesAndReturnsCharged() throws Exception {
        bootLegacy();
        run("join Alex op", "join Bob", "airdrop utility beacon Alex", "airdrop utility beacon Alex", "tp Alex 0 20 0 world_nether");
        // Placing a beacon in the nether world is refused.
        assertPrinted(run("place Alex 3 41 3"), "[Alex] chat: Airdrops are not enabled in this world.");
        run("tp Alex 0 64 0 world");
        // Placed at 20 64 20 in the overworld, the beacon reports 3 attractions within 10 blocks.
        assertPrinted(run("place Alex 20 64 20", "tick 1"), "[Alex] chat: Beacon active: 3 attractions within 10 blocks.");
        // The scheduled drop spends one charge.
        assertPrinted(run("airdrop start", "tick 640"), "[Alex] chat: Beacon attracted a drop. Charges remaining: 2");
        double distance = plugin.getAirdropManager().getActiveAirdrop().getLocation().distanceSquared(new Location(player("Alex").getWorld(), 20, 64, 20));
        // A squared distance from 81 to 100 means the drop landed 9 to 10 blocks from the beacon.
        assertTrue(distance >= 81 && distance <= 100, "landing " + distance);
        assertPrinted(run("break Bob 20 64 20"), "[Bob] chat: This beacon belongs to another player.");
        // A power-2 explosion just above the beacon leaves it in place.
        run("explode 20 65 20 2");
        assertEquals(Material.BEACON, player("Alex").getWorld().getBlockAt(20, 64, 20).getType());
        run("airdrop clear", "airdrop utility remote Alex", "hold Alex 1", "sneak Alex on");
        // A remote-called drop is attracted as well and spends the second charge.
        assertPrinted(run("useair Alex"), "[Alex] chat: Beacon attracted a drop. Charges remaining: 1");
        run("airdrop clear", "break Alex 20 64 20", "tick 1");
        Item dropped = player("Alex").getWorld().getEntitiesByClass(Item.class).stream().filter(i -> i.getItemStack().getType() == Material.BEACON).findFirst().orElseThrow();
        // Breaking the beacon drops it as an item that keeps its 1 remaining charge, and the saved
        // placement record loses its owner.
        assertEquals(1, plugin.getUtilityItems().charges(dropped.getItemStack()));
        assertFalse(Files.readString(dir.resolve("plugins/Airdrops/placed-beacons.yml")).contains("owner"));
    }

    @Test
    void landmarksAreListedPlacedAheadAndProtected() throws Exception {
        bootLegacy();
        run("join Alex op", "give Alex STONE 4");
        // The listing shows landmarks enabled and includes the outpost, but the epic filter leaves
        // it out.
        List<String> out = run("airdrop landmarks");
        assertPrinted(out, "Landmarks: enabled");
        assertPrinted(out, "ruined_outpost");
        assertFalse(run("airdrop landmarks epic").contains("ruined_outpost"));
        // The console has no position, so it is told to place landmarks in game.
        assertPrinted(run("airdrop landmark ruined_outpost"), "In game: /airdrop landmark <id>");
        assertPrinted(run("as Alex airdrop landmark nope"), "Unknown landmark.");
        assertPrinted(run("as Alex airdrop landmark ruined_outpost"), "Placed schematic 'ruined_outpost.schem'");
        // The active drop records the landmark it was placed with.
        assertEquals("ruined_outpost", plugin.getAirdropManager().getActiveAirdrop().getLandmark().id());
        Location crate = crate();
        // A floor block beside and below the crate cannot be broken while the drop lasts.
        assertPrinted(run("break Alex " + at(crate, 1, -1, 0)), "Claim and empty the loot chest, then break that chest to remove this landmark.");
        // Placing a block inside the volume is refused, while placing one 6 blocks away succeeds.
        assertPrinted(run("place Alex " + at(crate, 2, 3, 2)), "placement refused");
        assertTrue(crate.getBlock().getRelative(2, 3, 2).getType().isAir());
        run("place Alex " + at(crate, 6, 0, 0));
        assertEquals(Material.STONE, crate.getBlock().getRelative(6, 0, 0).getType());
        // The outpost floor spans x -4..4 at y 64: a piston may neither push into it nor pull out of it.
        assertPrinted(run("piston -5 64 16 east"), "piston cancelled");
        assertPrinted(run("piston 6 64 16 west pull"), "piston cancelled");
        run("airdrop clear");
        // After the clear, the cell the pulling piston would have filled is still air.
        assertTrue(server.server().getWorld("world").getBlockAt(5, 64, 16).getType().isAir());
    }

    @Test
    void naturalDropChoosesALandmarkByItsSelectionChance() throws Exception {
        Path landmarks = Files.createDirectories(dir.resolve("plugins/Airdrops/landmarks"));
        // A 100 percent selection chance, with the other rarities set to 0, makes the started drop
        // common and always based on a landmark.
        Files.writeString(landmarks.resolve("settings.yml"), "enabled: true\nevents-enabled: true\nselection-chance-percent: 100\n");
        bootLegacy("airdrop.rarity-chances.rare", 0, "airdrop.rarity-chances.epic", 0, "airdrop.rarity-chances.legendary", 0);
        List<String> out = run("join Alex op", "airdrop start", "tick 800");
        assertPrinted(out, "for a common landmark");
        assertPrinted(out, "Natural/tier landmark selected: ruined_outpost");
        // The filled crate must contain IRON_NUGGET.
        assertTrue(holds(loot(), Material.IRON_NUGGET));
    }

    @Test
    void terrainIsRestoredAtTheNextStartAfterACrash() throws Exception {
        bootLegacy();
        run("join Alex op", "airdrop test rare");
        Location crate = crate();
        // A recovery journal is written as soon as the drop is placed.
        assertTrue(Files.exists(dir.resolve("plugins/Airdrops/state/terrain-recovery.bin")));
        run("tick 6000", "crash");
        // The next boot restores the terrain before encounters start, clears the crate block and
        // deletes the journal.
        assertPrinted(boot(), "Restored interrupted airdrop terrain before enabling encounters.");
        assertTrue(server.server().getWorld("world").getBlockAt(crate.getBlockX(), crate.getBlockY(), crate.getBlockZ()).getType().isAir());
        assertFalse(Files.exists(dir.resolve("plugins/Airdrops/state/terrain-recovery.bin")));
    }

    @Test
    void changedFootprintPausesCleanupAndStopsTheNextStart() throws Exception {
        bootLegacy();
        run("join Alex op", "airdrop test rare");
        // An edit that fires no event (another plug-in's, say) turns a journalled floor block into dirt.
        crate().getBlock().getRelative(1, -1, 0).setType(Material.DIRT);
        // Because the recorded floor no longer matches, the clear pauses and the drop stays
        // active.
        assertPrinted(run("airdrop clear"), "Cleanup paused because the terrain could not safely be restored.");
        assertNotNull(plugin.getAirdropManager().getActiveAirdrop());
        run("tick 6000", "crash");
        // After a crash, the same mismatch stops recovery and the plugin is left disabled.
        assertPrinted(boot(), "Terrain recovery stopped: Recovery footprint changed");
        assertFalse(plugin.isEnabled());
    }

    @Test
    void landmarkSiteAvoidsClaimsAndRegions() throws Exception {
        // Without protection data the outpost lands at X: 0 Z: 14, the site 14 blocks ahead of Alex.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/GriefPrevention")).resolve("claims.yml"), "claims:\n  home: {world: world, x1: -8, z1: 6, x2: 8, z2: 22}\n");
        bootLegacy();
        run("join Alex op");
        assertPrinted(run("as Alex airdrop landmark ruined_outpost"), "Placed schematic 'ruined_outpost.schem' at X: -16 Y: 64 Z: 14");
        // A region spanning x and z from -100 to 100 at every height leaves no acceptable site
        // near Alex.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/WorldGuard")).resolve("regions.yml"), "regions:\n  town: {world: world, x1: -100, y1: 0, z1: -100, x2: 100, y2: 255, z2: 100}\n");
        assertPrinted(run("as Alex airdrop landmark ruined_outpost"), "No suitable landmark site nearby.");
    }

    @Test
    void testDropIsRefusedWhereProtectionDeniesOrCannotAnswer() throws Exception {
        Path regions = Files.createDirectories(dir.resolve("plugins/WorldGuard")).resolve("regions.yml");
        // A global region that denies building makes the drop count as unsafe.
        Files.writeString(regions, "regions:\n  __global__: {build: deny}\n");
        boot();
        run("join Alex op");
        assertPrinted(run("airdrop test common"), "[Alex] chat: The airdrop location became unsafe.");
        // An entry that is not a map makes the check fail, and the drop is refused rather than
        // allowed.
        Files.writeString(regions, "regions:\n  town: oops\n");
        assertPrinted(run("airdrop test common"), "Placement protection check failed; refusing placement");
        // With no region file, the test drop is placed.
        Files.delete(regions);
        assertPrinted(run("airdrop test common"), "A TEST Common Airdrop airdrop");
        // With the claim plugin disabled, its answer is unavailable and placement is refused
        // again.
        server.server().getPluginManager().disablePlugin(server.server().getPluginManager().getPlugin("GriefPrevention"));
        assertPrinted(run("airdrop test common"), "[Alex] chat: The airdrop location became unsafe.");
        assertNull(plugin.getAirdropManager().getActiveAirdrop());
    }

    @Test
    void stopClearsTheDropAndSavesRestoredGround() throws Exception {
        bootLegacy();
        run("join Alex op", "airdrop test rare", "as Alex adexchange");
        // Stopping runs the disable step, which removes the placed structure and restores the
        // ground.
        List<String> out = run("stop");
        assertPrinted(out, "Removed recovered structure field_camp");
        // The disable step closes the open menu while Alex is still online.
        assertTrue(String.join("\n", out).matches("(?s).*Disabling Airdrops.*\\[Alex] closed: Airdrop Exchange.*Alex left the game.*"), String.join("\n", out));
        // The saved world blocks no longer include the structure's barrel, and the journal is
        // gone.
        assertFalse(Files.readString(dir.resolve("world/blocks.txt")).contains("barrel"));
        assertFalse(Files.exists(dir.resolve("plugins/Airdrops/state/terrain-recovery.bin")));
    }

    @Test
    void crateResistsExplosionsAndHoppers() throws Exception {
        boot();
        // This uses plain boot; Alex holds a hopper and a common drop lands within 200 ticks.
        run("join Alex op", "give Alex HOPPER", "airdrop test common", "tick 200");
        Location crate = crate();
        List<ItemStack> before = Arrays.asList(loot().getContents());
        // The block under the crate is replaced by the hopper, which must still be empty 40 ticks
        // later.
        run("tp Alex " + at(crate, 2, 0, 0), "break Alex " + at(crate, 0, -1, 0), "place Alex " + at(crate, 0, -1, 0), "tick 40");
        assertTrue(((Container) crate.getBlock().getRelative(0, -1, 0).getState()).getInventory().isEmpty());
        // A power-1 explosion at the crate leaves the chest and every one of its slots unchanged.
        run("explode " + at(crate, 0, 0, 0) + " 1");
        assertEquals(Material.CHEST, crate.getBlock().getType());
        assertEquals(before, Arrays.asList(loot().getContents()));
    }
}
