/*
 * Exercises achievements end to end through console commands on a test server. It covers counting
 * from real play, storage across a crash and across a normal restart, paying a reached goal only
 * once from the menu, and feeding the weekly counters. Menu output is checked by slot, item type,
 * title and lore text.
 */
package com.Cydetec.airdrop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class AchievementJobsTest extends StandInTest {
    @Test
    void claimedCrateCountsAndSurvivesARestart() throws Exception {
        boot();
        List<String> out = run("join Alex", "airdrop test common", "tick 400");
        // The drop's block position is read from the announcement so the player can be moved next
        // to it.
        Matcher at = Pattern.compile("Location: X: (-?\\d+) Y: (-?\\d+) Z: (-?\\d+)").matcher(String.join("\n", out));
        at.find();
        int x = Integer.parseInt(at.group(1)), y = Integer.parseInt(at.group(2)), z = Integer.parseInt(at.group(3));
        // Alex stands one block south of the crate (z + 1) to use it, and 300 ticks let the timed
        // claim finish.
        assertPrinted(run("tp Alex " + x + " " + y + " " + (z + 1), "use Alex " + x + " " + y + " " + z, "tick 300"), "Alex has claimed the airdrop!");
        assertPrinted(run("as Alex airdropachievements"), "\"Airdrops claimed: 1\" lore=Progress: 1 / 1");
        // The 30-second save alone keeps it: the server then stops without its disable step.
        run("tick 600", "crash");
        // The new boot has to load the counted claim from achievements.yml.
        boot();
        assertPrinted(run("join Alex", "as Alex airdropachievements"), "\"Airdrops claimed: 1\" lore=Progress: 1 / 1");
        // The console is not a player, so the menu is refused.
        assertPrinted(run("airdropachievements"), "Open this menu in game.");
    }

    @Test
    void reachedGoalPaysOnceAndTheWeeklyCounterMoves() throws Exception {
        bootLegacy();
        run("join Alex op", "as Alex airdrop event start epic_ambush", "tick 200");
        // Every listed non-player entity with health takes 100 damage; the first word of its line
        // is its id.
        for (String line : run("entities")) if (line.contains("health") && !line.contains("PLAYER")) run("hit Alex " + line.split(" ")[0] + " 100");
        assertPrinted(run("as Alex adrewards weekly"), "\"Defeat 10 wave mobs\" lore=Progress: 2 / 10");
        List<String> menu = run("as Alex airdropachievements");
        // Wave goals form column 1, so slot 1 holds target 1 (reached with 2) and slot 10 holds
        // target 10.
        assertPrinted(menu, "slot 1: CHEST x1 \"Wave mobs defeated: 1\" lore=Progress: 2 / 1 | Reward: 1 x common reward pack | Click to claim");
        assertPrinted(menu, "slot 10: GRAY_DYE x1 \"Wave mobs defeated: 10\" lore=Progress: 2 / 10");
        // A click on an unreached goal pays nothing.
        run("click Alex 10", "tick 30");
        // Only a plain left click claims, and it acts on a later tick.
        assertTrue(run("click Alex 1 right", "tick 30").stream().noneMatch(line -> line.contains("Reward pack added")));
        until("Reward pack added to your inbox!", "click Alex 1");
        assertPrinted(run("tick 20"), "slot 1: LIME_DYE x1 \"Wave mobs defeated: 1\" lore=Progress: 2 / 1 | Reward: 1 x common reward pack | Claimed");
        // A second click on the claimed goal does not pay again, so only one pack is owned.
        run("click Alex 1", "tick 30");
        assertPrinted(run("as Alex adrewards"), "\"COMMON Packs\" lore=Owned: 1");
        assertTrue(run("as Alex airdropachievements", "click Alex 53").stream().noneMatch(line -> line.contains("Airdrop Exchange")));
        // The back button acts a tick later, so the exchange title appears only after tick 1.
        assertPrinted(run("tick 1"), "opened: \"Airdrop Exchange\"");
    }

    @Test
    void everyStatisticMovesItsGoalsAndWeeklyCounter() throws Exception {
        bootLegacy();
        run("join Alex");
        UUID alex = server.server().getPlayerExact("Alex").getUniqueId();
        String[] stats = {"claims", "waves", "events", "epic", "legendary", "damage", "bosses", "veterans"};
        // Statistic i receives i + 1, giving claims 1 through veterans 8; damage then gets 600
        // more, reaching 606, which passes the 500 target.
        for (int i = 0; i < stats.length; i++) plugin.getAchievements().award(alex, stats[i], i + 1);
        plugin.getAchievements().award(alex, "damage", 600);
        List<String> menu = run("as Alex airdropachievements");
        for (String goal : List.of("Airdrops claimed: 1\" lore=Progress: 1 /", "Wave mobs defeated: 1\" lore=Progress: 2 /", "Events completed: 1\" lore=Progress: 3 /",
                "Epic events completed: 1\" lore=Progress: 4 /", "Legendary events completed: 1\" lore=Progress: 5 /", "Boss damage dealt: 500\" lore=Progress: 606 / 500 | Reward: 1 x common reward pack + 5 fragments | Click",
                "Bosses defeated: 1\" lore=Progress: 7 /", "Returning bosses defeated: 1\" lore=Progress: 8 /"))
            assertPrinted(menu, goal);
        List<String> weekly = run("as Alex adrewards weekly");
        // The weekly counters receive the same amounts as the goals, for example 606 of 1000
        // damage.
        for (String counter : List.of("Claim 3 airdrops\" lore=Progress: 1 / 3", "Defeat 10 wave mobs\" lore=Progress: 2 / 10",
                "Defeat a boss\" lore=Progress: 7 / 1", "Deal 1000 boss damage\" lore=Progress: 606 / 1000"))
            assertPrinted(weekly, counter);
        run("stop");
        // After a normal stop, the last statistic's value of 8 has to survive the new boot.
        boot();
        assertPrinted(run("join Alex", "as Alex airdropachievements"), "Returning bosses defeated: 1\" lore=Progress: 8 /");
    }
}
