/*
 * Checks the rules the airdrop jobs depend on, either by calling static helpers directly or by
 * scripting the server through run() from the base class. Tests that need a running plugin call
 * boot() or bootLegacy() first, and bootLegacy is given config paths, each followed by its value,
 * to override before start. The lines printed by run() are matched with assertPrinted. World,
 * inventory and manager state is then read back to confirm what the command actually did.
 */
package com.Cydetec.airdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/** Rules, branches and error paths the airdrop jobs rest on. */
class AirdropRulesTest extends StandInTest {
    @Test
    void journalHoldsOnePlanAndRefusesStaleOrChangedRestoresUntouched() throws Exception {
        boot();
        World world = server.server().getWorld("world");
        Location at = new Location(world, 5, 64, 5);
        // The plan pairs each location's current block state, captured before anything is placed,
        // with the block data the drop puts there, STONE here.
        RecoveryPlan plan = TerrainRecoveryCapture.plan(Map.of(at, at.getBlock().getState()), Map.of(at, Material.STONE.createBlockData()));
        RecoveryTransaction journal = new RecoveryTransaction(dir.resolve("journal.bin"));
        // A second begin while this plan is still pending is refused, so the journal holds at most
        // one plan.
        journal.begin(plan);
        assertEquals("Previous terrain recovery is pending", assertThrows(IOException.class, () -> journal.begin(plan)).getMessage());
        // This plan differs from the journaled one only in its target block (DIRT instead of
        // STONE), and recover must refuse it as stale.
        RecoveryPlan other = TerrainRecoveryCapture.plan(Map.of(at, at.getBlock().getState()), Map.of(at, Material.DIRT.createBlockData()));
        assertEquals("Recovery cleanup ownership is stale", assertThrows(IOException.class, () -> journal.recover(other, TerrainRecoveryReplay::restore)).getMessage());
        // The world block no longer matches the planned STONE, so recovery must throw and leave
        // the block as it is. The journal stays pending so a later attempt can still run.
        at.getBlock().setType(Material.COBBLESTONE);
        assertThrows(IOException.class, () -> journal.recover(plan, TerrainRecoveryReplay::restore));
        assertEquals(Material.COBBLESTONE, at.getBlock().getType());
        assertTrue(journal.pending());
        // Once the block matches the plan again, recover restores the captured state, which was
        // air at this spot, and clears the pending entry.
        at.getBlock().setType(Material.STONE);
        assertTrue(journal.recover(plan, TerrainRecoveryReplay::restore));
        assertTrue(at.getBlock().getType().isAir());
        assertFalse(journal.pending());
    }

    @Test
    void ownershipToleratesOnlyChangesTheGameMakesByItself() {
        // Grass decaying to dirt and copper weathering both still count as the plugin's own block.
        // Un-weathering copper, a rotated chest and a null second argument do not.
        assertTrue(RecoveryBlockOwnership.matches("minecraft:dirt", "minecraft:grass_block[snowy=false]"));
        assertTrue(RecoveryBlockOwnership.matches("minecraft:weathered_copper", "minecraft:copper_block"));
        assertFalse(RecoveryBlockOwnership.matches("minecraft:copper_block", "minecraft:weathered_copper"));
        assertFalse(RecoveryBlockOwnership.matches("minecraft:chest[facing=east,type=single,waterlogged=false]", "minecraft:chest[facing=north,type=single,waterlogged=false]"));
        assertFalse(RecoveryBlockOwnership.matches("minecraft:stone", null));
    }

    @Test
    void protectedRegionsOverlapInclusively() {
        World world = new World("w", World.Environment.NORMAL);
        Location min = new Location(world, 0, 64, 0), max = new Location(world, 3, 70, 3);
        // The box spans 0..3, 64..70, 0..3 with both ends included. A region starting exactly at
        // corner (3, 70, 3) overlaps. One starting at x = 4 or at y = 71 lies one block outside.
        assertTrue(PlacementProtection.overlaps(min, max, 3, 70, 3, 10, 80, 10));
        assertFalse(PlacementProtection.overlaps(min, max, 4, 64, 0, 10, 80, 10));
        assertFalse(PlacementProtection.overlaps(min, max, 0, 71, 0, 3, 80, 3));
    }

    @Test
    void safeLocationSearchDrawsFromTheWholeRing() throws Exception {
        boot();
        List<Location> found = new java.util.ArrayList<>();
        // Twelve asynchronous searches in a 100..150 ring, each adding its result to the list,
        // then sixty ticks so that every callback fires.
        for (int i = 0; i < 12; i++) LocationUtil.findSafeLocationAsync(server.server().getWorld("world"), 100, 150, 40, plugin, found::add);
        run("tick 60");
        assertEquals(12, found.size());
        // The 99..151 bounds leave one block of slack because the radius is measured from whole
        // block coordinates.
        assertTrue(found.stream().allMatch(l -> Math.hypot(l.getBlockX(), l.getBlockZ()) >= 99 && Math.hypot(l.getBlockX(), l.getBlockZ()) <= 151));
        // Requiring some negative X and some negative Z shows that results come from the whole
        // ring, not just one quadrant.
        assertTrue(found.stream().anyMatch(l -> l.getX() < 0) && found.stream().anyMatch(l -> l.getZ() < 0), found.toString());
    }

