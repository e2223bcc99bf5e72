package com.Cydetec.airdrop.event;

/**
 * Pairs an event id with its selection weight; neither value is validated here.
 */
public class TierEventEntry {
    private final String eventId;
    private final int weight;

    public TierEventEntry(String eventId, int weight) {
        this.eventId = eventId;
        this.weight = weight;
    }

    public String getEventId() { return eventId; }
    public int getWeight() { return weight; }
}
