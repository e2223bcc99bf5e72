package com.Cydetec.airdrop;

import org.bukkit.Location;

/**
 * Runtime state of the active drop. The location is kept as given, not cloned, because placement
 * moves it in place to the landmark site. The container defaults to the drop location.
 */
public class Airdrop {
    private final Location location;
    private Location containerLocation;
    private LandmarkContext landmark;
    private boolean eventLocked;
    private String activeEventId;
    private boolean encounterCleared;
    private boolean legendaryUpgrade;

    public Airdrop(Location location) {
        this.location = location;
        this.containerLocation = location;
    }

    public Location getLocation() { return location; }
    public Location getContainerLocation() { return containerLocation; }
    public void setContainerLocation(Location containerLocation) { this.containerLocation = containerLocation; }
    public LandmarkContext getLandmark() { return landmark; }
    public void setLandmark(LandmarkContext landmark) { this.landmark = landmark; }
    public boolean isEventLocked() { return eventLocked; }
    /** Locking again replaces the id. */
    public void lockForEvent(String eventId) { eventLocked = true; activeEventId = eventId; }
    public void unlockEvent() { eventLocked = false; activeEventId = null; }
    public boolean hasActiveEvent() { return activeEventId != null; }
    public String getActiveEventId() { return activeEventId; }
    public boolean isEncounterCleared() { return encounterCleared; }
    public void setEncounterCleared(boolean encounterCleared) { this.encounterCleared = encounterCleared; }
    public boolean isLegendaryUpgrade() { return legendaryUpgrade; }
    public void setLegendaryUpgrade(boolean legendaryUpgrade) { this.legendaryUpgrade = legendaryUpgrade; }
}
