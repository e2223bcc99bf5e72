/*
 * Builds the fixed list of 48 goals: eight statistics in a set order, each with six ascending
 * targets, flattened into one list. AchievementMenu relies on this order both to place icons and
 * to map a clicked slot back to a goal.
 */
package com.Cydetec.airdrop;

import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * The 48 goals: six targets for each statistic that AchievementMenu.award counts. Ids are
 * statistic_1 to statistic_6.
 */
final class AchievementProgress {
    private AchievementProgress() {
    }

    record Goal(String id, String statistic, String name, double target) {}

    /**
     * Index = statistic position × 6 + target position, so "damage" with target 500 is 5 × 6 + 1 =
     * 31; reordering rows or targets changes which goal each slot shows and claims.
     */
    static final List<Goal> GOALS = Stream.of(
            row("claims", "Airdrops claimed", 1, 5, 10, 25, 50, 100),
            row("waves", "Wave mobs defeated", 1, 10, 25, 50, 100, 250),
            row("events", "Events completed", 1, 5, 10, 25, 50, 100),
            row("epic", "Epic events completed", 1, 3, 5, 10, 25, 50),
            row("legendary", "Legendary events completed", 1, 3, 5, 10, 20, 30),
            row("damage", "Boss damage dealt", 100, 500, 1000, 5000, 10000, 50000),
            row("bosses", "Bosses defeated", 1, 3, 5, 10, 25, 50),
            row("veterans", "Returning bosses defeated", 1, 2, 3, 5, 10, 20)).flatMap(List::stream).toList();

    private static List<Goal> row(String statistic, String name, double... targets) {
        // Numbering starts at 1, so that goal's id is damage_2.
        return IntStream.range(0, targets.length)
                .mapToObj(i -> new Goal(statistic + "_" + (i + 1), statistic, name, targets[i])).toList();
    }
}
