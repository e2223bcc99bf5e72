// Stand-in of Geyser's event bus for the stand-in server: when a subscriber runs relative to others.
package org.geysermc.event;

public enum PostOrder { LAST }
