// Stand-in of the Geyser API for the stand-in server: the owner under which event subscriptions are made.
package org.geysermc.geyser.api.event;

public record EventRegistrar(Object owner) {
    public static EventRegistrar of(Object owner) { return new EventRegistrar(owner); }
}
