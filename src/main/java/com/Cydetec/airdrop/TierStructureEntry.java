/*
 * Immutable pairing of a structure id with an integer weight, stored as given with no range check.
 */
package com.Cydetec.airdrop;

public class TierStructureEntry {
    private final String structureId;
    private final int weight;

    public TierStructureEntry(String structureId, int weight) {
        this.structureId = structureId;
        this.weight = weight;
    }

    public String getStructureId() { return structureId; }
    public int getWeight() { return weight; }
}
