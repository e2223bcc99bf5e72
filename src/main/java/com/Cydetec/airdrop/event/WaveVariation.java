/*
 * Holds a checked list of entity choices and an inclusive amount range, and picks one of each
 * using a caller-supplied Random.
 */
package com.Cydetec.airdrop.event;

import java.util.List;
import java.util.Random;

/**
 * Alternative entity choices and amount range for wave spawning.
 */
public record WaveVariation(List<String> entities, int minAmount, int maxAmount) {
    public WaveVariation {
        // List.copyOf makes the record's list unmodifiable and throws on a null list or null
        // element.
        List<String> copiedEntities = List.copyOf(entities);
        if (copiedEntities.isEmpty() || copiedEntities.stream().anyMatch(String::isBlank)) {
            throw new IllegalArgumentException("Entity choices must not be empty");
        }
        if (minAmount < 1 || maxAmount < minAmount || maxAmount > 100) {
            throw new IllegalArgumentException("Wave amounts must satisfy 1 <= min <= max <= 100");
        }
        entities = copiedEntities;
    }

    public String chooseEntity(Random random) {
        return entities.get(random.nextInt(entities.size()));
    }

    public int chooseAmount(Random random) {
        // With min 2 and max 5, nextInt(4) gives 0 to 3, so the result is 2 to 5, both ends
        // included.
        return minAmount + random.nextInt(maxAmount - minAmount + 1);
    }
}
