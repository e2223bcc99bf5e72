/*
 * Exercises the reward inbox, pack opening, duplicate protection, saved rewards, weekly
 * challenges, the forge and recycling, and the admin reward commands, each on a plug-in booted
 * over a legacy folder. Before each test, packs writes a pack file in which every tier has a
 * single outcome, so each roll has a known result, and it also writes an empty ledger. Each test
 * then drives the plug-in with console lines. It uses until wherever a message or a file write may
 * arrive a few ticks later from the plug-in's writer threads, and checks the printed lines, the
 * player's inventory or the ledger file.
 */
package com.Cydetec.airdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Reward pack jobs on a legacy install; each tier's pack has one outcome so results are fixed. */
class RewardJobsTest extends StandInTest {
    /**
     * Name-based (MD5) UUID of "OfflinePlayer:Alex", the form offline-mode Bukkit servers give
     * players. The duplicate test keys its seeded ledger entry by this string, so that entry only
     * belongs to the joined player if the server derives the same id.
     */
    static final String ALEX = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8)).toString();
    private Path data;

    /**
     * Runs before the test body, so both files exist before bootLegacy enables the plug-in. The
     * weekly block defines two challenges: two wave kills pay one rare pack, and one boss kill
     * pays one epic pack.
     */
    @BeforeEach
    void packs() throws Exception {
        data = Files.createDirectories(dir.resolve("plugins/Airdrops"));
        Files.writeString(data.resolve("reward-packs.yml"), """
                packs:
                  common: {outcomes: {supplies: 1}}
                  rare: {outcomes: {armour: 1}}
                  epic: {outcomes: {fragments: 1}}
                  legendary: {outcomes: {salvage: 1}}
                weekly:
                  waves: {counter: waves, target: 2, tier: rare, count: 1, title: Defeat 2 wave mobs}
                  bosses: {counter: bosses, target: 1, tier: epic, count: 1, title: Defeat a boss}
                """);
        // An existing ledger counts as saved, so no first autosave competes with the jobs below.
        Files.writeString(data.resolve("reward-ledger.yml"), "");
    }

    /**
     * Each slot is clicked and then followed by one tick, so work the plug-in schedules for the
     * next tick has run before the next click. The output of all the clicks is returned together,
     * which is how click(30, 10) can be checked for text printed after the second click.
     */
    private List<String> click(int... slots) {
        List<String> out = new java.util.ArrayList<>();
        for (int slot : slots) out.addAll(run("click Alex " + slot, "tick 1"));
        return out;
    }

    /**
     * Reads the file as it stands at that moment. Writes come from the plug-in's writer threads,
     * so callers read it only after an until has seen a message that follows the write.
     */
    private String ledger() throws Exception {
        return Files.readString(data.resolve("reward-ledger.yml"));
    }

    @Test
    void inboxShowsPacksAdminCredits() throws Exception {
        bootLegacy();
        run("join Alex");
        // The credit message may arrive a few ticks later, so until keeps ticking for it.
        until("Packs credited to reward inbox.", "adrewards give Alex common 2");
        assertPrinted(run("as Alex adrewards"), "\"COMMON Packs\" lore=Owned: 2");
        // An undefined tier and a count above 100 are both rejected with the same message, and a
        // player without permission gets no credit.
        assertPrinted(run("adrewards give Alex mythic 2"), "Action stopped: Use online player, valid tier, 1-100");
        assertPrinted(run("adrewards give Alex common 101"), "Action stopped: Use online player, valid tier, 1-100");
        assertPrinted(run("as Alex adrewards give Alex common 1"), "No permission.");
    }

    @Test
    void openingAPackCommitsTheOutcomeBeforeTheSpinThenDeliversWithAReceipt() throws Exception {
        bootLegacy();
        run("join Alex");
        until("Packs credited", "adrewards give Alex common 1");
        until("Packs credited", "adrewards give Alex legendary 1");
        run("as Alex adrewards");
        // Slot 10 shows the common pack's odds; with one outcome of weight 1, supplies shows
        // 100.00%.
        assertPrinted(click(10), "supplies: 100.00%");
        until("opened: \"Opening common pack\"", "click Alex 40");
        // The ledger already has the outcome recorded and the common count at 0 before "Reward
        // received" is printed, so an interrupted spin cannot roll again.
        assertTrue(ledger().contains("outcome: supplies") && ledger().contains("common: 0"), ledger());
        until("Reward received: BREAD");
        ItemStack bread = server.server().getPlayerExact("Alex").getInventory().getItem(0);
        // The supplies outcome arrives as 16 bread in the first slot. Once it is delivered, the
        // receipt metadata is stripped and no pending entry is left in the ledger.
        assertEquals(16, bread.getAmount());
        assertFalse(bread.hasItemMeta(), "receipt removed once delivered");
        assertFalse(ledger().contains("pending"), ledger());
        click(16);
        // Slot 16 opens the legendary pack, whose salvage outcome is received as "Ancient Core".
        until("Reward received: Ancient Core", "click Alex 40");
    }

    @Test
    void rolledDuplicateGearAndFragmentOutcomesPayFragments() throws Exception {
        // Seeds one rare and one epic pack, plus every helmet, chestplate, leggings and boots of
        // both gear sets, so an armour roll can only produce a duplicate.
        StringBuilder owned = new StringBuilder("players:\n  " + ALEX + ":\n    packs: {rare: 1, epic: 1}\n    collection:\n");
        for (String set : List.of("dawnkeeper", "starforged"))
            for (String part : List.of("helmet", "chestplate", "leggings", "boots")) owned.append("      gear_").append(set).append('_').append(part).append(": true\n");
        Files.writeString(data.resolve("reward-ledger.yml"), owned);
        bootLegacy();
        run("join Alex", "as Alex adrewards");
        click(12);
        until("Reward: 20 armour fragments (duplicate protection)", "click Alex 40");
        click(14);
        until("Reward: 5 armour fragments", "click Alex 40");
        // 20 fragments from the duplicate armour roll plus 5 from the fragments outcome give a
        // balance of 25.
        assertPrinted(run("as Alex adrewards"), "Balance: 25");
    }

    @Test
    void aRewardThatDoesNotFitIsSavedAndCollectedLater() throws Exception {
        bootLegacy();
        run("join Alex", "give Alex chest 1");
        // The chest plus 35 full stacks of stone fill all 36 main inventory slots, so the bread
        // from the common pack has nowhere to go.
        for (int i = 0; i < 35; i++) run("give Alex stone 64");
        until("Packs credited", "adrewards give Alex common 1");
        run("as Alex adrewards");
        click(10);
        until("Your reward is saved. Free a slot and collect it in /adrewards.", "click Alex 40");
        assertPrinted(run("adrewards review Alex"), "Reward: supplies");
        // Placing the chest held in slot 0 empties that slot, which is what lets the saved reward
        // be collected through slot 34.
        run("hold Alex 0", "place Alex 3 64 3");
        assertPrinted(run("as Alex adrewards"), "\"Collect saved reward\"");
        until("Reward received: BREAD", "click Alex 34");
    }

    @Test
    void weeklyChallengeCountsWaveKillsAndPaysOnce() throws Exception {
        bootLegacy();
        // The operator starts the epic_ambush event, and 200 ticks let its wave mobs spawn.
        run("join Alex op", "as Alex airdrop event start epic_ambush", "tick 200");
        // Every living entity that is not a player takes 100 damage from the player, so the kills
        // count toward the waves challenge. The entity id is the first word of each line in the
        // listing.
        for (String line : run("entities")) if (line.contains("health") && !line.contains("PLAYER")) run("hit Alex " + line.split(" ")[0] + " 100");
        List<String> weekly = run("as Alex adrewards weekly");
        assertPrinted(weekly, "\"Defeat 2 wave mobs\" lore=Progress: 2 / 2");
        click(11);
        until("\"Defeat 2 wave mobs\" lore=Progress: 2 / 2 | Reward: 1 rare pack | Claimed", "click Alex 10");
        // The second click on the claimed challenge must not pay again: owned rare packs stay at
        // 1. The bosses challenge stayed unmet, so epic packs stay at 0.
        click(10);
        run("tick 5");
        assertPrinted(run("as Alex adrewards"), "\"RARE Packs\" lore=Owned: 1");
        assertPrinted(run("as Alex adrewards"), "\"EPIC Packs\" lore=Owned: 0");
    }

    @Test
    void forgeBuysAPieceAndRecycleTakesItBack() throws Exception {
        bootLegacy();
        run("join Alex");
        until("Fragments credited.", "adrewards fragments Alex 130");
        run("as Alex adrewards");
        // With 130 fragments, the dawnkeeper helmet costs 120, leaving 10, which is too little for
        // the next piece on slot 11.
        assertPrinted(click(30, 10), "\"Buy dawnkeeper:helmet\" lore=Cost: 120 fragments");
        until("Reward received: Dawnkeeper helmet", "click Alex 22");
        assertPrinted(run("as Alex adrewards"), "Balance: 10");
        click(30, 11);
        until("Not enough fragments.", "click Alex 22");
        // Slot 1 now holds salvage, which recycling refuses. Slot 0 holds the helmet bought
        // earlier, which recycles for 20 fragments, so 10 + 20 gives the balance of 30.
        run("close Alex", "adexchange give Alex salvage 1", "hold Alex 1");
        assertPrinted(run("as Alex adrewards recycle confirm"), "Hold a new exclusive armour piece.");
        run("hold Alex 0");
        until("Recycled for 20 fragments.", "as Alex adrewards recycle confirm");
        assertPrinted(run("as Alex adrewards"), "Balance: 30");
    }

    @Test
    void adminGiveGearReviewAndResetAchievements() throws Exception {
        bootLegacy();
        run("join Alex");
        // An unknown piece name is rejected. A valid one is delivered at once, so review shows no
        // pending reward or receipt.
        assertPrinted(run("adrewards givegear Alex dawnkeeper hat"), "Action stopped: Use online player, dawnkeeper/starforged");
        until("Reward received: Starforged boots", "adrewards givegear Alex starforged boots");
        assertPrinted(run("adrewards review Alex"), "Reward: none | receipt=none | issued=false | recycle-review=false");
        // Awards one claim directly so the first achievement is complete, and clicking its tile in
        // slot 0 adds a reward pack.
        plugin.getAchievements().award(server.server().getPlayerExact("Alex").getUniqueId(), "claims", 1);
        run("as Alex airdropachievements");
        until("Reward pack added to your inbox!", "click Alex 0");
        assertPrinted(run("as Alex adrewards resetachievements confirm"), "No permission.");
        until("Achievement progress and new achievement claims reset; backup created.", "adrewards resetachievements confirm");
        // The reset writes a backup folder named achievement-reset-… that holds the ledger and
        // achievements as they were, including the claimed flag and the progress of 1. Afterwards
        // progress reads 0 / 1, but the pack that was already credited is kept.
        try (var backups = Files.list(data.resolve("backups"))) {
            Path backup = backups.filter(path -> path.getFileName().toString().startsWith("achievement-reset-")).findFirst().orElseThrow();
            assertTrue(Files.readString(backup.resolve("reward-ledger.yml")).contains("achievement_claims_1: true"));
            assertTrue(Files.readString(backup.resolve("achievements.yml")).contains("claims: 1.0"));
        }
        assertPrinted(run("as Alex airdropachievements"), "\"Airdrops claimed: 1\" lore=Progress: 0 / 1");
        assertPrinted(run("as Alex adrewards"), "\"COMMON Packs\" lore=Owned: 1");
    }
}
