// Stand-in of the Geyser API for the stand-in server: Geyser has finished starting.
package org.geysermc.geyser.api.event.lifecycle;

public record GeyserPostInitializeEvent() {}
