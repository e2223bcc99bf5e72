// Stand-in of the Geyser API for the stand-in server: an event about one Bedrock connection.
package org.geysermc.geyser.api.event.connection;

import org.geysermc.api.connection.Connection;

public interface ConnectionEvent {
    Connection connection();
}
