/*
 * Picks which exchange offers are active in a UTC day or week and gives when the next period
 * starts. period numbers the current day or week, select rotates a fixed ordering of ids by that
 * number, and next returns the boundary where period changes.
 */
package com.Cydetec.airdrop;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class ExchangeRotation {
    static long period(String cadence, Instant instant) {
        long day = instant.atZone(ZoneOffset.UTC).toLocalDate().toEpochDay();
        // Epoch day 4 is a Monday, so days 4 to 10 form week 0 and floorDiv puts days 0 to 3 in
        // week -1; any cadence other than weekly counts days.
        return cadence.equals("weekly") ? Math.floorDiv(day - 4, 7) : day;
    }
    static Set<String> select(List<String> ids, int max, long period) {
        if (ids.isEmpty() || max <= 0) return Set.of();
        List<String> ordered = ids.stream().distinct()
            .sorted(Comparator.comparing(id -> UUID.nameUUIDFromBytes(("salvage-exchange:" + id).getBytes(StandardCharsets.UTF_8)).toString())).toList();
        // With 5 ids, max 2 and period 7, start is 2 and indices 2 and 3 are picked; floorMod
        // keeps start non-negative for negative periods.
        Set<String> result = new HashSet<>(); int start = Math.floorMod(period, ordered.size());
        for (int i = 0; i < Math.min(max, ordered.size()); i++) result.add(ordered.get((start + i) % ordered.size()));
        return Set.copyOf(result);
    }
    static Instant next(String cadence, Instant instant) {
        LocalDate d = instant.atZone(ZoneOffset.UTC).toLocalDate();
        // Day-of-week runs from 1 for Monday to 7 for Sunday, so 8 minus it lands on the next
        // Monday: Monday adds 7, Sunday adds 1.
        return (cadence.equals("weekly") ? d.plusDays(8 - d.getDayOfWeek().getValue()) : d.plusDays(1)).atStartOfDay(ZoneOffset.UTC).toInstant();
    }
}
