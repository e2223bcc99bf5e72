/*
 * Unit checks of the pure rule classes behind encounters and boss memory, without a running
 * server. They cover the weighted event selector and its repeat avoidance, leash radius clamping
 * and out-of-range checks, veteran health scaling, Eclipse night and roll timing, and the
 * BossHistory record kept in a YAML file. The BossHistory test runs one boss identity through
 * several fights and then reloads the file, checking escapes, the ability, reuse of retreated
 * identities and what survives a restart.
 */
package com.Cydetec.airdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.Cydetec.airdrop.boss.BossHistory;
import com.Cydetec.airdrop.boss.VeteranRules;
import com.Cydetec.airdrop.eclipse.EclipseRules;
import com.Cydetec.airdrop.event.EncounterLeash;
import com.Cydetec.airdrop.event.EncounterSelector;
import com.Cydetec.airdrop.event.TierEventEntry;

/** The rules encounters, boss memory and Eclipse nights rest on. */
class EncounterRulesTest {
    @Test
    void selectorAvoidsTheLastStartedEventUnlessItIsTheOnlyOne() {
        EncounterSelector selector = new EncounterSelector();
        List<TierEventEntry> pool = List.of(new TierEventEntry("a", 1), new TierEventEntry("b", 1), new TierEventEntry("off", 0));
        // Recorded as "Epic"/"A" but looked up as "epic"/"a", so tier and event ids are matched
        // without case. With avoidance on, only "b" remains, since "off" has weight 0.
        selector.recordStarted("Epic", "A");
        for (int i = 0; i < 20; i++) assertEquals("b", selector.select("epic", pool, true, new Random(i)).getEventId());
        assertTrue(List.of("a", "b").contains(selector.select("epic", pool, false, new Random(1)).getEventId()));
        // When the pool holds only the last-started event, it is still chosen.
        assertEquals("a", selector.select("epic", List.of(new TierEventEntry("a", 5)), true, new Random()).getEventId());
        // A pool whose entries all weigh 0 yields null.
        assertNull(selector.select("rare", List.of(new TierEventEntry("x", 0)), true, new Random()));
    }

    @Test
    void leashRadiusIsClampedAndOutsideCountsDistanceHeightAndWorld() {
        // The radius is clamped to 8 through 128, and NaN falls back to 24.
        assertEquals(8, EncounterLeash.radius(3));
        assertEquals(128, EncounterLeash.radius(200));
        assertEquals(24, EncounterLeash.radius(Double.NaN));
        Location home = new Location(null, 0, 64, 0);
        // (20, 15) is 25 blocks out horizontally, beyond 24. (16, 16) is about 22.6 blocks out and
        // 6 up, which is inside. Straight up by 13 counts as outside, so height has a tighter
        // limit than the radius.
        assertTrue(EncounterLeash.outside(new Location(null, 20, 64, 15), home, 24));
        assertFalse(EncounterLeash.outside(new Location(null, 16, 70, 16), home, 24));
        assertTrue(EncounterLeash.outside(new Location(null, 0, 77, 0), home, 24));
    }

    @Test
    void veteranBonusAndEclipseScheduleRules() {
        // The multiplier is 1 + escapes × step, capped at 1 + max: 1 + 3 × 0.1 = 1.3, while 8 ×
        // 0.1 = 0.8 is cut to 0.5, giving 1.5. Negative escapes give 1.0, and a negative step
        // throws.
        assertEquals(1.3, VeteranRules.healthMultiplier(3, 0.1, 0.5), 1e-9);
        assertEquals(1.5, VeteranRules.healthMultiplier(8, 0.1, 0.5), 1e-9);
        assertEquals(1.0, VeteranRules.healthMultiplier(-2, 0.1, 0.5), 1e-9);
        assertThrows(IllegalArgumentException.class, () -> VeteranRules.healthMultiplier(1, -0.1, 0.5));
        // The night runs from the start time up to but not including the end time. -11000 wraps to
        // 13000 by adding a 24000-tick day.
        assertTrue(EclipseRules.night(13000, 13000, 23000) && EclipseRules.night(-11000, 13000, 23000));
        assertFalse(EclipseRules.night(23000, 13000, 23000));
        // canRoll(day, rolled day, last event day, quiet nights): once a day, and only after the quiet nights.
        assertTrue(EclipseRules.canRoll(0, -1, -1, 5));
        assertFalse(EclipseRules.canRoll(3, 3, -1, 5));
        // With the last event on day 0 and five quiet nights, day 5 is too early and day 6 is
        // allowed.
        assertFalse(EclipseRules.canRoll(5, 4, 0, 5));
        assertTrue(EclipseRules.canRoll(6, 5, 0, 5));
        assertEquals(2, EclipseRules.award(5, 8, 10));
        assertEquals(0, EclipseRules.award(2, 11, 10));
        assertThrows(IllegalArgumentException.class, () -> EclipseRules.multiplier(3.5, 3));
    }

    @Test
    void bossHistoryCountsEscapesOnlyForTimeoutsAndExpiriesAndReusesRetreatedBosses(@TempDir Path dir) {
        BossHistory history = new BossHistory(dir.resolve("boss-history.yml").toFile(), Logger.getLogger("test"));
        UUID first = UUID.randomUUID(), player = UUID.randomUUID();
        // start returns the identity id used for every later query.
        String golem = history.start(first, "golem", "Golem");
        history.damage(first, player, "Alex", 12.5);
        // A cleared airdrop marks the boss retreated but does not count as an escape.
        history.finish(first, false, "The airdrop was cleared.");
        assertEquals(0, history.escapes(golem));
        assertEquals("RETREATED", history.status(golem));
        UUID second = UUID.randomUUID();
        // A retreated identity is reused for the next fight of the same type.
        assertEquals(golem, history.start(second, "golem", "Golem"));
        // The true flag leaves out the earlier fight's damage, which the false flag keeps as
        // lifetime rivals.
        assertTrue(history.rankings(golem, true).isEmpty());
        assertEquals(List.of("Alex (12.5 damage)"), history.rankings(golem, false));
        history.finish(second, false, "The airdrop expired.");
        String ability = history.ability(golem);
        assertTrue(List.of("SWIFT", "FURY", "REINFORCEMENTS").contains(ability));
        UUID third = UUID.randomUUID();
        history.start(third, "golem", "Golem");
        history.finish(third, false, "Event timed out.");
        // The expiry and the timeout each add an escape, and the ability chosen after the first
        // escape is kept.
        assertEquals(2, history.escapes(golem));
        assertEquals(ability, history.ability(golem));
        UUID fourth = UUID.randomUUID();
        history.start(fourth, "golem", "Golem");
        history.finish(fourth, true, "Defeated in battle");
        // Once defeated, the identity is no longer reused, and a new id is issued.
        assertNotEquals(golem, history.start(UUID.randomUUID(), "golem", "Golem"));
        // A fight cut off by a stop leaves the boss free to return.
        BossHistory reloaded = new BossHistory(dir.resolve("boss-history.yml").toFile(), Logger.getLogger("test"));
        // The fifth start was never finished, and reloading turns it into the one retreated
        // identity.
        assertEquals(1, reloaded.ids().stream().filter(id -> "RETREATED".equals(reloaded.status(id))).count());
        assertEquals(4, reloaded.encounters(golem));
    }
}
