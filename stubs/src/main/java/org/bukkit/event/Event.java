// Stand-in of the Bukkit API for the stand-in server: base of all events.
package org.bukkit.event;

public abstract class Event {
    public enum Result { DENY, DEFAULT, ALLOW }
    public String getEventName() { return getClass().getSimpleName(); }
}