    @Test
    void tierEventPoolKeepsKnownPositiveEntriesOnly() throws Exception {
        // Of the four pool entries, only the last has a known id and a positive numeric weight.
        // Each of the other three is dropped with its own warning, so the last is the only event
        // left to select.
        bootLegacy("airdrop-tiers.epic.events.pool", List.of(Map.of("id", "epic_ambush", "weight", 0), Map.of("id", "nope", "weight", 5), Map.of("id", "epic_patrol", "weight", "x"), Map.of("id", "epic_archers", "weight", 2)));
        List<String> out = run("join Alex op", "airdrop test epic");
        assertPrinted(out, "Event 'epic_ambush' in tier 'epic' has weight 0. Weight must be greater than 0. Skipping it.");
        assertPrinted(out, "Tier 'epic' references unknown event 'nope'. Skipping it.");
        assertPrinted(out, "Invalid weight for event 'epic_patrol' in tier 'epic'. Skipping it.");
        assertPrinted(out, "Selected event 'epic_archers' for epic airdrop.");
    }

    @Test
    void claimBypassNeedsBothTheSwitchAndThePermission() throws Exception {
        // With the bypass switch on, the op player opens the crate without starting a claim. The
        // non-op player still triggers one.
        bootLegacy("airdrop.claiming.admin-bypass", true);
        run("join Alex op", "join Bob", "airdrop test rare");
        Location crate = plugin.getAirdropManager().getActiveAirdrop().getContainerLocation();
        String at = crate.getBlockX() + " " + crate.getBlockY() + " " + crate.getBlockZ();
        List<String> out = run("use Alex " + at);
        assertPrinted(out, "[Alex] opened: \"Barrel\"");
        assertFalse(out.stream().anyMatch(line -> line.contains("is claiming")));
        // The op closes the barrel first, then the non-op uses the same block.
        assertPrinted(run("close Alex", "use Bob " + at), "Bob is claiming the airdrop!");
    }

    @Test
    void disabledClaimingOpensTheCrateAndZeroLandmarkChanceNeverPicksOne() throws Exception {
        Path landmarks = Files.createDirectories(dir.resolve("plugins/Airdrops/landmarks"));
        // A landmark selection chance of 0 percent, written before boot, must keep every drop free
        // of a landmark.
        Files.writeString(landmarks.resolve("settings.yml"), "enabled: true\nevents-enabled: true\nselection-chance-percent: 0\n");
        // Claiming is off, and every non-common rarity chance is 0, so the started drop is common
        // and opens straight to its container.
        bootLegacy("airdrop.claiming.enabled", false, "airdrop.rarity-chances.rare", 0, "airdrop.rarity-chances.epic", 0, "airdrop.rarity-chances.legendary", 0);
        // Eight hundred ticks give the common drop time to land before its landmark and container
        // are inspected.
        List<String> out = run("join Bob", "airdrop start", "tick 800");
        assertPrinted(out, "Attempting structure 'supply_landing' for tier 'common'.");
        assertNull(plugin.getAirdropManager().getActiveAirdrop().getLandmark());
        Location crate = plugin.getAirdropManager().getActiveAirdrop().getContainerLocation();
        assertPrinted(run("use Bob " + crate.getBlockX() + " " + crate.getBlockY() + " " + crate.getBlockZ()), "[Bob] opened: \"Chest\"");
    }

    @Test
    void withoutAirdropWorldsTheRemoteIsKeptAndNoDropStarts() throws Exception {
        // The only configured airdrop world is never loaded.
        bootLegacy("airdrop.worlds", List.of("mars"));
        run("join Alex op", "airdrop utility remote Alex", "sneak Alex on");
        List<String> out = run("useair Alex", "tick 5");
        assertPrinted(out, "Airdrop world 'mars' is not loaded. The plugin will skip it.");
        assertPrinted(out, "[Alex] chat: No safe landing found. Remote kept.");
        // The remote stack in slot 0 still has 1 item, so a failed landing search does not consume
        // it.
        assertEquals(1, server.server().getPlayerExact("Alex").getInventory().getItem(0).getAmount());
        assertPrinted(run("airdrop start", "tick 640"), "No configured airdrop worlds are currently available.");
    }

    @Test
    void aBeaconWithOneChargeIsUsedUpAndDisappears() throws Exception {
        // One attraction charge: the first drop drawn to the beacon uses it up, which removes the
        // beacon block and its tracked attractor.
        bootLegacy("utility-items.beacon.attractions", 1);
        run("join Alex op", "airdrop utility beacon Alex", "place Alex 20 64 20", "tick 1");
        assertPrinted(run("airdrop start", "tick 640"), "[Alex] chat: Your beacon is exhausted and has disappeared.");
        assertTrue(server.server().getWorld("world").getBlockAt(20, 64, 20).getType().isAir());
        assertNull(plugin.getBeaconAttractors().find(null));
    }
}
