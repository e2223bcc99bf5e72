/*
 * Exercises the exchange menus and admin commands through console lines, as the non-op player Alex
 * unless a test joins someone as op. Tests write exchange YAML before bootLegacy, open the hub,
 * and step through menus with click, which adds one tick after each slot. Results are read from
 * chat and menu output, from "inv" and "entities" listings, and from receipt files under
 * exchange-history. The shared count helper counts single lines across output entries that may
 * each span several lines.
 */
package com.Cydetec.airdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Exchange jobs on a legacy install, as the non-op player Alex. */
class ExchangeJobsTest extends StandInTest {
    /**
     * Entries are split into lines first, so a match inside a multi-line entry such as a menu
     * listing counts once per matching line.
     */
    static long count(List<String> out, String text) {
        return out.stream().flatMap(String::lines).filter(line -> line.contains(text)).count();
    }

    /**
     * Each click is followed by one tick so the click is processed before the next slot is
     * pressed.
     */
    private List<String> click(int... slots) {
        List<String> out = new java.util.ArrayList<>();
        for (int slot : slots) out.addAll(run("click Alex " + slot, "tick 1"));
        return out;
    }

    private void write(String file, String yaml) throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/Airdrops"));
        Files.writeString(data.resolve(file), yaml);
    }

    @Test
    void hubOpensForPlayersOnly() throws Exception {
        bootLegacy();
        assertPrinted(run("adexchange"), "Use this menu in game.");
        List<String> out = run("join Alex", "as Alex adexchange");
        assertPrinted(out, "opened: \"Airdrop Exchange\"");
        for (String button : List.of("Currency Shop", "Landmark Salvage", "Reward Packs", "Weekly Challenges", "My Salvage", "Achievements"))
            assertPrinted(out, button);
    }

    @Test
    void buysEachRewardKindWithCurrencyAndIngredients() throws Exception {
        bootLegacy();
        run("join Alex", "adexchange give Alex salvage 7", "adexchange give Alex charged_shard 1", "adexchange give Alex ancient_core 2",
                "adexchange give Alex weathered_gear 2", "as Alex adexchange");
        // Currency shop: money through Vault, items, set equipment, a creator item, an ingredient reward.
        assertPrinted(click(11, 10, 49), "[Vault] Alex +100.0 (balance 100.0)");
        assertPrinted(click(11, 49), "Received field_rations!");
        assertPrinted(click(12, 49), "Received masterwork_trailblazer!");
        assertPrinted(click(13, 49), "Received creator_relic!");
        assertPrinted(click(19, 49), "Received salvage_to_gear!");
        // Landmark salvage, common section: paid with the ingredient.
        run("as Alex adexchange");
        assertPrinted(click(13, 11, 10, 49), "Received landmark_common_iron!");
        List<String> inv = run("close Alex", "inv Alex");
        for (String item : List.of("GOLDEN_APPLE x2", "IRON_HELMET", "IRON_CHESTPLATE", "IRON_LEGGINGS", "IRON_BOOTS", "Creator item exchange_relic",
                "IRON_NUGGET x1 \"Weathered Gear\"", "IRON_INGOT x8"))
            assertPrinted(inv, item);
        // The paid ingredients are gone from the inventory after the trades.
        assertFalse(inv.stream().anyMatch(line -> line.contains("COPPER_INGOT") || line.contains("Charged Shard") || line.contains("Ancient Core")), String.join("\n", inv));
        // Nothing left to pay with: refused, nothing charged.
        run("as Alex adexchange");
        // After the earlier buys the salvage is used up, so this attempt is refused.
        assertPrinted(click(11, 10, 49), "You need the listed trade items and room for the reward.");
        Path receipts = dir.resolve("plugins/Airdrops/exchange-history/" + server.server().getPlayerExact("Alex").getUniqueId());
        try (var files = Files.list(receipts)) {
            // Six receipts are COMPLETED, one per successful purchase above; the refused attempt
            // does not add a completed one.
            assertEquals(6, files.map(file -> file.toFile()).filter(file -> org.bukkit.configuration.file.YamlConfiguration
                    .loadConfiguration(file).getString("status").equals("COMPLETED")).count());
        }
    }

    @Test
    void invalidOffersAreSkippedWithAWarning() throws Exception {
        write("exchange.yml", """
                offers:
                  good: {cost: {salvage: 1}, items: ['BREAD:1']}
                  quoted: {cost: {salvage: '1'}, items: ['BREAD:1']}
                  steep: {cost: {salvage: 2305}, items: ['BREAD:1']}
                  two: {cost: {salvage: 1}, money: 5, items: ['BREAD:1']}
                  sharp: {cost: {salvage: 1}, equipment: {boots: {material: IRON_BOOTS, enchantments: {sharpness: 1}}}}
                  sets: {cost: {salvage: 1}, equipment: {boots: {material: IRON_BOOTS, set-id: nope}}}
                  odd: {cost: {salvage: 1}, ingredient-rewards: {unobtainium: 1}}
                """);
        List<String> out = bootLegacy();
        for (String warning : List.of("quoted invalid: Price must be a whole number", "steep invalid: Invalid price", "two invalid: Use one valid reward type",
                "sharp invalid: Invalid armour enchantment: sharpness", "sets invalid: Unknown masterwork set", "odd invalid: Unknown ingredient reward"))
            assertPrinted(out, "Exchange offer " + warning);
        List<String> shop = run("join Alex", "as Alex adexchange tradables");
        assertPrinted(shop, "slot 10: CHEST x1 \"good\"");
        // Neither boots offer was loaded, so no boots appear in the listing.
        assertEquals(0, count(shop, "BOOTS"));
    }

    @Test
    void anIngredientWithoutANameIsNamedByItsId() throws Exception {
        write("exchange-landmarks.yml", Files.readString(Path.of("src/main/resources/exchange-landmarks.yml"))
                .replace("ingredients:\n", "ingredients:\n  plain_gear: {material: IRON_NUGGET, rarity: common}\n"));
        bootLegacy();
        assertPrinted(run("join Alex", "adexchange give Alex plain_gear 1"), "Trade items given to Alex.");
        assertPrinted(run("inv Alex"), "IRON_NUGGET x1 \"plain_gear\"");
    }

    @Test
    void bankButtonOpensTheBankForPlayersWithItsPermission() throws Exception {
        bootLegacy();
        assertPrinted(run("join Alex", "as Alex adexchange tradables", "click Alex 47", "tick 1"), "[Alex] chat: SimpleBank is unavailable or you do not have permission.");
        // The same button gives a refusal to a non-op player and opens the bank for an op.
        assertPrinted(run("join Bob op", "as Bob adexchange tradables", "click Bob 47", "tick 1"), "[Bob] opened: \"Bank\" (27 slots)");
    }

    @Test
    void masterworkSetGivesItsEffectOnlyWithAllFourPieces() throws Exception {
        bootLegacy();
        run("join Alex", "adexchange give Alex salvage 2", "adexchange give Alex charged_shard 1", "adexchange give Alex ancient_core 1", "as Alex adexchange");
        click(11, 12, 49);
        // Three armour pieces are equipped by holding each slot and using it; the 40 ticks give
        // the set check time to run.
        run("close Alex", "hold Alex 0", "useair Alex", "hold Alex 1", "useair Alex", "hold Alex 2", "useair Alex", "tick 40");
        assertFalse(run("inv Alex").stream().anyMatch(line -> line.contains("effect")));
        // Equipping the fourth piece completes the set and applies haste.
        run("hold Alex 3", "useair Alex", "tick 40");
        assertPrinted(run("inv Alex"), "effect haste 1");
    }

    @Test
    void rotationsShowFutureOffersButSellOnlyActiveOnes() throws Exception {
        // One daily and no weekly offers are active, so one of d1 and d2 is sold and w1 is only
        // shown.
        write("exchange-expansion.yml", "rotation: {daily-count: 1, weekly-count: 0}\noffers:\n"
                + "  d1: {rotation: daily, icon: BREAD, cost: {salvage: 1}, items: ['BREAD:1']}\n"
                + "  d2: {rotation: daily, icon: BREAD, cost: {salvage: 1}, items: ['BREAD:2']}\n"
                + "  w1: {rotation: weekly, icon: DIAMOND, cost: {salvage: 1}, items: ['DIAMOND:1']}\n");
        bootLegacy();
        run("join Alex", "adexchange give Alex salvage 3", "as Alex adexchange");
        List<String> active = click(11);
        assertEquals(1, count(active, "Active daily offer"));
        assertEquals(0, count(active, "\"w1\""));
        List<String> all = run("as Alex adexchange tradables");
        assertEquals(1, count(all, "Not active: daily offer"));
        assertEquals(1, count(all, "Not active: weekly offer"));
        // Slot 16 holds w1, after the four base offers and the two daily ones.
        assertPrinted(all, "slot 16: DIAMOND x1 \"w1\"");
        assertPrinted(click(16), "\"Not currently available\"");
        // Confirming an inactive rotating offer charges nothing.
        assertPrinted(click(49), "This rotating offer is not active. Nothing charged.");
    }

    @Test
    void historyForOwnerAdminAndConsole() throws Exception {
        bootLegacy();
        run("join Alex", "join Bob", "adexchange give Alex salvage 12", "as Alex adexchange", "click Alex 11", "tick 1");
        // Each round buys field_rations for one salvage, so 11 rounds leave one of the 12 given.
        for (int i = 0; i < 11; i++) click(11, 49);
        List<String> own = click(49);
        assertPrinted(own, "opened: \"Purchase History 1/1\"");
        assertEquals(11, count(own, "Status: COMPLETED"));
        assertPrinted(run("as Alex adexchange history Bob"), "(other players require airdrop.admin)");
        List<String> console = run("adexchange history Alex");
        // The console listing shows ten completed field_rations rows, one fewer than the eleven in
        // the menu.
        assertEquals(10, count(console, "| COMPLETED | field_rations | cost={salvage=1}"));
        assertPrinted(run("adexchange history not-a-uuid"), "Use an online player name or an offline player's UUID.");
        // Bob rejoins as op, which is what lets him open Alex's history.
        run("quit Bob", "join Bob op");
        assertPrinted(run("as Bob adexchange history Alex"), "opened: \"Purchase History 1/1\"");
    }

    @Test
    void mySalvageCountsCarriedTradeItemsAndButtonsLeadOn() throws Exception {
        bootLegacy();
        run("join Alex", "adexchange give Alex salvage 70", "airdrop loot give common weathered_gear Alex", "as Alex adexchange");
        List<String> salvage = click(31);
        assertPrinted(salvage, "\"Salvage\" lore=Carrying: 70 | Spend in: currency section");
        // The weathered gear from the loot command is counted as carried, so it does not show
        // "Carrying: 0".
        assertFalse(salvage.stream().anyMatch(line -> line.contains("\"Weathered Gear\" lore=Carrying: 0")), String.join("\n", salvage));
        assertPrinted(click(48, 29), "opened: \"Weekly Challenges\"");
        run("as Alex adexchange");
        assertPrinted(click(48), "opened: \"Achievements\"");
    }

    @Test
    void adminGiveSplitsStacksAndRefusesBadInput() throws Exception {
        bootLegacy();
        run("join Alex");
        assertPrinted(run("adexchange give Alex ancient_sigil 130"), "Trade items given to Alex.");
        // 130 is split into stacks of 64: 64 + 64 + 2, giving three ECHO_SHARD lines.
        assertEquals(3, count(run("inv Alex"), "ECHO_SHARD"));
        String usage = "/adexchange give <online-player> <currency-or-landmark-ID> <1-2304>";
        for (String bad : List.of("adexchange give Alex gold 1", "adexchange give Alex salvage 2305", "adexchange give Nobody salvage 1"))
            assertPrinted(run(bad), usage);
        assertPrinted(run("as Alex adexchange give Alex salvage 1"), "No permission.");
        // 2304 is 36 stacks of 64, more room than Alex has while already holding the shards, so
        // nothing is given.
        assertPrinted(run("adexchange give Alex salvage 2304"), "Player needs more inventory room. Nothing given.");
    }

    @Test
    void encounterKillsBySurvivalPlayersDropCurrencyUpToTheLimit() throws Exception {
        // Each kill by a survival player drops salvage for sure, but at most one drop per
        // encounter.
        write("exchange.yml", "drops: {max-per-encounter: 1, chances: {common: {salvage: 1.0}}}\n");
        bootLegacy();
        run("join Alex op", "as Alex airdrop event start epic_ambush", "tick 200");
        List<String> mobs = mobs();
        // A kill in creative mode drops nothing.
        run("gamemode Alex creative", "hit Alex " + mobs.get(0) + " 100");
        assertEquals(0, count(run("entities", "inv Alex"), "\"Salvage\""));
        run("gamemode Alex survival", "hit Alex " + mobs.get(1) + " 100");
        assertEquals(1, count(run("entities", "inv Alex"), "\"Salvage\""));
        run("tick 400");
        List<String> wave = mobs();
        for (String mob : wave) run("hit Alex " + mob + " 100");
        // Three more mobs die, but the encounter's single drop has already been used, so the
        // salvage count stays at one.
        assertEquals(3, wave.size() - mobs().size());
        assertEquals(1, count(run("entities", "inv Alex"), "\"Salvage\""));
    }

    private List<String> mobs() {
        // Reads the "entities" listing, keeps living non-player rows (those showing health), and
        // returns the first word of each row, the id used in "hit" lines.
        return run("entities").stream().filter(line -> line.contains("health") && !line.contains("PLAYER")).map(line -> line.split(" ")[0]).toList();
    }
}
