/*
 * Tests how item visuals are applied: through the refresh command, on held-item change and
 * inventory close, as overlays on placed blocks, and through resource-pack models. offThenOn boots
 * with visual-upgrade.yml switched off, hands out salvage without a model, then switches the file
 * back on and reloads. Items already held keep their old look until one of these triggers updates
 * them.
 */
package com.Cydetec.airdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class VisualJobsTest extends StandInTest {
    /**
     * Text the inventory listing shows for salvage carrying its resource-pack model.
     */
    static final String SALVAGE_MODEL = "model=airdrops:currency_salvage";

    /** A legacy folder whose visual-upgrade.yml is switched off, with salvage handed out meanwhile. */
    private Path offThenOn() throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/Airdrops"));
        Path file = data.resolve("visual-upgrade.yml");
        Files.writeString(file, Files.readString(Path.of("src/main/resources/visual-upgrade.yml")).replace("enabled: true", "enabled: false"));
        bootLegacy();
        // Salvage handed out while visuals are off has no model, and the visuals command reports
        // that the feature is disabled.
        run("join Alex op", "join Bob", "adexchange give Alex salvage 10", "adexchange give Bob salvage 2", "tick 2");
        List<String> out = run("inv Alex");
        assertPrinted(out, "COPPER_INGOT x10 \"Salvage\"");
        assertFalse(out.stream().anyMatch(l -> l.contains(SALVAGE_MODEL)));
        assertPrinted(run("as Alex advisuals"), "Visual upgrade is disabled in visual-upgrade.yml.");
        // Re-enabling the file and reloading changes no items already in inventories; the tests
        // that call this method check what updates them.
        Files.writeString(file, Files.readString(file).replace("enabled: false", "enabled: true"));
        assertPrinted(run("airdrop reload"), "Airdrop configuration reloaded!");
        return file;
    }

    @Test
    void refreshCommandUpdatesRecognisedItems() throws Exception {
        offThenOn();
        // A player without permission is refused, and an unknown subcommand prints the usage. From
        // the console a player name is needed, and that player must be online.
        assertPrinted(run("as Bob advisuals refresh Alex"), "[Bob] chat: No permission.");
        assertPrinted(run("as Alex advisuals bogus"), "/advisuals refresh [online-player]");
        assertPrinted(run("advisuals"), "Choose an online player: /advisuals refresh <player>");
        assertPrinted(run("advisuals refresh Nobody"), "Choose an online player");
        // The single salvage stack gets its model. A second refresh finds nothing left to update
        // and reports 0.
        assertPrinted(run("as Alex advisuals refresh"), "Updated visuals on 1 recognised item(s).");
        assertPrinted(run("inv Alex"), SALVAGE_MODEL);
        assertPrinted(run("advisuals refresh Alex"), "Updated visuals on 0 recognised item(s).");
    }

    @Test
    void itemsRefreshOnHeldItemChangeAndInventoryClose() throws Exception {
        offThenOn();
        // Changing the held item updates visuals only one tick later, so the first check sees no
        // model.
        run("hold Alex 3");
        assertFalse(run("inv Alex").stream().anyMatch(l -> l.contains(SALVAGE_MODEL)), "waits one tick");
        assertPrinted(run("tick 1", "inv Alex"), SALVAGE_MODEL);
        // Opening the drops menu does not update the second player's items, but closing it does,
        // after one tick.
        assertFalse(run("as Bob addrops", "tick 1", "inv Bob").stream().anyMatch(l -> l.contains(SALVAGE_MODEL)));
        run("close Bob");
        assertPrinted(run("tick 1", "inv Bob"), SALVAGE_MODEL);
    }

    @Test
    void placedBeaconAndEpicShulkerGetOverlays() throws Exception {
        bootLegacy();
        run("join Alex op", "airdrop utility beacon Alex", "airdrop loot give epic epic_shulker Alex");
        run("hold Alex 0", "place Alex 3 64 3", "hold Alex 1", "place Alex 6 64 6", "tick 2");
        List<String> out = run("entities");
        // The placed beacon and the epic shulker each get an armour-stand overlay under their
        // block.
        assertPrinted(out, "ARMOR_STAND health 20.0/20.0 at world 3.5 62.8 3.5");
        assertPrinted(out, "ARMOR_STAND health 20.0/20.0 at world 6.5 62.8 6.5");
        // The explosion leaves the shulker box in place. Breaking it drops the box with its loot
        // model and removes that overlay.
        assertTrue(run("explode 6 65 6 2", "look 6 64 6").stream().anyMatch(l -> l.contains("purple_shulker_box")));
        out = run("break Alex 6 64 6", "tick 2", "entities");
        assertPrinted(out, "ITEM PURPLE_SHULKER_BOX x1 model=airdrops:loot_epic_epic_shulker");
        assertFalse(out.stream().anyMatch(l -> l.contains("at world 6.5 62.8 6.5")));
        run("give Alex PURPLE_SHULKER_BOX", "hold Alex 2", "place Alex 8 64 8", "tick 2");
        // A shulker box without the plug-in's loot marking gets no overlay.
        assertFalse(run("entities").stream().anyMatch(l -> l.contains("at world 8.5 62.8 8.5")), "a plain box gets no overlay");
        Path file = dir.resolve("plugins/Airdrops/visual-upgrade.yml");
        Files.writeString(file, Files.readString(file).replace("placed-visuals: true", "placed-visuals: false"));
        run("airdrop reload");
        // Turning placed-visuals off and reloading removes every overlay stand.
        assertEquals(0, run("entities").stream().filter(l -> l.contains("ARMOR_STAND")).count());
    }

    @Test
    void resourcePackModelsForRemoteBeaconAndTrophy() throws Exception {
        bootLegacy();
        run("join Alex op", "airdrop utility remote Alex");
        // Without the resource pack enabled, the remote has no model.
        assertFalse(run("inv Alex").stream().anyMatch(l -> l.contains("model=airdrops:remote")));
        Path file = dir.resolve("plugins/Airdrops/resource-pack.yml");
        Files.writeString(file, "enabled: 1\n");
        // A non-boolean enabled value is rejected on reload, and the running definitions are kept.
        assertPrinted(run("airdrop reload"), "Content reload rejected; running definitions retained: enabled must be true or false");
        Files.writeString(file, "enabled: true\n");
        assertPrinted(run("airdrop reload"), "Airdrop configuration reloaded!");
        run("airdrop utility beacon Alex", "airdrop utility trophy Alex");
        // Only the remote, handed out before the pack was enabled, needs updating. The beacon and
        // trophy given afterwards already carry their models.
        assertPrinted(run("as Alex advisuals"), "Updated visuals on 1 recognised item(s).");
        List<String> out = run("inv Alex");
        for (String model : List.of("NETHER_STAR x1 \"Airdrop Remote\"", "model=airdrops:remote", "model=airdrops:beacon", "model=airdrops:trophy"))
            assertPrinted(out, model);
    }
}
