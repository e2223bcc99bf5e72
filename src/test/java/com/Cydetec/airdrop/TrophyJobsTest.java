/*
 * Tests the placeable trophy: where it may be placed, who may pick it up, and how its display
 * comes back after a restart or a chunk reload. It also covers old end crystals recognised as
 * trophies, and a trophy held in the off-hand not being placed as an end crystal. The display is
 * an armour stand together with a chest item entity at the block centre, and each test finds it
 * through the console's entity listing.
 */
package com.Cydetec.airdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import org.junit.jupiter.api.Test;

class TrophyJobsTest extends StandInTest {
    /**
     * Id of the first armour stand in the entity listing, taken from the first word of its line;
     * throws when there is none.
     */
    private String stand() {
        return run("entities").stream().filter(line -> line.contains("ARMOR_STAND")).findFirst().orElseThrow().split(" ")[0];
    }

    @Test
    void placeOnTopOfASolidBlockAndRecoverAsOwnerOrAdmin() throws Exception {
        boot();
        // The torch placed by the second player means the block at 2 64 2 is not a solid top, so
        // the first use there is refused.
        run("join Alex", "join Bob", "join Admin op", "airdrop utility trophy Alex", "give Bob torch", "place Bob 2 64 2");
        assertPrinted(run("use Alex 2 64 2"), "Place the trophy on the top of a solid block.");
        assertPrinted(run("use Alex 2 62 2"), "Leave two clear blocks above the trophy base.");
        assertPrinted(run("use Alex 3 63 3"), "Airdrop trophy placed. Sneak + interact to pick it up.");
        List<String> entities = run("entities");
        // Placing on top of the block at 3 63 3 puts the display one block up at its centre, 3.5
        // 64.0 3.5.
        assertPrinted(entities, "ARMOR_STAND health 20.0/20.0 at world 3.5 64.0 3.5");
        assertPrinted(entities, "ITEM CHEST x1 at world 3.5 64.0 3.5");
        String id = stand();
        run("useentity Alex " + id, "hit Alex " + id + " 5");
        // Interacting with or hitting the display without sneaking leaves it in place, so the id
        // is unchanged.
        assertEquals(id, stand(), "recovery needs sneaking");
        assertPrinted(run("sneak Bob on", "hit Bob " + id + " 5"), "This trophy belongs to another player.");
        assertPrinted(run("sneak Alex on", "hit Alex " + id + " 5"), "Trophy recovered.");
        assertPrinted(run("inv Alex"), "END_CRYSTAL x1 \"Mini Airdrop Trophy\"");
        Thread.sleep(600);
        run("sneak Alex off", "use Alex 6 63 6");
        // A second trophy is placed at 6 63 6, and the operator, who is not its owner, may still
        // recover it.
        assertPrinted(run("sneak Admin on", "useentity Admin " + stand()), "Trophy recovered.");
        assertPrinted(run("inv Admin"), "END_CRYSTAL x1 \"Mini Airdrop Trophy\"");
    }

    @Test
    void aTrophyInTheOffHandIsNotPlacedAsACrystal() throws Exception {
        boot();
        List<String> out = run("join Alex", "give Alex obsidian", "place Alex 3 64 3", "airdrop utility trophy Alex", "swap Alex", "use Alex 3 64 3");
        // After the swap the trophy is in the off-hand, which Bukkit numbers as slot 40. Using it
        // on obsidian neither places an end crystal nor consumes it.
        assertFalse(out.stream().anyMatch(line -> line.contains("end crystal")), String.join("\n", out));
        assertPrinted(run("inv Alex"), "slot 40: END_CRYSTAL x1 \"Mini Airdrop Trophy\"");
    }

    @Test
    void displayComesBackAfterARestartAndTheOwnerStillRecoversIt() throws Exception {
        boot();
        // Stopping and booting again on the same folder, the display is back after one tick, and
        // the owner can still recover it.
        run("join Alex", "airdrop utility trophy Alex", "use Alex 3 63 3", "stop");
        boot();
        List<String> entities = run("tick 1", "entities");
        assertPrinted(entities, "ARMOR_STAND health 20.0/20.0 at world 3.5 64.0 3.5");
        assertPrinted(entities, "ITEM CHEST x1 at world 3.5 64.0 3.5");
        assertPrinted(run("join Alex", "sneak Alex on", "hit Alex " + stand() + " 1"), "Trophy recovered.");
    }

    @Test
    void legacyCrystalsAreTrophiesAndModelsShowAHelmet() throws Exception {
        // With models enabled, an end crystal carrying the legacy reward lore counts as a trophy.
        // Its display has no chest item; instead the armour stand's helmet carries the
        // trophy_display item model.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/Airdrops")).resolve("resource-pack.yml"), "enabled: true\n");
        boot();
        run("join Alex");
        ItemStack crystal = new ItemStack(Material.END_CRYSTAL);
        ItemMeta meta = crystal.getItemMeta();
        meta.setDisplayName("End Crystal");
        meta.setLore(List.of("Handle with extreme caution.", "Epic Airdrop Reward"));
        crystal.setItemMeta(meta);
        server.server().getPlayerExact("Alex").getInventory().setItem(0, crystal);
        assertPrinted(run("use Alex 3 63 3"), "Airdrop trophy placed.");
        assertFalse(run("entities").stream().anyMatch(line -> line.contains("CHEST")));
        ArmorStand stand = (ArmorStand) server.server().getWorld("world").getEntities().stream().filter(e -> e instanceof ArmorStand).findFirst().orElseThrow();
        assertEquals("airdrops:trophy_display", stand.getEquipment().getHelmet().getItemMeta().getItemModel().toString());
    }

    @Test
    void displayComesBackWhenItsChunkLoads() throws Exception {
        boot();
        // The trophy is placed 500 blocks away. Moving back to the origin and waiting 260 ticks
        // unloads its chunk and the display with it, and returning recreates the display at 501.5
        // 64.0 501.5.
        run("join Alex", "airdrop utility trophy Alex", "tp Alex 500 64 500", "tick 20", "use Alex 501 63 501");
        run("tp Alex 0 64 0", "tick 260");
        assertFalse(run("entities").stream().anyMatch(line -> line.contains("ARMOR_STAND") || line.contains("CHEST")), "unloaded with its chunk");
        run("tp Alex 500 64 500", "tick 20");
        List<String> entities = run("entities");
        assertPrinted(entities, "ARMOR_STAND");
        assertPrinted(entities, "ITEM CHEST x1 at world 501.5 64.0 501.5");
    }
}
